/*
 * Holds app-wide configuration read from bundled JSON assets: a Config object, the filter groups
 * with each filter's download state, and the HSL color icons. Each list is parsed once on first
 * access and cached in a field. The Config is first filled from the bundled copy and may later be
 * replaced by a network response written on an OkHttp background thread, which is why that field
 * is volatile. A single instance is shared through getInstance.
 */
package com.brivolia.touchretouch.cn.data;

import android.util.Log;

import com.brivolia.touchretouch.cn.bean.Config;
import com.brivolia.touchretouch.cn.bean.Filter;
import com.brivolia.touchretouch.cn.bean.FilterGroup;
import com.brivolia.touchretouch.cn.bean.HSLColorIcon;
import com.brivolia.touchretouch.cn.util.AssetUtil;
import com.brivolia.touchretouch.download.DownloadState;
import com.prilaren.net.HttpClientProvider;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtil;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ConfigManager {

    private List<FilterGroup> filterGroups;
    private List<HSLColorIcon> hslColorIcons;

    private volatile Config config;

    private ConfigManager() {
    }

    /**
     * Fills config from the bundled asset synchronously before starting the request, so getConfig
     * already has a value while the request is pending or after it fails.
     */
    private void fetchOnlineConfig(){
        String url = Config.getConfigUrl();
        String jsonText = AssetUtil.instance.readAssetText("config-zn.json");
        config = JSON.parseObject(jsonText, Config.class);
        OkHttpClient client = HttpClientProvider.getClient();
        Request request =
                new Request.Builder()
                        .url(url)
                        .build();
        // The request is asynchronous. onResponse replaces config only when the response is
        // successful. onFailure only logs, so the bundled copy stays in place.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    String content = response.body().string();
                    config = JSON.parseObject(content, Config.class);
                    Log.d("ConfigManager", "onResponse: 线上配置获取成功 " + config);
                }
                response.close();
            }
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("ConfigManager", "onFailure: 线上配置获取失败");
            }
        });
    }

    /**
     * Copies the download state onto every cached filter with a matching id, in all groups, so the
     * list from getFilterGroups reflects a change made on a different Filter instance; it also
     * triggers the lazy load if that has not run yet.
     */
    public void updateFilterState(Filter filter) {
        for (FilterGroup filterGroup : getFilterGroups()) {
            for (Filter f : filterGroup.filters) {
                if (f.id == filter.id) {
                    f.downloadState = filter.downloadState;
                }
            }
        }
    }

    /**
     * 如果获取失败，会返回空值
     */
    public Config getConfig() {
        // Only the bundled asset is read here; no network request is made on this path.
        if (config == null) {
            String jsonText = AssetUtil.instance.readAssetText("config-zn.json");
            config = JSON.parseObject(jsonText, Config.class);
        }
        return config;
    }

    public List<FilterGroup> getFilterGroups() {
        if (filterGroups == null) {
            try {
                String jsonText =
                        FileUtil.readStream(AssetUtil.instance.openAsset("filters.json"));
                // If reading or parsing throws IOException, the field stays null, so this call
                // returns null and the next call tries again.
                filterGroups = JsonUtil.readValue(jsonText,
                        new TypeReference<List<FilterGroup>>() {
                        });
                // none Filter
                filterGroups.get(0).filters.add(0, Filter.getNoneFilter());
                for (FilterGroup filterGroup : filterGroups) {
                    for (Filter filter : filterGroup.filters) {
                        File filterFile = new File(filter.getImagePath());
                        // A filter counts as downloaded when its image file is already on disk;
                        // filters matching neither branch keep the downloadState the JSON gave
                        // them.
                        if (filterFile.exists()) {
                            filter.downloadState = DownloadState.SUCCESS;
                        } else if (filter.id == 1010) {
                            if (AssetUtil.instance.copyAsset(filter.getImageAsset(), filterFile.getAbsolutePath())) {
                                filter.downloadState = DownloadState.SUCCESS;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filterGroups;
    }

    public List<HSLColorIcon> getHslColorIcons() {
        // Parsed once from color_hsl.json; after an IOException the field stays null so a later
        // call retries.
        if (hslColorIcons == null) {
            try {
                String jsonText =
                        FileUtil.readStream(AssetUtil.instance.openAsset("color_hsl.json"));
                List<HSLColorIcon> icons = JsonUtil.readValue(jsonText,
                        new TypeReference<List<HSLColorIcon>>() {
                        });
                hslColorIcons = icons;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return hslColorIcons;
    }

    /**
     * The config fetch sets the bundled Config at once, then the filter list and its download
     * states are built.
     */
    public void init() {
        fetchOnlineConfig();
        getFilterGroups();
    }

    private static ConfigManager instance;

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }
}
