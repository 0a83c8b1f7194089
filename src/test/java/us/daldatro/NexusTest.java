/*
 * Base class for the program's UI tests: one EPOCH node and one temporary directory are shared by
 * all tests of a class, while each test gets a fresh application window. Its helpers start extra
 * nodes in their own subdirectories, walk the showing scene graph to find controls by type and
 * text, and poll with a timeout, since the UI and the nodes update on other threads.
 */
package us.daldatro;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import us.daldatro.cxnet.ConnectX;
import us.daldatro.cxnet.Epoch;
import us.daldatro.session.AppSession;

/** Runs EPOCH on a free loopback port and opens the program's window for each test. */
public abstract class NexusTest extends FxRobot {

    /**
     * Root for every node's directory in the class; each node lives under tmp/name.
     */
    protected static Path tmp;
    protected static ConnectX epoch;

    @BeforeAll
    static void startEpoch() throws Exception {
        tmp = Files.createTempDirectory("cxnexus");
        Files.createDirectories(tmp.resolve("epoch"));
        // EPOCH's cxik.txt starts with the single key CXIK-1, which tests hand in and then expect
        // to be used up.
        Files.writeString(tmp.resolve("epoch/cxik.txt"), "CXIK-1\n");
        epoch = Epoch.start(tmp.resolve("epoch").toString(), freePort(), "epoch-key");
        // The primary stage is registered once, and each test then gets its own stage.
        FxToolkit.registerPrimaryStage();
    }

    @BeforeEach
    void openWindow() throws Exception {
        // A new stage and application instance for each test keeps scenes from carrying over
        // between tests.
        FxToolkit.registerStage(Stage::new);
        FxToolkit.setupApplication(CXNexusApp.class);
    }

    @AfterEach
    void closeWindow() throws Exception {
        FxToolkit.cleanupStages();
    }

    protected static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port, and the socket is closed before the number
        // is returned so the caller can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A node of its own under tmp/name. */
    protected static ConnectX node(String name) throws Exception {
        // Each node gets a random UUID string and the key 'key'.
        return new ConnectX(tmp.resolve(name).toString(), freePort(), UUID.randomUUID().toString(), "key");
    }

    /** Creates a node through the setup screen, as a user does, and waits for the network setup screen. */
    protected ConnectX newNodeThroughSetup(String name) throws Exception {
        clickOn(labeled("New CXNode"));
        // The directory is created before its path is typed into the root directory field.
        Files.createDirectories(tmp.resolve(name));
        type("Node root directory", tmp.resolve(name).toString());
        type("Decryption Key", "key");
        type("Confirm Key", "key");
        type("Port  (default 49152)", String.valueOf(freePort()));
        clickOn(labeled("Generate & Connect"));
        labeled("Select Network Setup Type");
        // Returns the node that the setup screen placed in AppSession.
        return AppSession.get().cx();
    }

    /** The showing node of that type that matches, waited for. */
    protected <T extends Node> T find(Class<T> type, Predicate<T> match) throws TimeoutException {
        // A one-slot array lets the lambda run on the FX thread hand its result back to the
        // polling thread.
        Object[] hit = { null };
        waitUntil(30, () -> {
            // The search runs inside interact so the scene graph is read on the FX thread, and the
            // first showing window with a match wins.
            interact(() -> hit[0] = Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> within(w.getScene().getRoot(), type, match)).filter(n -> n != null).findFirst().orElse(null));
            return hit[0] != null;
        });
        return type.cast(hit[0]);
    }

    /** The first showing node under root of that type that matches, or null. */
    protected static <T extends Node> T within(Node root, Class<T> type, Predicate<T> match) {
        return tree(root).filter(n -> type.isInstance(n) && match.test(type.cast(n))).map(type::cast)
            .findFirst().orElse(null);
    }

    /** The showing nodes under n, n first. */
    protected static Stream<Node> tree(Node n) {
        // An invisible node hides its whole subtree, so its children are never searched.
        if (!n.isVisible()) return Stream.empty();
        return Stream.concat(Stream.of(n), n instanceof Parent p
            ? p.getChildrenUnmodifiable().stream().flatMap(NexusTest::tree) : Stream.empty());
    }

    protected Labeled labeled(String text) throws TimeoutException {
        return find(Labeled.class, l -> text.equals(l.getText()));
    }

    protected Labeled labeledStarting(String text) throws TimeoutException {
        // Null text is guarded against, since a Labeled control may have none.
        return find(Labeled.class, l -> l.getText() != null && l.getText().startsWith(text));
    }

    protected TextInputControl field(String prompt) throws TimeoutException {
        return find(TextInputControl.class, t -> prompt.equals(t.getPromptText()));
    }

    protected void type(String prompt, String text) throws TimeoutException {
        TextInputControl t = field(prompt);
        interact(() -> t.setText(text));
    }

    protected static void waitUntil(int seconds, BooleanSupplier condition) throws TimeoutException {
        // Throws TimeoutException if the condition is not true within the given number of seconds.
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, condition::getAsBoolean);
    }
}
