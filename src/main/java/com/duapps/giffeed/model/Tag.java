/*
 * A tag with a numeric id and a name, built directly or from JSON, where missing fields become 0
 * and "".
 */
package com.duapps.giffeed.model;

import org.json.JSONObject;

public class Tag {

    public int id;
    public String name;

    public Tag(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Tag(JSONObject object) {
        this.id = object.optInt("id");
        this.name = object.optString("name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
