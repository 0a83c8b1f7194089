// Stand-in for the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A network as its seed describes it. */
public class CXNetwork {
    public Configuration configuration = new Configuration();
    public NetworkDictionary networkDictionary = new NetworkDictionary();
    public NetworkPermissions networkPermissions = new NetworkPermissions();
    public boolean zT;

    public static class Configuration {
        public String netID, nmiPub, pendingCXIK, currentSeedID;
        public Boolean whitelistMode = false, publicSeed = false;
        public int defaultTTL = 16, syncIntervalSeconds = 600;
        public List<String> backendSet = new ArrayList<>();
    }

    public static class NetworkDictionary {
        public long networkCreate;
        public String nmi;
    }

    public static class NetworkPermissions {
        /** Node CXID -> permission name -> entry. */
        public Map<String, Map<String, Permission>> permissionSet = new LinkedHashMap<>();
    }

    public static class Permission {
        private final int weight;
        private final boolean allow;

        public Permission(int weight, boolean allow) {
            this.weight = weight;
            this.allow = allow;
        }

        public int getWeight()    { return weight; }
        public boolean getAllow() { return allow; }
    }
}
