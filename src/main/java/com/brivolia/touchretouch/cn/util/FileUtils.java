/*
 * Static helpers for files on external storage: recursive folder clearing and deletion, creating
 * the app folder and its subfolders, a millisecond timestamp string, reading one /proc/meminfo
 * entry in MB, and writing a Bitmap with a codec chosen from its extension. clearDirectory and
 * deleteFolder call each other to walk nested folders. getSubDir builds on getAppStorageDir, whose
 * folder name comes from getDefaultFolderName through getAppFolderName.
 */
package com.brivolia.touchretouch.cn.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FileUtils {
    /**
     * Empties the folder and, when deleteTop is set, removes the folder itself, so the result then
     * also needs that final delete to succeed; any exception gives false.
     */
    public static boolean deleteFolder(String folderPath, boolean deleteTop) {
        try {
            boolean clearDirectory = clearDirectory(folderPath);
            if (deleteTop) {
                boolean deleted = new File(folderPath).delete();
                clearDirectory = clearDirectory && deleted;
            }
            return clearDirectory;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes every file and, recursively, every subfolder inside folderPath, keeping the folder
     * itself. Returns false for a missing path or a non-directory, and otherwise true only when at
     * least one subfolder was met, so an empty folder or one holding only files yields false.
     */
    public static boolean clearDirectory(String folderPath) {
        boolean flag = false;
        File fd = new File(folderPath);
        if (!fd.exists()) {
            return false;
        }
        if (!fd.isDirectory()) {
            return false;
        }
        String[] files = fd.list();
        for (int i = 0; i < files.length; i++) {
            File temp;
            // Avoids a doubled separator when the caller's path already ends with one.
            if (folderPath.endsWith(File.separator)) {
                temp = new File(folderPath + files[i]);
            } else {
                temp = new File(folderPath + File.separator + files[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                // The subfolder is emptied here and again inside deleteFolder, which then removes
                // the now-empty subfolder.
                clearDirectory(folderPath + "/" + files[i]);
                deleteFolder(folderPath + "/" + files[i], true);
                flag = true;
            }
        }
        return flag;
    }

    public static String getAppStorageDir() {
        // The external storage root plus the app folder name, always ending in a slash; mkdir
        // creates only this last level.
        String path = Environment.getExternalStorageDirectory().getPath()
                + "/" + getAppFolderName() + "/";

        File imageFile = new File(path);
        if (!imageFile.exists()) {
            imageFile.mkdir();
        }

        return path;
    }

    public static String getSubDir(String subDir) {
        String dir = getAppStorageDir() + subDir + "/";
        File imageFile = new File(dir);
        if (!imageFile.exists()) {
            // mkdirs also creates missing parents, so subDir may hold nested names such as a/b.
            imageFile.mkdirs();
        }

        return dir;
    }

    public static String getTimestamp() {
        // Seventeen digits from year down to milliseconds in the default time zone; Locale.US
        // keeps the digits ASCII whatever the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        Calendar c = Calendar.getInstance();
        return formatter.format(c.getTime());
    }

    public static String getAppFolderName() {
        return getDefaultFolderName();
    }

    // Value of the given /proc/meminfo entry in MB, or -1 on failure.
    public static long getMemInfoMb(Context context, String infoName) {
        File infoFile = new File("/proc/meminfo");

        try {
            FileReader fileReader = new FileReader(infoFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 4096);
            String readLine;
            // Reads until a line contains infoName anywhere, so the first such line wins; reaching
            // the end leaves readLine null.
            do {
                readLine = bufferedReader.readLine();
            } while (readLine != null && !readLine.contains(infoName));
            bufferedReader.close();

            if (readLine == null) {
                return -1;
            }
            // The second whitespace-separated token is the kB figure: "MemTotal:  3875124 kB"
            // splits to [MemTotal:, 3875124, kB], and 3875124 / 1024 gives 3784.
            return Long.valueOf(readLine.split("\\s+")[1]) / 1024;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Error e) {
        }

        return -1;
    }

    public static boolean saveBitmap(Bitmap bitmap, String outputPath) {
        // A null or recycled bitmap cannot be compressed, so it is rejected before any file is
        // touched.
        if (bitmap == null || bitmap.isRecycled()) return false;

        File file = new File(outputPath);
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            Bitmap.CompressFormat format;
            String extension = com.prilaren.utils.FileUtil.getExtension(outputPath);
            // The extension picks the codec: webp maps to WEBP, jpg or jpeg to JPEG, and anything
            // else to PNG, with the caller's bitmap marked as having alpha.
            switch (extension) {
                case "webp":
                    format = Bitmap.CompressFormat.WEBP;
                    break;
                case "jpg":
                case "jpeg":
                    format = Bitmap.CompressFormat.JPEG;
                    break;
                default:
                    format = Bitmap.CompressFormat.PNG;
                    bitmap.setHasAlpha(true);
                    break;
            }
            bitmap.compress(format, 100, out);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getDefaultFolderName() {
        return "retouch";
    }
}
