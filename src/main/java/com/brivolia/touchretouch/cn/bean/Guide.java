/*
 * Describes one tutorial entry with its file name, title and description. The full list is read
 * once from the asset tutorial.json with fastjson and kept in a static field for every later call.
 * A tutorial file can be addressed as an asset under "tutorials/", as a file in the app's external
 * files directory, or as a remote URL from UrlManager.
 */
package com.brivolia.touchretouch.cn.bean;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonIgnore;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.util.AssetUtil;
import com.prilaren.url.UrlManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Guide implements Serializable {
    private String fileName;
    private String title;
    private String describe;
    /**
     * Tool identifiers used together with the tutorials.
     */
    public static final int BRUSH = 0;
    public static final int LASSO = 1;
    public static final int RESTORE = 2;
    public static final int STAMP = 3;
    public static final int CLEANSER = 3;
    public static final int MASK = 4;

    /**
     * Shared cache filled on the first call to getGuideFromJson.
     */
    private static List<Guide> guides;

    private static final String JSON_NAME = "tutorial.json";

    /**
     * Parses the asset only while the cache is null; later calls return the same list object. The
     * context argument is not read. The empty list assigned first is replaced by the parse result.
     */
    public static List<Guide> getGuideFromJson(Context context){
        if(guides == null){
            guides = new ArrayList<>();
            String json = AssetUtil.instance.readAssetText(JSON_NAME);
            guides = JSON.parseArray(json,Guide.class);
        }
        return guides;
    }

    public String getDescribe() {
        return describe;
    }

    @JsonIgnore
    public String getFileAsset(){
        return "tutorials/" + fileName;
    }

    public String getFileName() {
        return fileName;
    }

    @JsonIgnore
    public String getFilePath(){
        // Builds the path inside the app-specific external files directory, under a "tutorials"
        // folder.
        return MyApplication.appContext.getExternalFilesDir("").toString()+"/tutorials/"+ fileName;
    }

    @JsonIgnore
    public String getFileUrl(){
        return UrlManager.getInstance().getUrl(true, "tutorials/" + fileName);
    }

    public String getTitle() {
        return title;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
