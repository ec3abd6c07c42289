/*
 * Works out and creates the app's folders on external storage: a retouch root with a hidden .temp
 * folder and .works subfolders for config, projects, images, music and videos, plus DCIM/retouch.
 * createDirectories fills every path field at once and is run lazily by any getter that finds its
 * field empty; the getters other than getRetouchPath also recreate their folder if it has gone
 * missing since. When external storage is not mounted, only a toast is shown and the fields stay
 * null. One instance is shared through getInstance.
 */
package com.brivolia.touchretouch.cn.data;

import android.os.Environment;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.prilaren.utils.FileUtil;

import java.io.File;

public class PathManager {

    /**
     * Computed when the class loads, so MyApplication.appContext must already be set before
     * PathManager is first used.
     */
    private static final String faceDetectPath = MyApplication.appContext.getFilesDir().getPath() + File.separator + "face_detect";
    private String sdcardPath;
    private String retouchPath;
    private String tempPath;
    private String dcimPath;
    private String configPath;
    private String projectPath;
    private String imagesPath; // 图片文件夹
    private String musicsPath; // 音乐文件夹
    private String videosPath; // 视频文件夹

    private static PathManager instance;
    private PathManager() {
    }

    public static PathManager getInstance() {
        if (instance == null) {
            synchronized (PathManager.class) {
                if (instance == null) {
                    instance = new PathManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing until createDirectories has set the temp path.
     */
    public void clearTemp() {
        if (tempPath == null || tempPath.equals("")) {
            return;
        }
        FileUtil.deleteFile(tempPath);
    }

    public String getRetouchPath() {
        // Unlike the other getters, this one does not recreate the folder if it was removed after
        // the path was set.
        if (retouchPath == null || retouchPath.equals("")) {
            createDirectories();
        }
        return retouchPath;
    }

    public String getDcimPath() {
        if (dcimPath == null || dcimPath.equals("")) {
            createDirectories();
        }
        // If storage was not mounted the field is still null; new File(null) throws
        // NullPointerException, which this catch absorbs, so null is returned.
        try {
            File file = new File(dcimPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dcimPath;
    }


    public String getImagesPath() {
        if (imagesPath == null || imagesPath.equals("")) {
            createDirectories();
        }
        try {
            File file = new File(imagesPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagesPath;
    }

    public String getConfigPath() {
        if (configPath == null || configPath.equals("")) {
            createDirectories();
        }
        try {
            File file = new File(configPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configPath;
    }

    public String getProjectPath(){
        if (projectPath == null || projectPath.equals("")) {
            createDirectories();
        }
        try {
            File file = new File(projectPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return projectPath;
    }

    public void createDirectories() {
        // Paths are set only while external storage is mounted; each mkdirs sits in its own try so
        // one failure does not stop the remaining folders.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            sdcardPath = sdcardDir.getAbsolutePath() + "/";
            File retouchDir = new File(sdcardPath + "retouch/");
            try {
                if (!retouchDir.exists()) {
                    retouchDir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // retouchPath already ends with a slash, so the subfolder strings below contain a
            // double slash, for example .../retouch//.temp/; java.io.File collapses it when
            // building each File.
            retouchPath = retouchDir.getAbsolutePath() + "/";
            tempPath = retouchPath + "/.temp/";
            File tempDir = new File(tempPath);
            try {
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            configPath = retouchPath + "/.works/config/";
            File configDir = new File(configPath);
            try {
                if (!configDir.exists()) {
                    configDir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            projectPath = retouchPath + "/.works/project/";
            File projectDir = new File(projectPath);
            try {
                if (!projectDir.exists()) {
                    projectDir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            imagesPath = retouchPath + "/.works/images/";
            File imagesDir = new File(imagesPath);
            try {
                if (!imagesDir.exists()) {
                    imagesDir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            musicsPath = retouchPath + "/.works/musics/";
            File musicsDir = new File(musicsPath);
            try {
                if (!musicsDir.exists()) {
                    musicsDir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            videosPath = retouchPath + "/.works/videos/";
            File videosDir = new File(videosPath);
            try {
                if (!videosDir.exists()) {
                    videosDir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Built from the storage root rather than retouchPath, giving <root>/DCIM/retouch/.
            dcimPath = sdcardDir.toString() + "/DCIM/retouch/";
            File dcimDir = new File(dcimPath);
            try {
                if (!dcimDir.exists()) {
                    dcimDir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else
            ToastUtils.showToastText(MyApplication.appContext.getResources().getString(R.string.sdcard_not_exist));
    }
}
