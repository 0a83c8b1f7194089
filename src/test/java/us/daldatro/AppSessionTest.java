/*
 * Checks two parts of the shared AppSession singleton: nicknames persisted to
 * cx_nicknames.properties under the root directory, and the debug event log, which is capped at
 * 200 entries and listed newest first.
 */
package us.daldatro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import us.daldatro.cxnet.network.CXPath;
import us.daldatro.cxnet.network.InputBundle;
import us.daldatro.session.AppSession;

class AppSessionTest {

    @Test
    void nicknamesAreReadBackFromTheRootDirectory() throws Exception {
        Path root = Files.createTempDirectory("nicknames");
        AppSession session = AppSession.get();
        session.setRootDir(root.toString());
        session.setNickname("node-a", "  Alice = admin ");
        session.setNickname("node-b", "Bob");
        // A blank nickname drops node-b from the file rather than storing an empty value.
        session.setNickname("node-b", " ");
        // Only node-a remains, its value trimmed at both ends while the inner '=' and spaces are
        // kept.
        assertEquals("node-a=Alice = admin\n", Files.readString(root.resolve("cx_nicknames.properties")));
        // The file is rewritten directly, including a line with an empty key.
        Files.writeString(root.resolve("cx_nicknames.properties"), "node-c=Carol\n=nobody\n");
        session.loadNicknames();
        assertEquals("Carol", session.getNickname("node-c"));
        // After the reload, node-a's name is still expected even though the rewritten file no
        // longer lists it.
        assertEquals("Alice = admin", session.getNickname("node-a"));
    }

    @Test
    void debugLogKeepsTheNewest200EntriesNewestFirstAndPairsAnswers() {
        AppSession session = AppSession.get();
        for (int i = 0; i < 205; i++) session.logOutEvent("sid-" + i, "CXHELLO", "peer", null, "CXS");
        InputBundle ib = new InputBundle();
        ib.ne = new InputBundle.NetworkEvent();
        ib.ne.sid = "sid-204";
        ib.ne.p = new CXPath();
        ib.ne.p.scope = "CXS";
        session.logInEvent(ib, "CXHELLO");
        // The 205 OUT entries plus one IN make 206, so the six oldest fall off: the IN entry, then
        // sid-204 down to sid-6, which is 1 + 199 = 200.
        assertEquals(200, session.debugLog().size());
        assertEquals("IN", session.debugLog().get(0).direction);
        assertEquals("sid-204", session.debugLog().get(0).pairedSid);
        assertEquals("sid-204", session.debugLog().get(1).sid);
        assertEquals("sid-6", session.debugLog().get(199).sid);
    }
}
