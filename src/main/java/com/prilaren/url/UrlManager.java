package com.prilaren.url;

/**
 * Builds the address of a file from its path relative to the file root. The file server's base
 * address is the setting "prilaren.file.server" (a system property), read on each call.
 */
public class UrlManager {

    private static final String DEFAULT_SERVER = "http://localhost:8765/";
    private static final String ASSET_ROOT = "file:///android_asset/";

    private static final UrlManager instance = new UrlManager();

    public static UrlManager getInstance() {
        return instance;
    }

    /**
     * @param remote true for the copy on the file server, false for the copy bundled in the assets
     */
    public String getUrl(boolean remote, String relPath) {
        if (!remote) {
            return ASSET_ROOT + relPath;
        }
        String server = System.getProperty("prilaren.file.server", DEFAULT_SERVER);
        return server.endsWith("/") ? server + relPath : server + "/" + relPath;
    }
}
