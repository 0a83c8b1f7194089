/*
 * Builds the JavaFX setup screen where the user either opens an existing node directory or creates
 * a new node, then shows a waiting screen until the network is ready. build lays out a card whose
 * two forms share one StackPane, and a toggle group decides which form is shown. Each form's
 * button checks its input, stores the root directory and port in AppSession, and constructs
 * ConnectX inside a Task on a new thread. On success the instance goes into the session and
 * showConnecting swaps the stage's scene. That scene polls every 500 ms for a bootstrap seed, then
 * opens the dashboard or network setup. New nodes also get armCxidCollisionWatch, which looks up
 * the generated ID and undoes the setup if another key answers for it.
 */
package us.daldatro.scene;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javafx.animation.KeyFrame;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import us.daldatro.CXNexusApp;
import us.daldatro.cxnet.ConnectX;
import us.daldatro.cxnet.io.IOJob;
import us.daldatro.session.AppSession;

/**
 * Holds only static factory and helper methods, and is never instantiated; every control is
 * created fresh on each build call.
 */
public class SetupScene {

    /**
     * Returns a 900x660 scene that the caller installs; owner parents the directory dialogs and is
     * passed to the window bar.
     */
    public static Scene build(Stage owner) {
        // Outer glow wrapper
        StackPane root = new StackPane();
        root.setStyle("-fx-background-color: #0b0920;");

        // Radial glow behind card
        Region glow = new Region();
        glow.setPrefSize(600, 600);
        glow.setMaxSize(600, 600);
        // The 300 radius is half of the 600 fixed size, which makes the glow region a circle
        // centred behind the card.
        glow.setStyle("-fx-background-color: radial-gradient(center 50% 50%, radius 50%, rgba(90,30,200,0.18), transparent); -fx-background-radius: 300;");

        VBox card = new VBox(0);
        card.getStyleClass().add("card");
        // Preferred and maximum width are both 420 so the centring StackPane cannot stretch the
        // card to the window width.
        card.setPrefWidth(420);
        card.setMaxWidth(420);
        card.setPadding(new Insets(0));
        card.setStyle("-fx-background-color: linear-gradient(to bottom right, #2a8fac, #4428a8, #5c189c);" +
                "-fx-background-radius: 26; -fx-border-radius: 26;" +
                "-fx-border-color: rgba(255,255,255,0.13);" +
                "-fx-effect: dropshadow(gaussian, rgba(60,10,180,0.75), 50, 0, 0, 10);");

        // ── header ────────────────────────────────────────────────────────────
        VBox header = new VBox(10);
        header.setPadding(new Insets(22, 32, 18, 32));
        header.setAlignment(Pos.CENTER);
        header.setStyle("-fx-background-color: rgba(255,255,255,0.06);" +
                "-fx-background-radius: 26 26 0 0;");

        ImageView logo = loadIcon("/CXNet G/X.png", 56);
        Label titleLabel = new Label("ConnectX");
        titleLabel.setStyle("-fx-text-fill: #f0eeff; -fx-font-size: 26px; -fx-font-weight: bold;" +
                "-fx-font-family: 'Segoe UI';");
        Label sub = new Label("Decrypt or create new client");
        sub.setStyle("-fx-text-fill: #7a78a0; -fx-font-size: 12px;");
        header.getChildren().addAll(logo, titleLabel, sub);

        // ── tab toggle ────────────────────────────────────────────────────────
        ToggleGroup tg = new ToggleGroup();
        ToggleButton btnLoad = new ToggleButton("Load Existing");
        ToggleButton btnNew  = new ToggleButton("New CXNode");
        btnLoad.setToggleGroup(tg);
        btnNew.setToggleGroup(tg);
        // Load starts selected, which matches the new form being hidden and unmanaged below.
        btnLoad.setSelected(true);
        btnLoad.getStyleClass().add("toggle-group-btn");
        btnNew.getStyleClass().add("toggle-group-btn");
        btnLoad.setPrefWidth(190);
        btnNew.setPrefWidth(190);
        btnLoad.setStyle("-fx-background-radius: 0 0 0 0;");
        btnNew.setStyle("-fx-background-radius: 0 0 0 0;");

        HBox tabs = new HBox(btnLoad, btnNew);
        tabs.setStyle("-fx-background-color: rgba(0,0,0,0.25); -fx-border-color: rgba(255,255,255,0.12);" +
                " -fx-border-width: 1 0;");

        // ── form panels (stacked, only one visible) ────────────────────────────
        VBox loadForm = buildLoadForm(owner);
        VBox newForm  = buildNewForm(owner);
        // Unmanaged as well as invisible, so the hidden form takes no layout space and the
        // StackPane sizes to the visible form only.
        newForm.setVisible(false);
        newForm.setManaged(false);

        StackPane formArea = new StackPane(loadForm, newForm);
        formArea.setPadding(new Insets(14, 28, 14, 28));

        tg.selectedToggleProperty().addListener((obs, old, nw) -> {
            // Clicking the already selected button deselects it in a ToggleGroup, so nw becomes
            // null, isNew is false and the load form shows with neither button highlighted.
            boolean isNew = nw == btnNew;
            loadForm.setVisible(!isNew); loadForm.setManaged(!isNew);
            newForm.setVisible(isNew);  newForm.setManaged(isNew);
        });

        // ── footer ────────────────────────────────────────────────────────────
        Label footer = new Label(
                "Access live support, tools, documentation and more at\n" +
                        "vendor.example/support");
        footer.setStyle("-fx-text-fill: #9490c0; -fx-font-size: 10px; -fx-text-alignment: center;");
        footer.setTextAlignment(TextAlignment.CENTER);
        footer.setWrapText(true);
        VBox footerBox = new VBox(footer);
        footerBox.setAlignment(Pos.CENTER);
        footerBox.setPadding(new Insets(0, 32, 18, 32));

        card.getChildren().addAll(header, tabs, formArea, new Separator(), footerBox);

        root.getChildren().addAll(glow, card);
        StackPane.setAlignment(card, Pos.CENTER);
        // Lets the centred card area take all vertical space below the window bar in the outer
        // VBox.
        VBox.setVgrow(root, Priority.ALWAYS);

        // The bar from WindowChrome sits above the content, so the scene's 660 height covers both.
        VBox outer = new VBox(0, WindowChrome.bar(owner), root);
        outer.setStyle("-fx-background-color: #0b0920;");
        return new Scene(outer, 900, 660);
    }

