/*
 * A saved editing project: its id, image sizes, file names and whether it was saved. All of its
 * files live in one folder under PathManager's project path, named by id, together with info.json.
 * Building from a source file picks a size cap from device memory, fits the image within it and
 * copies the source into both the source and result files. Saving writes info.json, lets
 * DataManager limit the saved projects, then writes the bitmap. Deleting removes the folder first
 * and then tells DataManager.
 */
package com.brivolia.touchretouch.cn.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.data.PathManager;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.MemoryUtils;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtil;

import java.io.Serializable;
import java.util.UUID;

public class Project implements Serializable {
    private static final String TAG = "Project";
    /**
     * Taken from the low 64 bits of a random UUID, so it can be negative, and it appears as-is in
     * folder names.
     */
    public long id;
    //最后编辑时间
    public long editTime;
    //工程名称
    public String name;
    //工程图片宽度
    public int width;
    /**
     * The temporary size, kept apart from width and height and changed through
     * updateTmpWidthHeight.
     */
    public int tempWidth;
    //工程图片高度
    public int height;
    public int tempHeight;
    public String endName = ".png";
    //编辑后图片
    public String image;
    public String source;
    //是否保存过
    public boolean saved;
    /**
     * Static and mutable: each Project(String) overwrites it for every Project.
     */
    public static int MAX_SIZE = 1920;

    @JsonIgnore
    public void deleteProject() {
        FileUtil.deleteFile(getRootPath(id));
        DataManager.getInstance().deleteProject(this);
    }

    @JsonIgnore
    public String getImagePath() {
        return PathManager.getInstance().getProjectPath() + id + "/" + image;
    }

    @JsonIgnore
    public String getSourceImagePath() {
        return PathManager.getInstance().getProjectPath() + id + "/" + source;
    }

    @JsonIgnore
    public String getWatermarkImagePath() {
        // Same folder and name as the result image, prefixed with "watermark-".
        return PathManager.getInstance().getProjectPath() + id + "/watermark-" + image;
    }

    @JsonIgnore
    public String getInfoPath() {
        return getInfoPath(id);
    }

    @JsonIgnore
    public static String getInfoPath(long projectId) {
        // For example, id 42 gives "<projectPath>42/info.json".
        return getRootPath(projectId) +"info.json";
    }

    @JsonIgnore
    public String getRootPath() {
        return getRootPath(id);
    }

    @JsonIgnore
    public static String getRootPath(long projectId) {
        return PathManager.getInstance().getProjectPath() + projectId + "/";
    }

    @JsonIgnore
    public void saveProject(Bitmap bitmap) {
        if (bitmap == null){
            return;
        }
        saveProjectInfo();
        DataManager.getInstance().limitSavedProjects(this);
        BitmapUtils2.saveBitmap(bitmap, getImagePath());
        editTime = System.currentTimeMillis();
    }

    @JsonIgnore
    public void saveProjectInfo() {
        editTime = System.currentTimeMillis();
        try {
            String infoJson = JsonUtil.writeValueAsString(this);
            if(infoJson != null){
                FileUtil.writeFile(infoJson,getInfoPath());
                DataManager.getInstance().saveProjectIds();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the new temporary size equals the old one, and stores the new size either
     * way. For example, 800×600 followed by (800,600) gives true.
     */
    public boolean updateTmpWidthHeight(int tmpWidth,int tmpHeight){
        boolean same = this.tempHeight == tmpHeight && this.tempWidth == tmpWidth;
        this.tempHeight = tmpHeight;
        this.tempWidth = tmpWidth;
        return same;
    }

    /**
     * Sets both the real and the temporary size, then persists info.json.
     */
    public void updateWidthHeight(int width,int height){
        this.width = width;
        this.height = height;
        updateTmpWidthHeight(width, height);
        saveProjectInfo();
    }

    public Project() {
    }

    /**
     * Creates an id and sizes only. No files are copied, the image name is "result.png" and source
     * stays null.
     */
    public Project(int width, int height) {
        this.id = UUID.randomUUID().getLeastSignificantBits();
        this.width = width;
        this.height = height;
        this.tempHeight = height;
        this.tempWidth = width;
        image = "result.png";
    }

    public Project(String sourceFile) {
        // pick the maximum image size from the device's total memory
        float totalGb =  MemoryUtils.getTotalMemory() / (1024 * 1024 * 1024f);
        if(totalGb > 6){
            MAX_SIZE = 2560;
        }else if(totalGb > 4){
            MAX_SIZE = 2048;
        }else if(totalGb > 2){
            MAX_SIZE = 1920;
        }else if(totalGb > 1){
            MAX_SIZE = 1080;
        }else {
            MAX_SIZE = 720;
        }
        Log.e(TAG, "Project: "+totalGb+ " " +MAX_SIZE);
        // The returned Options' outWidth and outHeight supply the source image's size.
        BitmapFactory.Options options = BitmapUtils2.readBounds(sourceFile);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        this.id = UUID.randomUUID().getLeastSignificantBits();
        // Fits the image into a MAX_SIZE square; the fitted rectangle's size, truncated to int,
        // becomes the project size.
        FrameUtils.FloatRect rect = FrameUtils.fitCenterFrame(MAX_SIZE, MAX_SIZE, imageWidth, imageHeight);
        this.width = (int) rect.width;
        this.height = (int) rect.height;
        this.tempWidth = this.width;
        this.tempHeight = this.height;

        Log.e(TAG, "Project: "+imageWidth+" "+imageHeight);
        Log.e(TAG, "Project: "+width+" "+height);

        // Keeps the source's extension for both files; if getExtension returns "jpg", the names
        // become "result.jpg" and "source.jpg".
        endName = "." + FileUtil.getExtension(sourceFile);
        image = "result" + endName;
        source = "source" + endName;

        // Both target paths contain the id, which is why the id is assigned before this point.
        FileUtil.copyFile(sourceFile, getSourceImagePath());
        FileUtil.copyFile(sourceFile, getImagePath());
        editTime = System.currentTimeMillis();
    }
}
