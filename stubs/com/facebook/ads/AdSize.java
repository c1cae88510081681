package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's banner sizes.
 */
public enum AdSize {
    /**
     * The SDK also has banner sizes.
     */
    RECTANGLE_HEIGHT_250(300, 250);

    private final int width;
    private final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
