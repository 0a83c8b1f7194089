/*
 * Drives the network configuration scene through its tabs against live nodes. It covers creating
 * and saving a network in General, the resolution view for a network whose seed is not yet
 * verified, editing the permission table, and editing the backend set that toBackends routes to.
 * Changes are checked on the ConnectX objects and on EPOCH, not only on screen.
 */
package us.daldatro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import us.daldatro.cxnet.ConnectX;
import us.daldatro.cxnet.api.CXPlugin;
import us.daldatro.cxnet.network.CXNetwork;
import us.daldatro.cxnet.network.events.EventType;
import us.daldatro.session.AppSession;

class NetworkConfigSceneTest extends NexusTest {

    /**
     * Clicks the checkbox whose text equals text, toggling it.
     */
    private void check(String text) throws Exception {
        clickOn(find(CheckBox.class, c -> text.equals(c.getText())));
    }

    @Test
    void generalTabCreatesANetworkAndSavesAHeldOne() throws Exception {
        ConnectX cx = newNodeThroughSetup("general");
        // A null network ID opens the scene in create mode.
        interact(() -> CXNexusApp.showNetworkConfig(null));
        labeled("Create CXNetwork");
        clickOn(labeled("Create Network  →"));
        labeled("Network ID is required.");
        type("Network ID  (e.g. MYNET)", "CONF");
        clickOn(labeled("Create Network  →"));
        labeled("Network created.");
        // The creating node becomes the network's NMI.
        assertEquals(cx.getOwnID(), cx.getNetwork("CONF").networkDictionary.nmi);

        interact(() -> CXNexusApp.showNetworkConfig("CONF"));
        labeled("Configure CONF");
        check("Whitelist / Private network");
        check("Include in public seed distribution");
        // CXIK-1 is the one key written to EPOCH's cxik.txt when the class starts; once it is
        // handed in, pendingCXIK clears and EPOCH lists CONF.
        type("CXIK  –  Integration key from EPOCH (one-time use)", "CXIK-1");
        clickOn(labeled("Save Changes"));
        labeled("Saved.");
        CXNetwork net = cx.getNetwork("CONF");
        assertTrue(net.configuration.whitelistMode && net.configuration.publicSeed);
        waitUntil(15, () -> net.configuration.pendingCXIK == null);
        assertTrue(epoch.getNetworkIDs().contains("CONF"));
    }

    @Test
    void pendingNetworkShowsItsResolutionUntilItsSeedIsVerified() throws Exception {
        ConnectX cx = newNodeThroughSetup("resolver");
        // The NMI boots against an unused EPOCH address, so EPOCH never learns of FARNET and
        // cannot answer for it.
        System.setProperty("cxnet.epoch", "localhost:" + freePort());
        ConnectX nmi = node("unseen-nmi");
        System.setProperty("cxnet.epoch", epoch.getSelf().addr);
        nmi.createNetwork("FARNET");
        String seed = Files.readString(tmp.resolve("unseen-nmi/networks/FARNET/seed.cxn"));
        cx.joinNetworkFromPeers("FARNET");
        AppSession.get().trackNetwork("FARNET");
        clickOn(labeled("Skip  →"));
        clickOn(labeledStarting("⬡"));
        // The row's fifth child opens the config scene, which shows the resolution state instead
        // while the network is unverified.
        HBox row = find(HBox.class, r -> r.getChildren().get(0) instanceof Label l && "FARNET".equals(l.getText()));
        clickOn(row.getChildren().get(4));
        labeled("Resolving FARNET");
        labeled("Waiting for a SEED_RESPONSE from EPOCH or a peer…");

        ConnectX relay = node("relay");
        waitUntil(15, () -> relay.nodeMesh.peerDirectory.hv.containsKey(cx.getOwnID()));
        // The relay has not joined FARNET yet, so the seed it forwards arrives but stays
        // unverified.
        relay.buildEvent(EventType.SEED_RESPONSE, seed.getBytes(UTF_8)).toPeer(cx.getOwnID()).queue();
        labeled("Received 1 seed response(s), none verified yet.");
        labeled("Claimed NMI: " + nmi.getOwnID().substring(0, 8) + "…  (resolution in progress)");
        // Once the Resolve button appears, the claim label changes from in progress to not yet
        // looked up.
        Labeled resolve = labeled("Resolve NMI Now");
        labeled("Claimed NMI: " + nmi.getOwnID().substring(0, 8) + "…  (not yet looked up)");

        // After the relay holds the seed and joins FARNET, pressing Resolve leads to the normal
        // configuration view.
        Files.createDirectories(tmp.resolve("relay/networks/FARNET"));
        Files.writeString(tmp.resolve("relay/networks/FARNET/seed.cxn"), seed);
        relay.joinNetworkFromPeers("FARNET");
        clickOn(resolve);
        labeled("Configure FARNET");
        clickOn(labeled("← Networks"));
        Scene dashboard = CXNexusApp.stage().getScene();
        // Waits three seconds to check that the resolution view does not switch the stage away
        // from the dashboard after it is left.
        Thread.sleep(3000);
        assertSame(dashboard, CXNexusApp.stage().getScene());
    }

