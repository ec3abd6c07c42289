/*
 * Copies bundled assets, single files or whole folders, to the file system and reads asset text,
 * through one shared instance holding the application context's AssetManager. copyAssetTree
 * recurses through folders, making each target directory before its children and streaming each
 * file in 1 KB chunks; readAssetText opens an asset and passes the stream to readText, which reads
 * and closes it. The application context must be set before this class loads, since the static
 * field and the constructor both use it.
 */
package com.brivolia.touchretouch.cn.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.brivolia.touchretouch.cn.MyApplication;
import com.prilaren.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtil {

    private static final Context appContext = MyApplication.appContext;

    public static final AssetUtil instance = new AssetUtil();

    private AssetManager assets;

    private AssetUtil() {
        assets = appContext.getAssets();
    }

    public boolean copyAsset(String oldPath, String newPath) {
        return copyAssetTree(oldPath, newPath, false);
    }

    public boolean copyAssetTree(String oldPath, String newPath, boolean override) {
        try {
            String[] fileNames = assets.list(oldPath);
            // A non-empty listing is treated as a folder, so "fonts" holding "a.ttf" is copied to
            // newPath/a.ttf; an empty listing is treated as a single file.
            if (fileNames.length > 0) {
                File file = new File(newPath);
                file.mkdirs();
                boolean success = false;
                for (String fileName : fileNames) {
                    success = copyAssetTree(oldPath + "/" + fileName, newPath + "/" + fileName, override);
                }
                return success;
            } else {
                File newFile = new File(newPath);

                // An existing target counts as success and is left alone, unless override is set,
                // in which case it is deleted and rewritten.
                if (newFile.exists()) {
                    if (override) {
                        newFile.delete();
                    } else {
                        return true;
                    }
                }

                InputStream is = appContext.getAssets().open(oldPath);
                try {
                    FileOutputStream fos = new FileOutputStream(FileUtil.createFile(newPath));
                    try {
                        byte[] buffer = new byte[1024];
                        int byteCount;
                        while ((byteCount = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, byteCount);
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null rather than throwing, and the caller must close the returned stream.
     */
    public InputStream openAsset(String path) {
        try {
            return assets.open(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends a newline after every line, so "a\nb" comes back as "a\nb\n", then closes the reader
     * chain and the input; a null input gives null.
     */
    public String readText(InputStream input) {
        if (input == null) return null;

        InputStreamReader isr = null;
        BufferedReader br = null;
        StringBuilder builder = null;
        try {
            isr = new InputStreamReader(input);
            br = new BufferedReader(isr);
            builder = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
                if (isr != null) isr.close();
                if (input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    /**
     * Returns null when the asset can't be opened.
     */
    public String readAssetText(String path) {
        AssetManager am = MyApplication.appContext.getAssets();
        String ret = null;
        try {
            InputStream is = am.open(path);
            ret = readText(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