    // ── Load existing form ────────────────────────────────────────────────────

    private static VBox buildLoadForm(Stage owner) {
        VBox box = new VBox(8);

        TextField tfDir = field("Node root directory");
        Button browse = browseBtn();
        browse.setOnAction(e -> {
            DirectoryChooser dc = new DirectoryChooser();
            dc.setTitle("Select Node Root Directory");
            // showDialog returns null when the dialog is cancelled, and then the field keeps its
            // previous text.
            File f = dc.showDialog(owner);
            if (f != null) tfDir.setText(f.getAbsolutePath());
        });

        TextField tfCxId = field("ClientID (optional, auto-detected from key.cx)");
        PasswordField pfPass = passField("Decryption Key");
        TextField tfPort = field("Port (default 49152)");
        tfPort.setText("49152");
        tfPort.setPrefWidth(120);
        tfPort.setMaxWidth(120);

        Label lblStatus = statusLabel();
        Button btnConnect = connectButton("Connect");

        // Runs on the FX thread: validate, resolve the ClientID, then build ConnectX in the
        // background so the UI stays responsive.
        btnConnect.setOnAction(e -> {
            String dir = tfDir.getText().trim();
            String cxid = tfCxId.getText().trim();
            String pass = pfPass.getText();
            // Text that is not an integer falls back to the default, e.g. "abc" gives 49152, while
            // " 50000 " is trimmed and gives 50000.
            int port = parsePort(tfPort.getText(), 49152);
            // The directory is trimmed but the key is used exactly as typed, so surrounding spaces
            // become part of the key.
            if (dir.isEmpty() || pass.isEmpty()) { setStatus(lblStatus, "Root directory and key are required.", "err"); return; }
            // When the ClientID is blank, cxid.txt in the root directory supplies it; a missing
            // file or a file that is blank after trimming ends with an error.
            if (cxid.isEmpty()) {
                // Try to read cxid.txt from the directory
                File idFile = new File(dir, "cxid.txt");
                if (idFile.exists()) {
                    try { cxid = Files.readString(idFile.toPath()).trim(); }
                    catch (Exception ex) { setStatus(lblStatus, "Could not read cxid.txt: " + ex.getMessage(), "err"); return; }
                }
                if (cxid.isEmpty()) { setStatus(lblStatus, "Enter your Client ID (no cxid.txt found in directory).", "err"); return; }
            }
            // The anonymous Task can capture only effectively final locals, and cxid may be
            // reassigned above.
            final String resolvedCxid = cxid;
            // A data.cxd file marks a node that has run before; it goes to the dashboard.
            final boolean returningNode = new File(dir, "data.cxd").exists();
            // Checked on the FX thread before ConnectX is constructed, so it reflects whether a
            // cached seed existed before this connect.
            final boolean hadCachedBootstrapSeed = new File(dir, "cxnet-bootstrap.cxn").exists();
            setStatus(lblStatus, "Connecting...", "warn");
            // Disabling prevents a second concurrent connect; only the failure handler enables the
            // button again, because success replaces the scene.
            btnConnect.setDisable(true);
            // A one-element array lets the background Task hand the seed back out, since captured
            // locals cannot be reassigned.
            final byte[][] cachedSeed = { null };

            Task<ConnectX> task = new Task<>() {
                @Override protected ConnectX call() throws Exception {
                    // The session gets the directory and port before construction, so they remain
                    // set even if the constructor throws.
                    AppSession.get().setRootDir(dir);
                    AppSession.get().setPort(port);
                    ConnectX loaded = new ConnectX(dir, port, resolvedCxid, pass);
                    // The seed is read right after construction, giving showConnecting the
                    // baseline that a newly received seed must differ from.
                    cachedSeed[0] = loaded.signedBootstrapSeed;
                    return loaded;
                }
            };
            // Task success handlers run on the FX thread, so the session and scene can be updated
            // directly here.
            task.setOnSucceeded(ev -> {
                ConnectX cx = task.getValue();
                AppSession.get().setCx(cx);
                AppSession.get().loadNicknames();
                showConnecting(returningNode, hadCachedBootstrapSeed, cachedSeed[0]);
            });
            task.setOnFailed(ev -> {
                // The message shown is whatever the thrown exception carries, which may be null
                // and then displays as "Failed: null".
                setStatus(lblStatus, "Failed: " + task.getException().getMessage(), "err");
                btnConnect.setDisable(false);
            });
            new Thread(task).start();
        });

        HBox dirRow = new HBox(8, tfDir, browse);
        HBox.setHgrow(tfDir, Priority.ALWAYS);

        box.getChildren().addAll(
                sectionLbl("ROOT DIRECTORY"), dirRow,
                sectionLbl("CLIENT ID (optional)"), tfCxId,
                sectionLbl("KEY"), pfPass,
                sectionLbl("PORT"), tfPort,
                btnConnect, lblStatus
        );
        return box;
    }

