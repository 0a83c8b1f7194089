package us.daldatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.Test;

import us.daldatro.cxnet.ConnectX;
import us.daldatro.session.AppSession;

class SetupSceneTest extends NexusTest {

    @Test
    void startOpensUndecoratedSetupWindowThatDragsAndMinimises() throws Exception {
        Stage stage = CXNexusApp.stage();
        assertEquals(StageStyle.UNDECORATED, stage.getStyle());
        labeled("Load Existing");
        double x = stage.getX(), y = stage.getY();
        drag(labeled("CXNexus")).moveBy(40, 30).drop();
        assertEquals(x + 40, stage.getX(), 1);
        assertEquals(y + 30, stage.getY(), 1);
        clickOn(labeled("_"));
        assertTrue(stage.isIconified());
    }

    @Test
    void newNodeWritesItsFilesAndWaitsForTheBootstrapSeed() throws Exception {
        clickOn(labeled("New CXNode"));
        String first = field("Generated CXID").getText();
        clickOn(labeled("↺"));
        String cxid = field("Generated CXID").getText();
        assertNotEquals(first, cxid);

        clickOn(labeled("Generate & Connect"));
        labeled("Choose a root directory.");
        Files.createDirectories(tmp.resolve("fresh"));
        type("Node root directory", tmp.resolve("fresh").toString());
        clickOn(labeled("Generate & Connect"));
        labeled("Password is required.");
        type("Decryption Key", "key");
        type("Confirm Key", "other");
        clickOn(labeled("Generate & Connect"));
        labeled("Passwords do not match.");

        type("Confirm Key", "key");
        type("Port  (default 49152)", String.valueOf(freePort()));
        clickOn(labeled("Generate & Connect"));
        labeled("Select Network Setup Type");
        assertEquals(cxid, Files.readString(tmp.resolve("fresh/cxid.txt")));
        assertTrue(Files.exists(tmp.resolve("fresh/key.cx")));
        assertTrue(AppSession.get().cx().signedBootstrapSeed != null);
    }

    @Test
    void cxidHeldByEpochWithAnotherKeyDiscardsTheNewNode() throws Exception {
        String cxid = UUID.randomUUID().toString();
        new ConnectX(tmp.resolve("original").toString(), freePort(), cxid, "first-key");
        waitUntil(10, () -> epoch.nodeMesh.peerDirectory.hv.containsKey(cxid));

        clickOn(labeled("New CXNode"));
        interact(() -> {
            try { field("Generated CXID").setText(cxid); } catch (Exception e) { throw new RuntimeException(e); }
        });
        Files.createDirectories(tmp.resolve("copy"));
        Files.writeString(tmp.resolve("copy/notes.txt"), "the user's own file");
        type("Node root directory", tmp.resolve("copy").toString());
        type("Decryption Key", "second-key");
        type("Confirm Key", "second-key");
        type("Port  (default 49152)", String.valueOf(freePort()));
        clickOn(labeled("Generate & Connect"));

        DialogPane alert = find(DialogPane.class, d -> "This node's CXID is already in use".equals(d.getHeaderText()));
        clickOn(find(javafx.scene.control.Button.class, b -> b == alert.lookupButton(ButtonType.OK)));
        labeled("Load Existing");
        assertFalse(Files.exists(tmp.resolve("copy/key.cx")) || Files.exists(tmp.resolve("copy/cxid.txt")));
        assertEquals("the user's own file", Files.readString(tmp.resolve("copy/notes.txt")));
        assertEquals(null, AppSession.get().cx());
    }

    @Test
    void loadExistingGoesOnWithAFreshSeedToDashboardOrNetworkSetup() throws Exception {
        ConnectX prepared = node("returning");
        Path root = tmp.resolve("returning");
        Files.writeString(root.resolve("cxid.txt"), prepared.getOwnID());
        waitUntil(10, () -> Files.exists(root.resolve("cxnet-bootstrap.cxn")));

        type("Node root directory", root.toString());
        type("Decryption Key", "key");
        type("Port (default 49152)", String.valueOf(freePort()));
        clickOn(labeled("Connect"));
        labeled("Overview");
        ConnectX loaded = AppSession.get().cx();
        assertEquals(prepared.getOwnID(), loaded.getOwnID());
        assertEquals(ConnectX.State.CXReady, loaded.state);

        Files.createDirectories(tmp.resolve("bare"));
        Files.copy(root.resolve("key.cx"), tmp.resolve("bare/key.cx"));
        interact(CXNexusApp::showSetup);
        type("Node root directory", tmp.resolve("bare").toString());
        type("ClientID (optional, auto-detected from key.cx)", prepared.getOwnID());
        type("Decryption Key", "key");
        type("Port (default 49152)", String.valueOf(freePort()));
        clickOn(labeled("Connect"));
        labeled("Select Network Setup Type");
    }

    @Test
    void loadExistingShowsItsErrors() throws Exception {
        ConnectX prepared = node("guarded");
        clickOn(labeled("Connect"));
        labeled("Root directory and key are required.");

        type("Node root directory", tmp.resolve("guarded").toString());
        type("Decryption Key", "wrong");
        clickOn(labeled("Connect"));
        labeled("Enter your Client ID (no cxid.txt found in directory).");

        Files.writeString(tmp.resolve("guarded/cxid.txt"), prepared.getOwnID());
        type("Port (default 49152)", String.valueOf(freePort()));
        clickOn(labeled("Connect"));
        labeled("Failed: Wrong decryption key");

        type("Decryption Key", "key");
        type("Port (default 49152)", String.valueOf(epoch.getSelf().addr.split(":")[1]));
        clickOn(labeled("Connect"));
        labeledStarting("Failed: Address already in use");
    }
}
