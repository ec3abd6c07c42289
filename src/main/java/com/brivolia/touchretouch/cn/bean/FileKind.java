/*
 * Pairs a folder path with the file items found in it, and derives a display name for that folder
 * from its path.
 */
package com.brivolia.touchretouch.cn.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileKind {

    private String kindPath;

    private List<FileItem> fileItems;

    public FileKind(String kind, List<FileItem> fileItems) {
        this.kindPath = kind;
        this.fileItems = fileItems;
    }

    /**
     * When no list is set, returns a new empty list each time, so items added to it are not stored
     * in this object.
     */
    public List<FileItem> getFileItems() {
        if(fileItems == null){
            return new ArrayList<>();
        }
        return fileItems;
    }

    @JsonIgnore
    public String getKindName() {
        if(kindPath.contains("DCIM/Camera")){
            return MyApplication.appContext.getString(R.string.camera_roll);
        }
        File file = new File(kindPath);
        return file.getName();
    }

    public String getKindPath() {
        return kindPath;
    }

    /**
     * Returns 0 instead of failing when no list has been set.
     */
    public int getSize(){
        if(fileItems == null){
            return 0;
        }
        return fileItems.size();
    }

    public void setFileItems(List<FileItem> fileItems) {
        this.fileItems = fileItems;
    }

    public void setKindPath(String kindPath) {
        this.kindPath = kindPath;
    }
}
