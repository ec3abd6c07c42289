package com.brivolia.touchretouch.cn.manager;

import com.brivolia.touchretouch.cn.util.FileUtils;

/**
 * Owns the editor's scratch files: every edit step writes its pictures under the ".temp" folder,
 * and clear() deletes them when the editor is left.
 */
public class EditManager {
    private static final EditManager instance = new EditManager();

    public static EditManager getInstance() {
        return instance;
    }

    public void clear() {
        FileUtils.clearDirectory(FileUtils.getSubDir(".temp"));
    }
}
