package com.cunoraz.tagview;

/** Stand-in for the TagView library's Tag: the text and look of one tag (the project's tag view draws it). */
public class Tag {

    public String text;
    public float tagTextSize = 14f;
    public int tagTextColor = 0xffffffff;
    public int layoutColor = 0xffaaaaaa;
    public int layoutColorPress = 0xff555555;
    public float radius;

    public Tag(String text) {
        this.text = text;
    }
}
