/*
 * Holds one process-wide session: the current ConnectX instance, the storage root and port, the
 * tracked network IDs, a chat-plugin flag, per-node nicknames and a bounded debug log of network
 * events. Outgoing events are logged under their SID and indexed in sidIndex, and incoming
 * InputBundles are read for their path fields and logged with that SID as pairedSid. Both log
 * methods go through addDebugEntry, which keeps the list newest-first, trims it to DEBUG_MAX and
 * fires the refresh callback. Nicknames persist to a key=value file under rootDir, so rootDir must
 * be set before loadNicknames or setNickname is called.
 */
package us.daldatro.session;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import us.daldatro.cxnet.ConnectX;
import us.daldatro.cxnet.network.CXPath;
import us.daldatro.cxnet.network.InputBundle;

/**
 * Singleton that holds the active ConnectX instance and live application state.
 */
public class AppSession {

    private static final AppSession INSTANCE = new AppSession();

    /**
     * Null until setCx is called; isConnected only checks that this is non-null.
     */
    private ConnectX connectX;
    private String   rootDir = "CXNexus-Node";
    private int      port    = 49152;
    /**
     * Insertion-ordered set, so a network ID that is already tracked is not added twice.
     */
    private final Set<String> trackedNetworks = new LinkedHashSet<>();
    private boolean  chatPluginRegistered = false;
    /**
     * Insertion order is kept, so the saved file lists nodes in the order they were first named.
     */
    private final Map<String, String> nicknames = new LinkedHashMap<>();

    // ── Debug event log ──────────────────────────────────────────────────────────

    // Each entry records one event type seen in either direction.
    // An IN event's SID links to the OUT event it responded to.
    public static class DebugEntry {
        /**
         * For IN entries the sid is the bundle's event SID, or a random UUID when it has none.
         */
        public final String sid, direction, eventType, peer, network, scope, bridge, address, timestamp;
        /** For IN events: the SID referencing an OUT event this responded to */
        public       String pairedSid;

        public DebugEntry(String sid, String dir, String type, String peer,
                          String network, String scope, String bridge, String address) {
            this.sid              = sid;
            this.direction        = dir;
            this.eventType        = type;
            this.peer             = peer;
            this.network          = network;
            this.scope            = scope;
            this.bridge           = bridge;
            this.address          = address;
            // Local wall-clock time with millisecond precision, taken when the entry is built; a
            // new formatter is made each time.
            this.timestamp        = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        }
    }

    /**
     * Copy-on-write list, so a UI can iterate it while network threads add entries, at the cost of
     * copying the array on every change.
     */
    private final CopyOnWriteArrayList<DebugEntry>   debugLog  = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String,DebugEntry> sidIndex = new ConcurrentHashMap<>();
    private static final int DEBUG_MAX = 200;
    /**
     * Runs on whichever thread logged the event, not necessarily the UI thread.
     */
    private Runnable debugRefreshCallback;

    /** Returns the debug log list, newest first. */
    public List<DebugEntry> debugLog() { return debugLog; }
    /** Sets a callback called whenever the log changes. */
    public void setDebugRefreshCallback(Runnable r) { debugRefreshCallback = r; }

    /** Logs an outgoing event and indexes it by its SID. */
    public void logOutEvent(String sid, String type, String peer, String network,
                            String scope) {
        DebugEntry e = new DebugEntry(sid, "OUT", type, peer, network, scope, null, null);
        // A repeated SID replaces the earlier entry in the index.
        sidIndex.put(sid, e);
        addDebugEntry(e);
    }

    /** Logs an incoming event, linking it to the OUT entry it responded to via SID. */
    public void logInEvent(InputBundle ib, String type) {
        if (ib == null) return;
        // Reads the path from ib.nc first and falls back to ib.ne; if neither has one, scope shows
        // "?" and the other fields stay null.
        CXPath p = ib.nc != null ? ib.nc.p : (ib.ne != null ? ib.ne.p : null);
        String scope   = p != null ? p.scope   : "?";
        String bridge  = p != null ? p.bridge  : null;
        String address = p != null ? p.address : null;
        String network = p != null ? p.network : null;
        // IDs of 8 or more characters are cut to 8 plus an ellipsis, so "abcdef123456" becomes
        // "abcdef12…"; shorter IDs are shown whole, and a missing ID shows as "?".
        String peer    = ib.nc != null && ib.nc.iD != null
                ? (ib.nc.iD.length() >= 8 ? ib.nc.iD.substring(0, 8) + "…" : ib.nc.iD) : "?";
        String sid     = ib.ne != null ? ib.ne.sid : null;
        DebugEntry e   = new DebugEntry(sid != null ? sid : UUID.randomUUID().toString(),
                "IN", type, peer, network, scope, bridge, address);
        // pairedSid is set only when the bundle carried a real SID, never for the UUID fallback.
        if (sid != null) e.pairedSid = sid;
        addDebugEntry(e);
    }

    private void addDebugEntry(DebugEntry e) {
        // Inserting at index 0 keeps the newest entry first; when a 201st entry arrives, the
        // oldest one at the tail is dropped.
        debugLog.add(0, e);
        if (debugLog.size() > DEBUG_MAX) debugLog.remove(debugLog.size() - 1);
        if (debugRefreshCallback != null) debugRefreshCallback.run();
    }

    private AppSession() {}

    public static AppSession get() { return INSTANCE; }

    public ConnectX cx()              { return connectX; }
    public void     setCx(ConnectX cx){ this.connectX = cx; }
    public boolean  isConnected()     { return connectX != null; }

    public String rootDir()           { return rootDir; }
    public void   setRootDir(String d){ this.rootDir = d; }

    public int    port()          { return port; }
    public void   setPort(int p) { this.port = p; }

    public Set<String> trackedNetworks() { return trackedNetworks; }
    public void trackNetwork(String netID) { if (netID != null) trackedNetworks.add(netID); }

    public boolean isChatPluginRegistered() { return chatPluginRegistered; }
    public void markChatPluginRegistered()  { this.chatPluginRegistered = true; }

    public String getNickname(String nodeID) { return nicknames.get(nodeID); }

    public void setNickname(String nodeID, String nickname) {
        // A null or blank nickname removes the entry; any other value is trimmed, so "  Bob " is
        // stored as "Bob", and the file is rewritten on every call.
        if (nickname == null || nickname.isBlank()) nicknames.remove(nodeID);
        else nicknames.put(nodeID, nickname.trim());
        saveNicknames();
    }

    public void loadNicknames() {
        java.io.File f = new java.io.File(rootDir, "cx_nicknames.properties");
        // A missing file leaves the map unchanged, and read errors are swallowed after keeping
        // whatever lines were already read.
        if (!f.exists()) return;
        // Read line-by-line, splitting at the first '=' so nicknames may contain '='
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                int i = line.indexOf('=');
                // Lines with no '=' or a leading '=' are skipped; "n1=a=b" loads key n1 with value
                // "a=b", and values are not trimmed here.
                if (i > 0) nicknames.put(line.substring(0, i), line.substring(i + 1));
            }
        } catch (Exception ignored) {}
    }

    private void saveNicknames() {
        try (java.io.PrintWriter w =
                     new java.io.PrintWriter(new java.io.File(rootDir, "cx_nicknames.properties"))) {
            // Rewrites the whole file with one key=value line per node; write failures are
            // ignored.
            nicknames.forEach((k, v) -> w.println(k + "=" + v));
        } catch (Exception ignored) {}
    }
}
