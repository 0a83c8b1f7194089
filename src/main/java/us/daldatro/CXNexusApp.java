/*
 * JavaFX application that keeps its single window in a static field and navigates by replacing the
 * whole scene in it. Start sets up the undecorated window, loads its icon and opens the setup
 * screen. The static show methods then build each screen's scene from the stored stage, apply the
 * dark fill and stylesheet, and resize and recenter the window. Start must run first so the stage
 * is set.
 */
package us.daldatro;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import us.daldatro.scene.DashboardScene;
import us.daldatro.scene.NetworkConfigScene;
import us.daldatro.scene.NetworkScene;
import us.daldatro.scene.SetupScene;

public class CXNexusApp extends Application {

    /**
     * Set once in start and shared by every static navigation method.
     */
    private static Stage primaryStage;

    @Override
    public void start(Stage stage) {
        primaryStage = stage;
        stage.setTitle("CXNexus");
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setMinWidth(960);
        stage.setMinHeight(700);

        // Any failure loading the icon is swallowed, so startup continues with the default icon.
        try (java.io.InputStream icon = CXNexusApp.class.getResourceAsStream("/CXNet G/X.png")) {
            stage.getIcons().add(new Image(icon));
        } catch (Exception ignored) {}

        // The first scene is set before show so the window opens at the setup size.
        showSetup();
        stage.show();
    }

    // ── Navigation helpers ──────────────────────────────────────────────

    public static void showSetup() {
        setScene(SetupScene.build(primaryStage), 960, 820);
    }

    public static void showNetworkSetup() {
        showNetworkSetup(null);
    }

    public static void showNetworkSetup(String prefillNetworkId) {
        setScene(NetworkScene.build(primaryStage, prefillNetworkId), 960, 860);
    }

    public static void showDashboard() {
        setScene(DashboardScene.build(primaryStage), 1200, 820);
    }

    public static void showNetworkConfig(String networkId) {
        setScene(NetworkConfigScene.build(primaryStage, networkId), 1200, 820);
    }

    private static void setScene(Scene scene, double w, double h) {
        scene.setFill(Color.web("#0b0920"));
        applyStylesheet(scene);
        // Width and height are set after the scene, so each screen gets a fixed size rather than
        // the scene's preferred size.
        primaryStage.setScene(scene);
        primaryStage.setWidth(w);
        primaryStage.setHeight(h);
        primaryStage.centerOnScreen();
    }

    private static void applyStylesheet(Scene scene) {
        try {
            // The relative name resolves against this class's package; if the resource is absent,
            // the resulting exception is caught and the scene stays unstyled.
            String css = CXNexusApp.class
                .getResource("nexus.css").toExternalForm();
            scene.getStylesheets().add(css);
        } catch (Exception ignored) {}
    }

    public static Stage stage() {
        return primaryStage;
    }
}
