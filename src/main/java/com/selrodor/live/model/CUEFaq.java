/*
 * Gson model of one FAQ entry, a title and a body, which code can also build through the
 * constructor; both fields stay fixed after creation.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

public class CUEFaq {
    @SerializedName("title") private final String title;
    @SerializedName("body") private final String body;

    public CUEFaq(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
