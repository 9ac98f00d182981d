/*
 * Builds an app entry from a JSON object by copying each key into a public field, with no checks
 * on the values. A missing string key becomes an empty string, a missing type becomes 1 and a
 * missing point becomes 0.
 */
package com.valbelix.xueba.entity;

import org.json.JSONObject;

public class AppEntry {

    public String icon;
    public String name;
    public String description;
    public String longDescription;
    public String pic;
    public String router;
    public String identifier;
    public int type;
    public int point;

    public AppEntry(JSONObject obj) {
        super();
        icon = obj.optString("icon");
        name = obj.optString("name");
        description = obj.optString("description");
        longDescription = obj.optString("long_description");
        pic = obj.optString("pic");
        router = obj.optString("router");
        identifier = obj.optString("identifier");
        type = obj.optInt("type", 1);
        point = obj.optInt("point");
    }
}
