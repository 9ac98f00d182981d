/*
 * Stand-in for com.easemob.chat.MessageEncoder of the Easemob chat SDK 2.x (not published under
 * this package). Writes a message as the JSON kept in the store's "msgbody" column, and reads it
 * back: {"from", "to", "bodies": [{"type": "txt", "msg"}], "ext": {attributes}}.
 */
package com.easemob.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MessageEncoder {

    /**
     * The message as JSON. The second argument is taken for the SDK's signature; the stand-in has
     * one form, which always includes the attributes.
     */
    public static String getJSONMsg(EMMessage message, boolean withAttributes) {
        try {
            JSONObject json = new JSONObject();
            json.put("from", message.from);
            json.put("to", message.to);
            JSONArray bodies = new JSONArray();
            if (message.body instanceof TextMessageBody) {
                JSONObject body = new JSONObject();
                body.put("type", "txt");
                body.put("msg", ((TextMessageBody) message.body).getMessage());
                bodies.put(body);
            }
            json.put("bodies", bodies);
            JSONObject ext = new JSONObject();
            Hashtable<String, Object> attributes = message.attributes();
            if (attributes != null) {
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    ext.put(entry.getKey(), entry.getValue());
                }
            }
            json.put("ext", ext);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fills sender, recipient, body and attributes of the message from getJSONMsg's form. */
    static void readJSONMsg(String text, EMMessage into) throws JSONException {
        JSONObject json = new JSONObject(text);
        into.from = json.isNull("from") ? null : json.getString("from");
        into.to = json.isNull("to") ? null : json.getString("to");
        JSONArray bodies = json.optJSONArray("bodies");
        if (bodies != null && bodies.length() > 0) {
            JSONObject body = bodies.getJSONObject(0);
            if ("txt".equals(body.optString("type"))) {
                into.body = new TextMessageBody(body.optString("msg", ""));
            }
        }
        JSONObject ext = json.optJSONObject("ext");
        if (ext != null) {
            Iterator<String> keys = ext.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                into.putAttribute(key, ext.get(key));
            }
        }
    }
}
