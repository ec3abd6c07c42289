package com.brivolia.touchretouch.cn.bean;

import java.io.File;

/**
 * One image row from MediaStore: its path, display name and date added (seconds, as text).
 */
public class FileItem {

    private String filePath;
    private String name;
    private String date;

    public FileItem(String filePath, String name, String date) {
        this.filePath = filePath;
        this.name = name;
        this.date = date;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getParentPath() {
        return new File(filePath).getParent();
    }
}
