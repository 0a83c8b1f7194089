/*
 * Covers the network setup screen: joining a network through EPOCH or through a seed file placed
 * in the node's directory, creating networks with an EPOCH integration key, and the errors and
 * pending state for bad or unanswered input. listedAs checks the dashboard's Networks panel and
 * join fills in the join form.
 */
package us.daldatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import us.daldatro.cxnet.ConnectX;
import us.daldatro.cxnet.network.CXNetwork;

class NetworkSceneTest extends NexusTest {

    /** The network's row on the dashboard's Networks panel shows that badge. */
    private void listedAs(String netId, String badge) throws Exception {
        clickOn(labeledStarting("⬡"));
        // The row must have more than two children, with the network ID first and the badge
        // second.
        find(HBox.class, row -> row.getChildren().size() > 2 && row.getChildren().get(0) instanceof Label id
            && netId.equals(id.getText()) && badge.equals(((Label) row.getChildren().get(1)).getText()));
    }

    private void join(String netId) throws Exception {
        clickOn(labeled("Connect to a ConnectX network."));
        type("Network ID", netId);
        clickOn(labeled("Continue →"));
    }

    @Test
    void joinsNetworksHeldByOtherNodesThroughEpochAndThroughTheirSeedFile() throws Exception {
        ConnectX owner = node("owner");
        owner.createNetwork("MYNET");
        // Waits until EPOCH knows that the owner holds MYNET, since the joiner looks the network
        // up through EPOCH.
        waitUntil(15, () -> epoch.nodeMesh.peerDirectory.hv.containsKey(owner.getOwnID())
            && epoch.nodeMesh.peerDirectory.hv.get(owner.getOwnID()).networks.contains("MYNET"));
        ConnectX cx = newNodeThroughSetup("joiner");
        join("MYNET");
        labeled("Joining MYNET…");
        listedAs("MYNET", "ACTIVE");

        // hidden starts against an unused EPOCH address, so EPOCH never hears of PRIVNET.
        System.setProperty("cxnet.epoch", "localhost:" + freePort());
        ConnectX hidden = node("hidden");
        System.setProperty("cxnet.epoch", epoch.getSelf().addr);
        hidden.createNetwork("PRIVNET");
        Path seed = tmp.resolve("joiner/networks/PRIVNET/seed.cxn");
        Files.createDirectories(seed.getParent());
        // With EPOCH unaware of PRIVNET, the seed copied to networks/PRIVNET/seed.cxn under the
        // joiner's root is what the join below has to go on.
        Files.copy(tmp.resolve("hidden/networks/PRIVNET/seed.cxn"), seed);
        clickOn(labeled("Join / Create a Network →"));
        join("PRIVNET");
        listedAs("PRIVNET", "ACTIVE");
        // Joining from the seed also puts the holder in the peer directory.
        assertTrue(cx.nodeMesh.peerDirectory.hv.containsKey(hidden.getOwnID()));
    }

    @Test
    void createsNetworksThatEpochTakesInOnceForEachKey() throws Exception {
        ConnectX cx = newNodeThroughSetup("creator");
        clickOn(labeled("Create a new ConnectX base network."));
        type("Network ID  (e.g. MYNET)", "NEWNET");
        type("CXIK  –  Integration key (optional, from EPOCH)", "CXIK-1");
        clickOn(labeled("Create Network →"));
        labeled("Configure NEWNET");
        CXNetwork net = cx.getNetwork("NEWNET");
        assertEquals(cx.getOwnID(), net.networkDictionary.nmi);
        waitUntil(15, () -> epoch.getNetwork("NEWNET") != null && net.configuration.pendingCXIK == null);
        // EPOCH uses up the key, and cxik.txt is left empty once NEWNET is taken in.
        assertEquals("", Files.readString(tmp.resolve("epoch/cxik.txt")).trim());

        interact(() -> CXNexusApp.showNetworkSetup());
        clickOn(labeled("Create a new ConnectX base network."));
        type("Network ID  (e.g. MYNET)", "SECOND");
        type("CXIK  –  Integration key (optional, from EPOCH)", "CXIK-1");
        clickOn(find(CheckBox.class, c -> "Whitelist / Private network".equals(c.getText())));
        clickOn(labeled("Create Network →"));
        labeled("Configure SECOND");
        CXNetwork second = cx.getNetwork("SECOND");
        // The key is already spent: the pending key still clears, but EPOCH neither holds nor
        // watches SECOND.
        waitUntil(15, () -> second.configuration.pendingCXIK == null);
        assertNull(epoch.getNetwork("SECOND"));
        assertFalse(epoch.dataContainer.watchedNetworks.contains("SECOND"));

        interact(() -> CXNexusApp.showNetworkSetup("SECOND"));
        // Reopening setup for SECOND shows its details, including today's date in MM/dd/yyyy form
        // and a TRUE value.
        labeled(new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
        labeled("TRUE");
    }

    @Test
    void showsErrorsAndWaitsForANetworkNobodyAnswersFor() throws Exception {
        ConnectX cx = newNodeThroughSetup("asker");
        cx.createNetwork("HELD");
        clickOn(labeled("Create a new ConnectX base network."));
        clickOn(labeled("Create Network →"));
        labeled("Enter a network ID.");
        type("Network ID  (e.g. MYNET)", "HELD");
        clickOn(labeled("Create Network →"));
        // Creating an ID the node already holds shows the node's error text.
        labeled("Error: Network HELD is already held.");

        join("");
        labeled("Enter a network ID.");
        type("Network ID", "NOBODY");
        clickOn(labeled("Continue →"));
        labeled("Joining NOBODY…");
        // With nobody answering for NOBODY, the skip button leaves it listed as pending.
        clickOn(labeled("Peer unreachable — Skip →"));
        listedAs("NOBODY", "PENDING");
    }
}
