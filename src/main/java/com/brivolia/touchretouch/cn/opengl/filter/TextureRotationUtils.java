package com.brivolia.touchretouch.cn.opengl.filter;

/**
 * Texture coordinates for the strip (-1,-1), (-1,1), (1,-1), (1,1), turned and flipped.
 */
public class TextureRotationUtils {
    private static final float[] NORMAL = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    private static final float[] ROTATION_90 = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    private static final float[] ROTATION_180 = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    private static final float[] ROTATION_270 = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /**
     * A new array of 8 floats. The flips are applied after the rotation: flipHorizontal maps s to
     * 1 - s and flipVertical maps t to 1 - t.
     */
    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords;
        switch (rotation) {
            case ROTATION_90:
                coords = ROTATION_90.clone();
                break;
            case ROTATION_180:
                coords = ROTATION_180.clone();
                break;
            case ROTATION_270:
                coords = ROTATION_270.clone();
                break;
            default:
                coords = NORMAL.clone();
                break;
        }
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) coords[i] = 1f - coords[i];
            if (flipVertical) coords[i + 1] = 1f - coords[i + 1];
        }
        return coords;
    }
}
