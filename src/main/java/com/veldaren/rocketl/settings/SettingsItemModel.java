package com.veldaren.rocketl.settings;

/**
 * One settings row: its text, its icon resource and an optional value (the search engine URL for
 * the search engine rows).
 */
public class SettingsItemModel {

    private String text;
    private int drawable;
    private String dataString;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }
}