    // ── New node form ─────────────────────────────────────────────────────────

    private static VBox buildNewForm(Stage owner) {
        VBox box = new VBox(8);

        TextField tfDir = field("Node root directory");
        Button browse = browseBtn();
        browse.setOnAction(e -> {
            DirectoryChooser dc = new DirectoryChooser();
            dc.setTitle("Choose node root directory");
            File f = dc.showDialog(owner);
            if (f != null) tfDir.setText(f.getAbsolutePath());
        });

        TextField tfUuid = field("Generated CXID");
        // A fresh random UUID string is the default CXID; the field is read-only, and only the
        // regenerate button replaces it.
        tfUuid.setText(UUID.randomUUID().toString());
        tfUuid.setEditable(false);
        tfUuid.setStyle("-fx-text-fill: #00c2e0; -fx-background-color: rgba(0,194,224,0.05);");
        Button btnRegen = new Button("↺");
        btnRegen.getStyleClass().add("btn-ghost");
        btnRegen.setOnAction(e -> tfUuid.setText(UUID.randomUUID().toString()));

        PasswordField pfPass = passField("Decryption Key");
        PasswordField pfConfirm = passField("Confirm Key");

        TextField tfPort = field("Port  (default 49152)");
        tfPort.setText("49152");
        tfPort.setPrefWidth(120);
        tfPort.setMaxWidth(120);

        Label lblStatus = statusLabel();
        Button btnCreate = connectButton("Generate & Connect");

        btnCreate.setOnAction(e -> {
            String dir  = tfDir.getText().trim();
            String uuid = tfUuid.getText().trim();
            String pass = pfPass.getText();
            int port = parsePort(tfPort.getText(), 49152);
            if (dir.isEmpty())  { setStatus(lblStatus, "Choose a root directory.", "err"); return; }
            if (pass.isEmpty()) { setStatus(lblStatus, "Password is required.", "err"); return; }
            // The confirmation must match the key exactly, with no trimming on either side.
            if (!pass.equals(pfConfirm.getText())) { setStatus(lblStatus, "Passwords do not match.", "err"); return; }

            setStatus(lblStatus, "Generating keys…", "warn");
            btnCreate.setDisable(true);

            // Checked before the node writes anything, so a bootstrap file created during
            // construction does not count as cached.
            final boolean hadCachedBootstrapSeed = new File(dir, "cxnet-bootstrap.cxn").exists();
            final byte[][] cachedSeed = { null };
            // What the chosen folder already holds is not the node's, and a CXID collision keeps it.
            String[] before = new File(dir).list();
            // list returns null when the path is missing or is not a directory, and then the empty
            // list makes every entry found later count as written by the node.
            final List<String> keptNames = before != null ? Arrays.asList(before) : List.of();

            Task<ConnectX> task = new Task<>() {
                @Override protected ConnectX call() throws Exception {
                    AppSession.get().setRootDir(dir);
                    AppSession.get().setPort(port);
                    // cxid.txt is written before the node is built, so the load form can detect
                    // the ID later; a write failure fails the task and enables the button again.
                    Files.writeString(new File(dir, "cxid.txt").toPath(), uuid);
                    ConnectX created = new ConnectX(dir, port, uuid, pass);
                    cachedSeed[0] = created.signedBootstrapSeed;
                    return created;
                }
            };
            task.setOnSucceeded(ev -> {
                ConnectX newCx = task.getValue();
                AppSession.get().setCx(newCx);
                // Only newly created nodes are checked for a CXID clash, and only after the
                // instance is stored in the session.
                armCxidCollisionWatch(newCx, dir, uuid, keptNames);
                // A new node always counts as not returning, so navigation ends at network setup.
                showConnecting(false, hadCachedBootstrapSeed, cachedSeed[0]);
            });
            task.setOnFailed(ev -> {
                setStatus(lblStatus, "Failed: " + task.getException().getMessage(), "err");
                btnCreate.setDisable(false);
            });
            new Thread(task).start();
        });

        HBox dirRow = new HBox(8, tfDir, browse);
        HBox.setHgrow(tfDir, Priority.ALWAYS);
        HBox uuidRow = new HBox(8, tfUuid, btnRegen);
        HBox.setHgrow(tfUuid, Priority.ALWAYS);

        box.getChildren().addAll(
                sectionLbl("ROOT DIRECTORY"), dirRow,
                sectionLbl("AUTO-GENERATED CXID"), uuidRow,
                sectionLbl("KEY"), pfPass,
                pfConfirm,
                sectionLbl("PORT"), tfPort,
                btnCreate, lblStatus
        );
        return box;
    }

