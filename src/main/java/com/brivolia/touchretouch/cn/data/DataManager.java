/*
 * Keeps the user's projects in memory in two newest-first lists, all projects and the saved
 * subset, each paired with a list of ids. The id lists persist as JSON both in default shared
 * preferences and in files under the config path, while each Project is read from its own info
 * file. The getters load lazily on first use and drop ids whose info cannot be read; the mutating
 * methods keep each object list and id list in step and write the ids back. Separately,
 * getFileKinds queries MediaStore for images and groups them by folder.
 */
package com.brivolia.touchretouch.cn.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.bean.FileItem;
import com.brivolia.touchretouch.cn.bean.FileKind;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtil;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataManager {

    /**
     * Preference keys for the two id lists; the matching file copies are projectIds.json and
     * saveIds.json in the config directory.
     */
    private static final String SP_KEY_PROJECT_IDS = "projectIds";
    private static final String SP_KEY_SAVE_IDS = "saveIds";
    /**
     * Maximum number of saved project ids kept by limitSavedProjects.
     */
    private static final int LIMIT_SAVED_PROJECT = 10;
    private static DataManager instance;

    private List<FileKind> fileKinds;
    private List<FileItem> fileItems;
    private List<Long> projectIds;
    private List<Long> savedProjectIds;
    private List<Project> projects;
    private List<Project> savedProjects;

    private DataManager() {
    }

    public static DataManager getInstance() {
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager();
                }
            }
        }
        return instance;
    }

    /**
     * getProjects runs first so the stored list is loaded before the new project goes in front;
     * the project's own info is saved here, but the id list is written out only by saveProjectIds.
     */
    public void addProject(Project project) {
        getProjects().add(0, project);
        if (projectIds == null) {
            projectIds = new ArrayList<>();
        }
        projectIds.add(0, project.id);
        project.saveProjectInfo();
    }

    public void saveProject(Project project) {
        // Loads the saved list first so the contains check sees ids persisted earlier.
        getSavedProjects();
        // An id already present is moved to the front, with the new object replacing the old one;
        // for ids [5, 3, 8], saving project 3 gives [3, 5, 8].
        if (savedProjectIds!=null && savedProjectIds.contains(project.id)) {
            Project oldProject = findSavedProject(project.id);
            if (oldProject != null) {
                getSavedProjects().remove(oldProject);
                if (savedProjectIds != null) {
                    // project.id is a long, which cannot widen to int, so remove(Object) is chosen
                    // and the id is removed by value, not by index.
                    savedProjectIds.remove(oldProject.id);
                }
                getSavedProjects().add(0, project);
                if (savedProjectIds == null) {
                    savedProjectIds = new ArrayList<>();
                }
                savedProjectIds.add(0, project.id);
                saveSavedProjectIds();
            }
        } else {
            getSavedProjects().add(0, project);
            if (savedProjectIds == null) {
                savedProjectIds = new ArrayList<>();
            }
            savedProjectIds.add(0, project.id);
            saveSavedProjectIds();
        }
    }

    public Project createProject(String originPath) {
        Project project = new Project(originPath);
        addProject(project);
        return project;
    }

    /**
     * Removes the project from both lists and persists both id lists; the project's files on disk
     * are not touched here.
     */
    public void deleteProject(Project project) {
        getProjects().remove(project);
        if (projectIds != null) {
            projectIds.remove(project.id);
        }
        saveProjectIds();
        Project savedProject = findSavedProject(project.id);
        if (savedProject != null) {
            getSavedProjects().remove(savedProject);
        }
        if (savedProjectIds != null) {
            savedProjectIds.remove(project.id);
        }
        saveSavedProjectIds();
    }


    /**
     * Rebuilds both lists on every call, so each result reflects the current MediaStore contents;
     * if the query fails the returned list is empty. Synchronized so concurrent calls do not
     * interleave on the shared fields.
     */
    public synchronized List<FileKind> getFileKinds() {
        fileItems = new ArrayList<>();
        fileKinds = new ArrayList<>();
        queryImages();
        groupFileItems();
        return fileKinds;
    }

    /**
     * Groups items by parent folder through a HashMap, so folder order is not defined, except that
     * folders whose path contains DCIM/Camera are put first; among several such, the one handled
     * last ends up first. Within a folder, items keep the query order, newest first.
     */
    private void groupFileItems() {
        Map<String, List<FileItem>> itemMap = new HashMap<>();
        for (FileItem fileItem1 : fileItems) {
            List<FileItem> fileItems = itemMap.get(fileItem1.getParentPath());
            if (fileItems == null) {
                fileItems = new ArrayList<>();
                itemMap.put(fileItem1.getParentPath(), fileItems);
            }
            fileItems.add(fileItem1);
        }
        Set<String> parentPaths = itemMap.keySet();
        for (String parentPath : parentPaths) {
            FileKind fileKind = new FileKind(parentPath, itemMap.get(parentPath));
            if (parentPath.contains("DCIM/Camera")) {
                fileKinds.add(0, fileKind);
            } else {
                fileKinds.add(fileKind);
            }
        }
    }

    private boolean queryImages() {
        try {
            ContentResolver mContentResolver = MyApplication.appContext.getContentResolver();
            // 只查询jpeg、png、webp和bmp的图片
            String[] projections = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_ADDED};
            String[] mimeTypes = {"image/jpeg", "image/png", "image/webp", "image/bmp"};
            // Four placeholders joined by or, bound in order to the four MIME types above.
            String select = MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=?";
            String orderBy = MediaStore.Images.Media.DATE_ADDED + " desc";
            Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projections,
                    select,
                    mimeTypes,
                    orderBy);
            // A null cursor means the provider could not be queried; getFileKinds then returns an
            // empty list.
            if (mCursor == null) {
                ToastUtils.showToastTextFor("Can't query MediaStore.", Toast.LENGTH_LONG);
                return false;
            }
            if (mCursor.getCount() != 0) {
                while (mCursor.moveToNext()) {
                    // 路径
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // 名称
                    String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    // 添加日期
                    String dateAdded = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    FileItem fileItem = new FileItem(path, name, dateAdded);
                    if (fileItems != null) {
                        fileItems.add(fileItem);
                    }
                }
            }
            mCursor.close();
            return true;
        } catch (SecurityException e) {
            Log.e("DataManager", "getPhotos: ", e);
            ToastUtils.showToastTextFor("No permission to read and write file! If the app does not work properly, "
                    + "please tap the \"Settings\" into Management to enable the access for normal use.",Toast.LENGTH_LONG);
            return false;
        } catch (Throwable e) {
            Log.e("DataManager", "getPhotos: ", e);
            ToastUtils.showToastTextFor("Error:" + e.getMessage(), Toast.LENGTH_LONG);
            return false;
        }
    }

    /**
     * Linear search by id through the all-projects list, loading it if needed; returns null when
     * no project matches.
     */
    public Project findProject(long id){
        for (Project project : getProjects()) {
            if(project!=null && project.id == id){
                return project;
            }
        }
        return null;
    }
    public synchronized List<Project> getProjects() {
        // Reloads when either list is missing, and starts from an empty id list so an exception
        // while reading the ids leaves an empty list.
        if (projectIds == null || projects == null) {
            projectIds = new ArrayList<>();
            try {
                String idsText = SpUtil.getInstance().getDefault().getString(SP_KEY_PROJECT_IDS, null);
                if(idsText == null){
                    // 读不到sp的时候从磁盘读取一份，下次就优先从sp中读取
                    idsText = FileUtil.readFile(PathManager.getInstance().getConfigPath() + "projectIds.json");
                }
                Log.d("DataManager", "getProjects: "+idsText);
                if(idsText!=null) {
                    projectIds = JsonUtil.readValue(idsText,
                            new TypeReference<List<Long>>() {});
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            projects = new ArrayList<>();
            if(projectIds!=null) {
                // Iterates over a copy because ids whose info file cannot be read or parsed are
                // removed from projectIds inside the loop; that removal stays in memory until
                // saveProjectIds runs. The resulting project order follows the stored id order.
                List<Long> projectIdsCopy = new ArrayList<>(projectIds);
                for (Long projectId : projectIdsCopy) {
                    if(projectId == null){
                        continue;
                    }
                    try {
                        String jsonText = FileUtil.readFile(Project.getInfoPath(projectId));
                        Project project = JsonUtil.readValue(jsonText,
                                Project.class);
                        project.updateTmpWidthHeight(project.width, project.height);
                        projects.add(project);
                    }catch (Exception e){
                        e.printStackTrace();
                        projectIds.remove(projectId);
                    }
                }
            }
        }
        return projects;
    }

    public Project findSavedProject(long id) {
        for (Project project : getSavedProjects()) {
            if (project != null && project.id == id) {
                return project;
            }
        }
        return null;
    }

    public synchronized List<Project> getSavedProjects() {
        // Mirrors getProjects for the saved list, using its own preference key and file.
        if (savedProjectIds == null || savedProjects == null) {
            savedProjectIds = new ArrayList<>();
            try {
                String idsText = SpUtil.getInstance().getDefault()
                        .getString(SP_KEY_SAVE_IDS, null);
                if(idsText == null){
                    // 读不到sp的时候从磁盘读取一份，下次就优先从sp中读取
                    idsText = FileUtil.readFile(PathManager.getInstance().getConfigPath() + "saveIds.json");
                }
                Log.d("DataManager", "getSaveProjects: "+idsText);
                if(idsText!=null) {
                    savedProjectIds = JsonUtil.readValue(idsText,
                            new TypeReference<List<Long>>() {});
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            savedProjects = new ArrayList<>();
            if(savedProjectIds!=null) {
                List<Long> projectIdsCopy = new ArrayList<>(savedProjectIds);
                for (Long projectId : projectIdsCopy) {
                    if(projectId == null){
                        continue;
                    }
                    String jsonText = null;
                    try {
                        jsonText = FileUtil.readFile(Project.getInfoPath(projectId));
                        Project project = JsonUtil.readValue(jsonText,
                                Project.class);
                        project.updateTmpWidthHeight(project.width, project.height);
                        savedProjects.add(project);
                    } catch (Exception e) {
                        e.printStackTrace();
                        savedProjectIds.remove(projectId);
                    }
                }
            }
        }
        return savedProjects;
    }

    /**
     * Writes the id list to shared preferences and to projectIds.json; getProjects reads the
     * preference first and falls back to the file. Does nothing before the list exists.
     */
    public void saveProjectIds() {
        if (projectIds == null) {
            return;
        }
        try {
            String idsText = JsonUtil.writeValueAsString(projectIds);
            if (idsText != null) {
                SpUtil.getInstance().getDefault().putString(SP_KEY_PROJECT_IDS, idsText);
                // 同时保存一份到磁盘
                FileUtil.writeFile(idsText, PathManager.getInstance().getConfigPath() + "projectIds.json");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dual write as saveProjectIds, for the saved id list and saveIds.json.
     */
    public void saveSavedProjectIds() {
        if (savedProjectIds == null) {
            return;
        }
        try {
            String idsText = JsonUtil.writeValueAsString(savedProjectIds);
            if (idsText != null) {
                SpUtil.getInstance().getDefault().putString(SP_KEY_SAVE_IDS, idsText);
                FileUtil.writeFile(idsText, PathManager.getInstance().getConfigPath() + "saveIds.json");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves curProject at the front, then trims to 10 ids. Each pass looks up the id at index
     * 10, the oldest beyond the limit, in the full project list and deletes that project. An id
     * with no loaded project is only dropped from the saved list.
     */
    public void limitSavedProjects(Project curProject) {
        saveProject(curProject);
        while (savedProjectIds.size() > LIMIT_SAVED_PROJECT) {
            Project project = findProject(savedProjectIds.get(LIMIT_SAVED_PROJECT));
            if(project!=null){
                project.deleteProject();
            } else {
                // The int argument selects remove(int), so this drops the entry at index 10, not
                // an id equal to 10.
                savedProjectIds.remove(LIMIT_SAVED_PROJECT);
                saveSavedProjectIds();
            }
        }
    }
}
