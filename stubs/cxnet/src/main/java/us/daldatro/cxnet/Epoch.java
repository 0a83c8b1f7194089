// Stand-in for EPOCH, the server of the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import us.daldatro.cxnet.api.CXPlugin;
import us.daldatro.cxnet.api.DataLevel;
import us.daldatro.cxnet.network.InputBundle;
import us.daldatro.cxnet.network.events.EventType;

/**
 * EPOCH: a ConnectX node that holds CXNET and CXChat as their NMI and takes networks in with
 * the integration keys (CXIK) listed in cxik.txt, each good once.
 */
public class Epoch {

    public static ConnectX start(String rootDir, int port, String key) throws Exception {
        Path root = Path.of(rootDir);
        Files.createDirectories(root);
        Path idFile = root.resolve("cxid.txt"), keyFile = root.resolve("cxik.txt");
        if (!Files.exists(idFile)) Files.writeString(idFile, UUID.randomUUID().toString());
        if (!Files.exists(keyFile)) {
            String cxik = UUID.randomUUID().toString();
            Files.writeString(keyFile, cxik + "\n");
            System.out.println("EPOCH issued the integration key (CXIK): " + cxik);
        }
        // Nodes of this JVM, and EPOCH's own node, find EPOCH here.
        System.setProperty("cxnet.epoch", "localhost:" + port);
        ConnectX cx = new ConnectX(rootDir, port, Files.readString(idFile).trim(), key);
        for (String id : new String[] { "CXNET", "CXChat" }) if (cx.getNetwork(id) == null) cx.createNetwork(id);
        cx.addPlugin(new CXPlugin(EventType.NETEPOCH.name()) {
            { dataLevel = DataLevel.INPUT_BUNDLE; }

            @Override public boolean handleEvent(Object data) {
                InputBundle ib = (InputBundle) data;
                Gson gson = new Gson();
                JsonObject request = gson.fromJson(new String(ib.ne.d, UTF_8), JsonObject.class);
                ConnectX.SeedResponseData seed = ConnectX.read(request.get("seed").getAsString());
                String netID = seed.dynamicSeed.networks.get(0).configuration.netID;
                boolean accepted = useKey(keyFile, request.get("cxik").getAsString());
                if (accepted) cx.joinNetworkFromPeers(netID);
                JsonObject response = new JsonObject();
                response.addProperty("netID", netID);
                response.addProperty("accepted", accepted);
                response.addProperty("reason", accepted ? "" : "Unknown or used CXIK.");
                cx.buildEvent(EventType.NETEPOCH_RESPONSE, response.toString().getBytes(UTF_8))
                    .withSid(ib.ne.sid).toPeer(ib.nc.iD).queue();
                return true;
            }
        });
        return cx;
    }

    /** Removes the key from cxik.txt; false when it was not listed. */
    private static synchronized boolean useKey(Path keyFile, String cxik) {
        try {
            List<String> keys = new ArrayList<>(Files.readAllLines(keyFile));
            keys.replaceAll(String::trim);
            if (cxik.isBlank() || !keys.remove(cxik)) return false;
            Files.write(keyFile, keys);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Arguments: root directory, port, decryption key. */
    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]), args[2]);
        System.out.println("EPOCH listening on localhost:" + args[1]);
        Thread.currentThread().join();
    }
}
