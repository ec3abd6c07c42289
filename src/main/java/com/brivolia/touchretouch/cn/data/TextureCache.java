/*
 * Caches OpenGL texture ids by image file path, so each image is decoded and uploaded once until
 * clear deletes them all; the GL calls need the thread that owns the current GL context.
 */
package com.brivolia.touchretouch.cn.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.bean.Filter;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.util.HashMap;
import java.util.Map;

public class TextureCache {

    private Map<String, Integer> textureIds;

    public TextureCache() {
        textureIds = new HashMap<>();
    }

    /**
     * The cache key is the path alone, so a later call with another size or scaling mode gets the
     * first texture made for that path. Returns -1 for an empty name or a failed decode, and
     * failures are not cached.
     */
    public int loadTexture(String resName, BitmapUtils2.CropMode cropMode, int width, int height, boolean noScale) {
        if (resName == null || resName.length() == 0) return -1;
        Integer id = textureIds.get(resName);
        if (id == null) {
            Bitmap bitmap;
            if (noScale) {
                bitmap = BitmapFactory.decodeFile(resName);
            } else {
                bitmap = BitmapUtils2.decodeFile(resName, width, height, false, false);
            }
            if (bitmap == null) return -1;
            id = GlBuffers.loadTexture(bitmap);
            textureIds.put(resName, id);
        }
        return id;
    }

    public boolean isCached(Filter filter) {
        return textureIds.containsKey(filter.getImagePath());
    }

    /**
     * Deletes each texture one at a time through a reused one-element array, then starts a fresh
     * map.
     */
    public void clear() {
        int[] id = new int[1];
        for (int textureId : textureIds.values()) {
            id[0] = textureId;
            GLES20.glDeleteTextures(1, id, 0);
        }
        textureIds = new HashMap<>();
    }
}
