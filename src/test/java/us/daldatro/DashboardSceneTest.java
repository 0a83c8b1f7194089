/*
 * Exercises the dashboard's panels against live nodes and the shared EPOCH: the overview's status
 * and stat cards, the networks list, peer resolution, and the debug panel that sends test events
 * and logs them. The helpers read the UI by layout, so each depends on a fixed child order: stat
 * cards hold the value then the key, network rows have five children, and a peer card ends with
 * its status label. Some tests point cxnet.epoch at an unused port while a node starts, so that
 * node begins without a reachable EPOCH.
 */
package us.daldatro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import us.daldatro.cxnet.ConnectX;
import us.daldatro.cxnet.Epoch;
import us.daldatro.cxnet.api.CXPlugin;
import us.daldatro.session.AppSession;

class DashboardSceneTest extends NexusTest {

    /**
     * Finds the stat-card whose second child reads key and returns the first child's text, which
     * is the shown value.
     */
    private String stat(String key) throws Exception {
        VBox card = find(VBox.class, v -> v.getStyleClass().contains("stat-card")
            && key.equals(((Labeled) v.getChildren().get(1)).getText()));
        return ((Labeled) card.getChildren().get(0)).getText();
    }

    /**
     * Wraps stat for use inside waitUntil, whose BooleanSupplier cannot throw checked exceptions.
     */
    private String statNow(String key) {
        try {
            return stat(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches a row of exactly five children by its network ID, status badge and mode labels;
     * child 4 is the one clicked to open that network's configuration.
     */
    private HBox networkRow(String netId, String badge, String mode) throws Exception {
        return find(HBox.class, r -> r.getChildren().size() == 5 && r.getChildren().get(0) instanceof Label id
            && netId.equals(id.getText()) && badge.equals(((Label) r.getChildren().get(1)).getText())
            && mode.equals(((Label) r.getChildren().get(2)).getText()));
    }

    @Test
    void overviewShowsTheNodeAndTurnsReadyOnceTheBootstrapSeedIsVerified() throws Exception {
        // latePort is kept for an EPOCH started later, so the node below boots against an address
        // where nothing listens.
        int latePort = freePort();
        System.setProperty("cxnet.epoch", "localhost:" + latePort);
        ConnectX cx = node("waiting");
        // Restoring the property right after construction keeps later nodes on the shared EPOCH.
        System.setProperty("cxnet.epoch", epoch.getSelf().addr);
        cx.createNetwork("OWN");
        String port = cx.getSelf().addr.split(":")[1];
        AppSession.get().setRootDir(tmp.resolve("waiting").toString());
        AppSession.get().setPort(Integer.parseInt(port));
        AppSession.get().setCx(cx);
        // The session is given the root directory, port and node before the dashboard opens, and
        // the checks below expect those values on screen.
        interact(CXNexusApp::showDashboard);
        // Without a verified bootstrap seed the status reads CONNECTING, while the node's own
        // network already counts as active.
        labeled("CONNECTING");
        labeled(tmp.resolve("waiting").toString());
        assertEquals(port, stat("PORT"));
        waitUntil(5, () -> "1".equals(statNow("ACTIVE NETWORKS")));
        assertEquals("0", stat("CONNECTED PEERS"));
        // The full own CXID is shown in a label inside a VBox.
        find(Label.class, l -> cx.getOwnID().equals(l.getText()) && l.getParent() instanceof VBox);

        // Starting EPOCH on the kept port lets the waiting node verify its seed, which turns the
        // status to READY and the peer count to one.
        Epoch.start(tmp.resolve("late-epoch").toString(), latePort, "late-key");
        System.setProperty("cxnet.epoch", epoch.getSelf().addr);
        labeled("READY");
        waitUntil(10, () -> "1".equals(statNow("CONNECTED PEERS")));
    }

    @Test
    void networksPanelListsTheNodesNetworksAndOpensConfigurationAndSetup() throws Exception {
        ConnectX cx = newNodeThroughSetup("lister");
        cx.createNetwork("WLNET").configuration.whitelistMode = true;
        clickOn(labeled("Skip  →"));
        clickOn(labeledStarting("⬡"));
        networkRow("WLNET", "ACTIVE", "Whitelist");
        // Joining GHOST, which no node holds, leaves it pending, and Refresh is needed before its
        // row appears.
        cx.joinNetworkFromPeers("GHOST");
        clickOn(labeled("Refresh"));
        networkRow("GHOST", "PENDING", "Open");
        clickOn(networkRow("WLNET", "ACTIVE", "Whitelist").getChildren().get(4));
        labeled("Configure WLNET");
        clickOn(labeled("← Networks"));
        clickOn(labeledStarting("⬡"));
        clickOn(labeled("Join / Create a Network →"));
        labeled("Select Network Setup Type");
    }

    @Test
    void peersPanelResolvesACxidThroughEpoch() throws Exception {
        ConnectX cx = newNodeThroughSetup("resolving");
        clickOn(labeled("Skip  →"));
        clickOn(labeledStarting("◉"));
        // EPOCH is listed in the peer table from the start.
        find(TableCell.class, c -> epoch.getOwnID().equals(c.getText()));
        clickOn(labeled("Resolve"));
        // Resolving with an empty field only shows a prompt.
        labeled("Enter a CXID to resolve.");

        ConnectX other = node("other");
        type("Target CXID", other.getOwnID());
        clickOn(labeled("Resolve"));
        labeled("Resolved and verified.");
        find(TableCell.class, c -> other.getOwnID().equals(c.getText()));
        find(TableCell.class, c -> other.getSelf().addr.equals(c.getText()));

        // A random UUID belongs to no node, so resolving it fails after retries.
        type("Target CXID", UUID.randomUUID().toString());
        clickOn(labeled("Resolve"));
        labeled("No verified response after retries -- peer may be offline or unknown to EPOCH.");
        ConnectX third = node("third");
        // The table updates only on demand: third must first reach the directory, and then Refresh
        // Peers shows it.
        waitUntil(10, () -> cx.nodeMesh.peerDirectory.hv.containsKey(third.getOwnID()));
        clickOn(labeled("↺  Refresh Peers"));
        find(TableCell.class, c -> third.getOwnID().equals(c.getText()));
    }

    /** The debug panel's card for that peer. */
    private VBox peerCard(ConnectX peer) throws Exception {
        // Cards show the CXID cut to eight characters plus an ellipsis, in the first label of a
        // header row.
        String shortId = peer.getOwnID().substring(0, 8) + "…";
        return find(VBox.class, v -> v.getChildren().stream().anyMatch(c -> c instanceof HBox h
            && !h.getChildren().isEmpty() && h.getChildren().get(0) instanceof Label l && shortId.equals(l.getText())));
    }

    /** Sends one test event from the card and returns the status line it leaves. */
    @SuppressWarnings("unchecked")
    private String send(VBox card, String button, String mode, String route, String net) throws Exception {
        // The status label is the card's last child; it is emptied first so that the wait below
        // sees only this send's result.
        Label status = (Label) card.getChildren().get(card.getChildren().size() - 1);
        interact(() -> {
            status.setText("");
            // Every combo box in the card is set to the first item whose text equals mode or
            // route, so one call sets both the mode box and the route box; a box holding neither
            // value is left alone.
            List<ComboBox<Object>> boxes = tree(card).filter(n -> n instanceof ComboBox).map(n -> (ComboBox<Object>) n).toList();
            for (ComboBox<Object> box : boxes) box.getItems().stream()
                .filter(v -> v.toString().equals(mode) || v.toString().equals(route)).findFirst().ifPresent(box::setValue);
            // net goes into the card's first text field, and null leaves that field unchanged.
            if (net != null) within(card, TextField.class, t -> true).setText(net);
            within(card, Button.class, b -> button.equals(b.getText())).fire();
        });
        waitUntil(10, () -> !status.getText().isEmpty());
        return status.getText();
    }

    /** The first eight characters of the sid that a successful send shows. */
    private static String sid(String status) {
        // A successful status starts with a check mark and holds 'sid:' followed by at least eight
        // characters, which are returned.
        assertTrue(status.startsWith("✓ "), status);
        return status.substring(status.indexOf("sid:") + 4, status.indexOf("sid:") + 12);
    }

    /**
     * Counts the log lines that hold both entry and the short sid, so a count of one shows an
     * answer was logged exactly once.
     */
    private static long logged(ListView<String> log, String entry, String sid) {
        return log.getItems().stream().filter(i -> i.contains(entry) && i.contains("sid:" + sid)).count();
    }

    @Test
    @SuppressWarnings("unchecked")
    void debugPanelSendsTestEventsAndLogsEachAnswerOnce() throws Exception {
        ConnectX cx = newNodeThroughSetup("debugger");
        cx.createNetwork("DBG");
        ConnectX peer = node("debug-peer");
        List<String> received = new CopyOnWriteArrayList<>();
        peer.addPlugin(new CXPlugin("MESSAGE") {
            @Override public boolean handleEvent(Object data) { return received.add(new String((byte[]) data, UTF_8)); }
        });
        peer.joinNetworkFromPeers("DBG");
        // The peer must be a known DBG member before the network-peer routes are tried.
        waitUntil(20, () -> peer.getNetwork("DBG") != null && cx.nodeMesh.peerDirectory.hv.containsKey(peer.getOwnID())
            && cx.nodeMesh.peerDirectory.hv.get(peer.getOwnID()).networks.contains("DBG"));
        clickOn(labeled("Skip  →"));
        interact(CXNexusApp::showDashboard);
        clickOn(labeledStarting("⚙"));
        // The event log is the ListView whose parent VBox starts with the 'Event Log' title.
        ListView<String> log = find(ListView.class, l -> l.getParent() instanceof VBox v
            && v.getChildren().get(0) instanceof Label t && "Event Log".equals(t.getText()));
        VBox card = peerCard(peer);

        String hello = sid(send(card, "CXHELLO", "PLAIN", "AUTO", null));
        waitUntil(10, () -> logged(log, "IN CXHELLO", hello) == 1);
        // After the first IN line appears, the pause gives any duplicate time to show up before
        // the counts are checked again.
        Thread.sleep(1000);
        assertEquals(1, logged(log, "IN CXHELLO", hello));
        assertEquals(1, logged(log, "OUT CXHELLO", hello));
        // The inbound hello is marked with ←rsp as the answer to the outbound hello with the same
        // sid.
        assertTrue(log.getItems().stream().anyMatch(i -> i.contains("IN CXHELLO") && i.contains(hello) && i.endsWith("←rsp")));
        String find = sid(send(card, "PeerFinding", "SIGNED", "TO_PEER", null));
        waitUntil(10, () -> logged(log, "IN PEER_LIST_RESPONSE", find) == 1);
        String sealed = sid(send(card, "CXHELLO", "E2E", "TO_NETWORK_PEER", "DBG"));
        waitUntil(10, () -> logged(log, "IN CXHELLO", sealed) == 1);
        // An E2E send routed to a network peer is logged as a CXN event tagged with its network.
        assertEquals(1, logged(log, "OUT CXHELLO [CXN] net:DBG", sealed));

        VBox epochCard = peerCard(epoch);
        // The button is fired through runLater rather than interact, so the test thread is not
        // held while the Network ID dialog is open; the dialog is then confirmed with OK.
        Platform.runLater(() -> within(epochCard, Button.class, b -> "SeedRequest".equals(b.getText())).fire());
        DialogPane dialog = find(DialogPane.class, d -> "Network ID for seed payload".equals(d.getHeaderText()));
        interact(() -> ((Button) dialog.lookupButton(ButtonType.OK)).fire());
        Label epochStatus = (Label) epochCard.getChildren().get(epochCard.getChildren().size() - 1);
        waitUntil(10, () -> epochStatus.getText().startsWith("✓ SEED_REQUEST"));
        String seed = sid(epochStatus.getText());
        waitUntil(10, () -> logged(log, "IN SEED_RESPONSE", seed) == 1);

        // A network the node does not know fails with a ✗ status that names it.
        assertEquals("✗ CXHELLO: Unknown network: NONET", send(card, "CXHELLO", "PLAIN", "TO_NETWORK", "NONET"));

        type("CXID to lookup", peer.getOwnID());
        // The Lookup button sits outside any peer card, so it is searched for from the scene root.
        interact(() -> within(CXNexusApp.stage().getScene().getRoot(), Button.class, b -> "Lookup".equals(b.getText())).fire());
        labeledStarting("CXID:  " + peer.getOwnID() + "\nAddr:  " + peer.getSelf().addr);

        // The networks Refresh button is the one next to a 'Networks' label, which sets it apart
        // from other refresh buttons; the broadcast that follows is then queued on DBG, as its
        // status shows.
        interact(() -> within(CXNexusApp.stage().getScene().getRoot(), Button.class, b -> "↺ Refresh".equals(b.getText())
            && b.getParent().getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof Label l && "Networks".equals(l.getText()))).fire());
        type("CXN broadcast payload", "to the network");
        interact(() -> find0(Button.class, "Broadcast CXN").fire());
        labeled("[DBG] CXN broadcast queued: to the network");
        type("Peer CXID", peer.getOwnID());
        type("Payload", "to the peer");
        interact(() -> find0(Button.class, "Send to Peer").fire());
        // The peer's MESSAGE plugin must receive both the network broadcast and the direct send.
        waitUntil(10, () -> received.containsAll(List.of("to the network", "to the peer")));

        // The node's own 5 s tick keeps bringing in answers, so only the entries logged so far must go.
        List<String> sids = List.of(hello, find, sealed, seed);
        interact(() -> find0(Button.class, "Clear").fire());
        assertTrue(log.getItems().stream().noneMatch(i -> sids.stream().anyMatch(i::contains)));
        // Clear also empties the session's stored log, whose entries hold full sids, so they are
        // matched by prefix against the eight-character ones.
        assertTrue(AppSession.get().debugLog().stream().noneMatch(e -> sids.stream().anyMatch(e.sid::startsWith)));
    }

    /**
     * Searches the current stage's scene once, without waiting, for a control with exactly that
     * text, and returns null if there is none.
     */
    private static <T extends Labeled> T find0(Class<T> type, String text) {
        return within(CXNexusApp.stage().getScene().getRoot(), type, b -> text.equals(b.getText()));
    }
}
