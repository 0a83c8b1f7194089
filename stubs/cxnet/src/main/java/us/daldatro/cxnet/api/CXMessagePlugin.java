// Stand-in for the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet.api;

import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import us.daldatro.cxnet.network.InputBundle;
import us.daldatro.cxnet.network.events.CXMessage;
import us.daldatro.cxnet.network.events.EventType;

/** Hands each MESSAGE event whose payload is a CXMessage to onMessage with its sender's CXID. */
public abstract class CXMessagePlugin extends CXPlugin {

    public CXMessagePlugin() {
        super(EventType.MESSAGE.name());
        dataLevel = DataLevel.INPUT_BUNDLE;
    }

    public abstract void onMessage(String senderID, CXMessage message);

    @Override
    public boolean handleEvent(Object data) {
        InputBundle ib = (InputBundle) data;
        CXMessage message;
        try {
            message = new Gson().fromJson(new String(ib.ne.d, StandardCharsets.UTF_8), CXMessage.class);
        } catch (JsonParseException e) {
            return false;
        }
        if (message == null || message.text == null) return false;
        onMessage(ib.nc.iD, message);
        return true;
    }
}
