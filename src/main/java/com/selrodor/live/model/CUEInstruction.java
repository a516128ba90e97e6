package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * One step of the instructions; a null title or subtitle, or an image of 0, takes the bundled one.
 */
public class CUEInstruction {
    @SerializedName("title") private final String title;
    @SerializedName("subtitle") private final String subtitle;
    /**
     * A drawable resource id.
     */
    @SerializedName("image") private final int image;

    public CUEInstruction(String title, String subtitle, int image) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getImage() {
        return image;
    }
}