    /**
     * Looks up the local CXID on the network. If another node with a different
     * public key answers for it, the user is warned, the session is cleared, the
     * files the node wrote into its root directory are deleted, while what the
     * folder held before stays, and the setup scene is shown again.
     */
    private static void armCxidCollisionWatch(ConnectX cx, String dir, String uuid, List<String> keptNames) {
        // Nothing is looked up when no node exists.
        if (cx == null) return;
        cx.requestPeerLookupAsync(uuid, false, new IOJob() {
            @Override public void doAfter(boolean success) {
                // The lookup result arrives in the job's o field; anything other than a successful
                // Node answer is ignored.
                if (!success || !(o instanceof us.daldatro.cxnet.network.nodemesh.Node resolved)) return;
                String ownKey = cx.getSelf() != null ? cx.getSelf().publicKey : null;
                // When the local node has no public key, ownKey is null and any resolved node is
                // treated as a clash.
                if (ownKey != null && ownKey.equals(resolved.publicKey)) return; // us — ignore
                // The callback may run off the FX thread, so the alert and the scene change are
                // moved onto it.
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("CXID Collision Detected");
                    alert.setHeaderText("This node's CXID is already in use");
                    alert.setContentText(
                            "Another node on the network already holds a verified identity for CXID "
                            + uuid + ". This node's local identity will be discarded and "
                            + "you'll need to generate a new one.");
                    // showAndWait blocks until the user dismisses the alert, so nothing is deleted
                    // before the warning is acknowledged.
                    alert.showAndWait();
                    AppSession.get().setCx(null);
                    // Only top-level names are compared: if the folder held notes.txt and the node
                    // added data.cxd, just data.cxd and its contents are removed.
                    File[] written = new File(dir).listFiles(f -> !keptNames.contains(f.getName()));
                    // listFiles returns null if the directory can no longer be read or no longer
                    // exists, and then nothing is deleted.
                    if (written != null) for (File f : written) deleteRecursively(f);
                    CXNexusApp.showSetup();
                });
            }
        });
    }

    /**
     * Deletes children before their parent, because File.delete fails on a non-empty directory;
     * each delete's result is ignored.
     */
    private static void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        // listFiles returns null for a plain file, which ends the recursion at leaves.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursively(c);
        f.delete();
    }

    // ── Connecting overlay ────────────────────────────────────────────────────

    private static void showConnecting(boolean returningNode, boolean hadCachedBootstrapSeed, byte[] cachedSeed) {
        Platform.runLater(() -> {
            StackPane overlay = new StackPane();
            overlay.setStyle("-fx-background-color: #07050f;");

            VBox card = new VBox(24);
            card.setAlignment(Pos.CENTER);
            card.setPrefWidth(480);
            card.setMaxWidth(480);
            card.setStyle("-fx-background-color: #0c0922; -fx-background-radius: 26;" +
                    "-fx-border-color: rgba(100,60,200,0.4); -fx-border-radius: 26;" +
                    "-fx-effect: dropshadow(gaussian, rgba(80,20,200,0.6), 40, 0, 0, 0);");
            card.setPadding(new Insets(40, 48, 40, 48));

            Label connecting = new Label("Connecting to network");
            connecting.setStyle("-fx-text-fill: #c0b8f0; -fx-font-size: 14px;" +
                    "-fx-background-color: rgba(30,20,70,0.7); -fx-background-radius: 10;" +
                    "-fx-padding: 10 22;");

            ImageView orb = loadIcon("/CXNet G/Web Ellipse 1024.png", 120);
            RotateTransition rot = new RotateTransition(Duration.seconds(12), orb);
            // One full turn every 12 seconds, repeating until the scene is replaced.
            rot.setByAngle(360); rot.setCycleCount(Timeline.INDEFINITE); rot.play();

            // A negative progress value makes the bar indeterminate.
            ProgressBar pb = new ProgressBar(-1);
            pb.setPrefWidth(340);
            pb.getStyleClass().add("progress-bar");
            pb.setStyle("-fx-pref-height: 8;");

            Label url = new Label("vendor.example/support");
            url.setStyle("-fx-text-fill: #c0b8f0; -fx-font-size: 11px;");

            // Skip button — manual override when EPOCH is unreachable.
            Button btnSkip = new Button("EPOCH unreachable — Skip →");
            btnSkip.getStyleClass().add("btn-ghost");
            // Hidden and unmanaged at first so the card layout leaves no gap; the poll reveals it
            // after 20 seconds.
            btnSkip.setVisible(false);
            btnSkip.setManaged(false);

            card.getChildren().addAll(connecting, orb, pb, url, btnSkip);
            overlay.getChildren().add(card);

            Scene loadingScene = new Scene(overlay, 900, 660);
            // When the stylesheet resource is missing, getResource returns null, the resulting
            // exception is swallowed and the scene shows without it.
            try {
                String css = SetupScene.class.getResource("/us/daldatro/nexus.css").toExternalForm();
                loadingScene.getStylesheets().add(css);
            } catch (Exception ignored) {}
            CXNexusApp.stage().setScene(loadingScene);

            // ── Track all known networks immediately ──────────────────────────────
            ConnectX cx = AppSession.get().cx();
            if (cx != null) {
                // Registers with the session every network ID the node reports, before any
                // navigation happens.
                cx.getNetworkIDs().forEach(AppSession.get()::trackNetwork);
            }

            // ── Navigation deferred until a bootstrap seed is available ───────────
            //
            // Without a cached .cxn any seed will do; with a cached one, wait until
            // the cached seed has been replaced by a new seed object.
            boolean[] navigated = { false };
            int[] ticks = { 0 };
            Timeline poll = new Timeline();
            // Each tick is 500 ms, so 40 ticks equal the 20 seconds before the skip button
            // appears.
            poll.getKeyFrames().add(new KeyFrame(Duration.millis(500), ev -> {
                ticks[0]++;
                boolean ready;
                if (cx == null) {
                    // With no node there is nothing to wait for, so navigation happens on the
                    // first tick.
                    ready = true;
                } else if (!hadCachedBootstrapSeed) {
                    // No cached seed: just wait for any seed to land.
                    ready = cx.signedBootstrapSeed != null;
                } else {
                    // Cached seed will be replaced. The baseline is the seed the node loaded
                    // when it was made, taken before a fresh one could land; wait for a new
                    // signedBootstrapSeed object identity.
                    ready = cx.signedBootstrapSeed != null
                            && cx.signedBootstrapSeed != cachedSeed;
                }
                // Reveal the skip button after 20s as a manual override.
                if (ticks[0] >= 40 && !btnSkip.isVisible()) {
                    btnSkip.setVisible(true);
                    btnSkip.setManaged(true);
                }
                // The flag is set before stopping the timeline, so a tick already queued cannot
                // navigate a second time.
                if (ready && !navigated[0]) {
                    navigated[0] = true;
                    poll.stop();
                    if (returningNode) {
                        CXNexusApp.showDashboard();
                    } else {
                        CXNexusApp.showNetworkSetup();
                    }
                }
            }));
            // The timeline runs until navigation stops it, by readiness or by the skip button.
            poll.setCycleCount(Timeline.INDEFINITE);
            poll.play();

            // Shares the navigated flag with the poll, so a skip after automatic navigation does
            // nothing.
            btnSkip.setOnAction(e -> {
                if (navigated[0]) return;
                navigated[0] = true;
                poll.stop();
                if (returningNode) {
                    CXNexusApp.showDashboard();
                } else {
                    CXNexusApp.showNetworkSetup();
                }
            });
        });
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    static ImageView loadIcon(String path, double size) {
        try (java.io.InputStream is = SetupScene.class.getResourceAsStream(path)) {
            if (is == null) return new ImageView();
            ImageView iv = new ImageView(new Image(is));
            // With preserve ratio on, setting both fit sizes keeps the image within a size-by-size
            // square, sized by its longer side.
            iv.setFitWidth(size); iv.setFitHeight(size);
            iv.setPreserveRatio(true); iv.setSmooth(true);
            return iv;
        } catch (Exception e) { return new ImageView(); }
    }

    private static TextField field(String prompt) {
        TextField tf = new TextField();
        tf.setPromptText(prompt);
        tf.getStyleClass().add("text-field");
        return tf;
    }

    private static PasswordField passField(String prompt) {
        PasswordField pf = new PasswordField();
        pf.setPromptText(prompt);
        pf.getStyleClass().add("password-field");
        return pf;
    }

    private static Button browseBtn() {
        Button b = new Button("Browse…");
        b.getStyleClass().add("btn-secondary");
        return b;
    }

    /**
     * The graphic is a row of label, arrow, growing spacer and small logo, so the spacer pushes
     * the logo to the right edge.
     */
    private static Button connectButton(String text) {
        HBox content = new HBox(10);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setMaxWidth(Double.MAX_VALUE);
        Label lbl = new Label(text);
        lbl.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 14px;");
        Label arrow = new Label("⟶");
        arrow.setStyle("-fx-text-fill: rgba(255,255,255,0.65); -fx-font-size: 14px;");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        ImageView mini = loadIcon("/CXNet G/X.png", 30);
        content.getChildren().addAll(lbl, arrow, spacer, mini);

        Button b = new Button();
        b.setGraphic(content);
        b.getStyleClass().add("btn-connect");
        b.setPrefWidth(300);
        // Unbounded maximum width lets the enclosing VBox stretch the button to the form's width.
        b.setMaxWidth(Double.MAX_VALUE);
        return b;
    }

    private static Label sectionLbl(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("label-section");
        return l;
    }

    /**
     * Starts with no status class; setStatus supplies the colour class when text is set.
     */
    private static Label statusLabel() {
        Label l = new Label();
        l.setWrapText(true);
        l.setPrefWidth(340);
        l.setStyle("-fx-font-size: 11px;");
        return l;
    }

    /**
     * Queued with runLater so background code can call it; removing all three status classes first
     * keeps one colour, and type must be ok, warn or err to be cleared next time.
     */
    private static void setStatus(Label l, String msg, String type) {
        Platform.runLater(() -> { l.setText(msg); l.getStyleClass().removeAll("label-status-ok","label-status-warn","label-status-err"); l.getStyleClass().add("label-status-" + type); });
    }

    private static int parsePort(String s, int def) {
        // Surrounding spaces are trimmed before parsing, and any NumberFormatException returns the
        // given default instead.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }
}
