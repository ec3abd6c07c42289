/*
 * Describes one photo filter: its LUT image name, thumbnail, blend type, crop mode, lock state,
 * strength, grain, favorite flag and download state. Equality and hashing use only id, so two
 * filters with the same id match in sets and maps even if other fields differ. The LUT image can
 * be reached three ways, all under "filter/": as a bundled asset, as a local file under
 * PathManager's images path, or as a remote URL from UrlManager.
 */
package com.brivolia.touchretouch.cn.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.brivolia.touchretouch.cn.vip.VipManager;
import com.brivolia.touchretouch.cn.data.PathManager;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.download.DownloadState;
import com.prilaren.url.UrlManager;

import java.util.Objects;

public class Filter {
    public int id;

    public String thumbnail;
    public String lutImage;
    public String tag;
    public Type type = Type.LUT;
    public BitmapUtils2.CropMode scaleType = BitmapUtils2.CropMode.CENTER_CROP;
    /**
     * Any non-zero value means the filter is locked unless the user has VIP access (see
     * getShowState).
     */
    public int state;
    public boolean isFavorite;
    /**
     * Strength of the filter, 1.0 meaning full strength; tmpLutPercent starts at the same value
     * and is copied separately.
     */
    public float lutPercent = 1.0f;
    public float tmpLutPercent = 1.0f;
    public float lutGrain = 0.0f;
    /**
     * Starts as FAIL until some download logic changes it.
     */
    public DownloadState downloadState = DownloadState.FAIL;

    public Filter() {
    }

    /**
     * A placeholder "no filter" entry, marked by id -1; every other field keeps its default.
     */
    public static Filter getNoneFilter(){
        Filter filter = new Filter();
        filter.id = -1;
        return filter;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        // Requires the exact Filter class, so an instance of a subclass is never equal to a
        // Filter.
        if (obj == null || Filter.class != obj.getClass()) return false;
        Filter filter = (Filter) obj;
        return id == filter.id ;
    }

    @JsonIgnore
    public String getImageAsset() {
        return "filter/" + lutImage;
    }

    @JsonIgnore
    public String getImagePath() {
        return PathManager.getInstance().getImagesPath() + "filter/"+lutImage;
    }

    @JsonIgnore
    public String getImageUrl() {
        return UrlManager.getInstance().getUrl(true, "filter/" + lutImage);
    }

    @JsonIgnore
    public int getShowState() {
        // 1: locked, needs VIP access
        if(state != 0 && !VipManager.hasAccess()){
            return 1;
        }
        return 0;
    }

    @JsonIgnore
    public String getThumbnailPath() {
        return "file:///android_asset/filter/thumbnail/" + thumbnail;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "Filter{" +
                "id=" + id +
                ", thumbnail='" + thumbnail + '\'' +
                ", lutImage='" + lutImage + '\'' +
                ", tag='" + tag + '\'' +
                ", type=" + type +
                ", scaleType=" + scaleType +
                ", state=" + state +
                ", isFavorite=" + isFavorite +
                ", lutPercent=" + lutPercent +
                ", lutGrain=" + lutGrain +
                ", downloadState=" + downloadState +
                '}';
    }

    /**
     * Copies every field through the full constructor; the strings and enums are shared
     * references.
     */
    public Filter(Filter filter) {
        this(filter.id, filter.thumbnail, filter.lutImage, filter.tag, filter.type, filter.scaleType, filter.state, filter.lutPercent, filter.tmpLutPercent, filter.lutGrain, filter.downloadState, filter.isFavorite);
    }

    public enum Type {
        LUT, OVERLAY, NORMAL, SOFTLIGHT, MULTIPLY, HARDLIGHT, COLORDODGE, SCREEN, LIGHTEN, DIVIDE
    }

    public Filter(int id, String thumbnail, String lutImage, String tag, Type type, BitmapUtils2.CropMode scaleType, int state, float lutPercent, float tmpLutPercent, float lutGrain, DownloadState downloadState, boolean isFavorite) {
        this.id = id;
        this.thumbnail = thumbnail;
        this.lutImage = lutImage;
        this.tag = tag;
        this.type = type;
        this.scaleType = scaleType;
        this.state = state;
        this.lutPercent = lutPercent;
        this.tmpLutPercent = tmpLutPercent;
        this.lutGrain = lutGrain;
        this.downloadState = downloadState;
        this.isFavorite = isFavorite;
    }

}
