/*
 * Drives the chat panel end to end: two nodes join CXChat directly and a third joins through the
 * UI. The test then checks that plain messages reach every member once and that encrypted ones
 * reach only the checked recipient. A message plugin collects the received texts into thread-safe
 * lists, since network threads append to them while the test thread reads.
 */
package us.daldatro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import us.daldatro.cxnet.ConnectX;
import us.daldatro.cxnet.api.CXMessagePlugin;
import us.daldatro.cxnet.network.events.CXMessage;
import us.daldatro.cxnet.network.events.EventType;

class ChatTest extends NexusTest {

    /**
     * Each member records each incoming message's text in inbox, in arrival order, and joins
     * CXChat from its known peers.
     */
    private static ConnectX member(String name, List<String> inbox) throws Exception {
        ConnectX cx = node(name);
        cx.addPlugin(new CXMessagePlugin() {
            @Override public void onMessage(String senderID, CXMessage message) { inbox.add(message.text); }
        });
        cx.joinNetworkFromPeers("CXChat");
        return cx;
    }

    /**
     * True once cx's peer directory holds other and lists it in CXChat.
     */
    private static boolean knowsAsMember(ConnectX cx, ConnectX other) {
        var n = cx.nodeMesh.peerDirectory.hv.get(other.getOwnID());
        return n != null && n.networks.contains("CXChat");
    }

    private long bubbles(String text) {
        return lookup(".chat-bubble-text").queryAll().stream().filter(n -> text.equals(((Label) n).getText())).count();
    }

    private void send(String text) throws Exception {
        TextField input = (TextField) field("Type a message...");
        interact(() -> input.setText(text));
        clickOn(labeled("Send"));
    }

    @Test
    void cxchatCarriesSignedAndEncryptedMessagesBetweenTheMembers() throws Exception {
        List<String> bobInbox = new CopyOnWriteArrayList<>(), carolInbox = new CopyOnWriteArrayList<>();
        ConnectX bob = member("bob", bobInbox), carol = member("carol", carolInbox);
        ConnectX alice = newNodeThroughSetup("alice");
        clickOn(labeled("Skip  →"));
        clickOn(labeledStarting("✉"));
        labeled("DISCONNECTED");
        clickOn(labeled("Join CXChat"));
        assertEquals("CXChat", field("Network ID").getText());
        clickOn(labeled("Continue →"));
        clickOn(labeledStarting("✉"));
        labeled("JOINED");
        // Waits until Alice and each member list one another in CXChat, in both directions, before
        // any message is sent.
        waitUntil(20, () -> knowsAsMember(alice, bob) && knowsAsMember(alice, carol)
            && knowsAsMember(bob, alice) && knowsAsMember(carol, alice));

        // Bob's signed message goes to the whole network and must appear as a bubble on Alice's
        // screen.
        bob.buildEvent(EventType.MESSAGE, ConnectX.serialize("cxJSON1", new CXMessage("hi alice")).getBytes(UTF_8))
            .toNetwork("CXChat").signData().queue();
        labeled("hi alice");
        send("hi all");
        waitUntil(10, () -> bobInbox.contains("hi all") && carolInbox.contains("hi all"));
        // An empty send must add no bubble; the pause gives any bubble it did produce time to
        // appear before the counts are checked.
        send("");
        Thread.sleep(1500);
        assertEquals(1, bubbles("hi alice"));
        assertEquals(1, bubbles("hi all"));
        assertEquals(2, lookup(".chat-bubble-text").queryAll().size());

        clickOn(find(CheckBox.class, c -> "Encrypt (E2E)".equals(c.getText())));
        send("secret");
        // With encryption on, Send refuses until a recipient is checked.
        labeled("⚠ Encryption on but no recipients checked.");
        // Recipient checkboxes are labelled from the first eight characters of the CXID.
        clickOn(find(CheckBox.class, c -> c.getText().startsWith(bob.getOwnID().substring(0, 8))));
        clickOn(labeled("Send"));
        labeled("secret [E2E]");
        waitUntil(10, () -> bobInbox.contains("secret"));
        Thread.sleep(1500);
        assertFalse(carolInbox.contains("secret"));
        // Bob's list shows the exact order and no duplicates, while Carol got only the plain
        // messages.
        assertEquals(List.of("hi all", "secret"), bobInbox);
        assertEquals(List.of("hi alice", "hi all"), carolInbox);
    }
}
