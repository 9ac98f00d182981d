/*
 * Holds an open id read from the qq key, which is empty when the key is absent.
 */
package com.valbelix.xueba.entity;

import org.json.JSONObject;

public class QqInfo {

    public String qqOpenId;

    public QqInfo() {
    }

    public QqInfo(JSONObject jsonObject) {
        qqOpenId = jsonObject.optString("qq");
    }

}