    @Test
    void permissionsTabListsAndEditsTheEntries() throws Exception {
        ConnectX cx = newNodeThroughSetup("perms");
        cx.createNetwork("PERMS");
        interact(() -> CXNexusApp.showNetworkConfig("PERMS"));
        clickOn(labeled("Permissions"));
        TableView<?> table = find(TableView.class, t -> true);
        // A new network starts with six permission rows and six cells reading 100.
        assertEquals(6, table.getItems().size());
        find(TableCell.class, c -> "UploadGlobalResource".equals(c.getText()));
        assertEquals(6, lookup(".table-cell").queryAll().stream()
            .filter(c -> "100".equals(((Labeled) c).getText())).count());

        clickOn(labeled("Add Entry"));
        // Adding with no CXID or permission is rejected.
        labeled("Node CXID and permission are required.");
        type("Node CXID", "peer-node-id");
        clickOn(find(ComboBox.class, c -> true));
        clickOn(find(ListCell.class, c -> "Record-2".equals(c.getText())));
        clickOn(labeled("Add Entry"));
        // The added row lives only in the table, and the status says it is not yet persisted to
        // the network.
        labeled("Entry added (not yet persisted to network).");
        assertEquals(7, table.getItems().size());
        clickOn(find(TableCell.class, c -> "peer-node-id".equals(c.getText())));
        clickOn(labeled("Remove Selected"));
        // Removing the selected peer-node-id row brings the count back to six.
        waitUntil(5, () -> table.getItems().size() == 6);
    }

    @Test
    void backendSetTabChangesTheSetThatToBackendsReaches() throws Exception {
        ConnectX cx = newNodeThroughSetup("backends");
        cx.createNetwork("BACK");
        ConnectX backend = node("backend");
        backend.joinNetworkFromPeers("BACK");
        waitUntil(20, () -> backend.getNetwork("BACK") != null && cx.nodeMesh.peerDirectory.hv.containsKey(backend.getOwnID()));
        List<String> received = new CopyOnWriteArrayList<>();
        backend.addPlugin(new CXPlugin("MESSAGE") {
            @Override public boolean handleEvent(Object data) { return received.add(new String((byte[]) data, UTF_8)); }
        });

        interact(() -> CXNexusApp.showNetworkConfig("BACK"));
        clickOn(labeled("Backend Set"));
        clickOn(labeled("Add Backend"));
        // An empty CXID field is rejected before anything is added.
        labeled("Enter a CXID.");
        type("Node CXID  (UUID format)", backend.getOwnID());
        clickOn(labeled("Add Backend"));
        labeled("Backend added.");
        type("Node CXID  (UUID format)", backend.getOwnID());
        clickOn(labeled("Add Backend"));
        // Adding the same CXID twice is refused.
        labeled("Already in backend set.");
        clickOn(labeled("Add My Node"));
        labeled("Own node added to backend set.");
        List<String> set = cx.getNetwork("BACK").configuration.backendSet;
        // Entries keep insertion order: the backend first, then the own node.
        assertEquals(List.of(backend.getOwnID(), cx.getOwnID()), set);
        clickOn(find(ListCell.class, c -> cx.getOwnID().equals(c.getText())));
        clickOn(find(Button.class, b -> "Remove Selected".equals(b.getText())));
        // set is the configuration's own list, so the wait watches for the removal to be applied
        // to it in place.
        waitUntil(5, () -> set.equals(List.of(backend.getOwnID())));

        // With only the backend left in the set, a toBackends event reaches its MESSAGE plugin.
        cx.buildEvent(EventType.MESSAGE, "to backends".getBytes(UTF_8)).toBackends("BACK").queue();
        waitUntil(10, () -> received.contains("to backends"));
    }
}
