/*
 * Holds the editing state of the open project in static fields that the whole app shares: brush
 * defaults, zoom and pan, the imported size, the working image size, and markers for the last
 * processing step. loadProject resets the defaults and the view transform, then adopts the
 * project's size. applyProjectSize writes the stored size back onto a project.
 */
package com.brivolia.touchretouch.cn;

import com.brivolia.touchretouch.cn.bean.Project;

public class ProjectState {
    public static int defaultSize = 35;
    public static int offset = 0;
    public static int maxStrength = 100;
    public static int defaultStrength = 70;

    public static float zoomDelta = 0;
    public static float panX = 0;
    public static float panY = 0;

    public static int projectWidth; //原始导入大小
    public static int projectHeight; //原始导入大小

    public static int imageWidth;
    public static int imageHeight;

    public static Project currentProject;
    /**
     * mosaicApplied and lastAlgorithmType are volatile so writes from one thread are seen by
     * others. Both methods reset them to false and -1.
     */
    public static volatile boolean mosaicApplied;
    public static volatile int lastAlgorithmType = -1;

    public static int quickRepairCount;
    public static String projectEndName;

    /**
     * Pushes projectWidth and projectHeight into the project, its width and height, and imageWidth
     * and imageHeight, so all of them agree. For example, projectWidth 1080 makes all three widths
     * 1080.
     */
    public static void applyProjectSize(Project project) {
        project.updateTmpWidthHeight(projectWidth, projectHeight);
        project.width = imageWidth = projectWidth ;
        project.height = imageHeight = projectHeight ;
        lastAlgorithmType = -1;
        mosaicApplied = false;
    }

    public static void loadProject(Project project) {
        // These reset values equal the field initializers, so each loaded project starts at size
        // 35, strength 70 of 100, and no zoom or pan.
        defaultSize = 35;
        offset = 0;
        maxStrength = 100;
        defaultStrength = 70;

        zoomDelta = 0;
        panX = 0;
        panY = 0;

        projectEndName = project.endName;
        currentProject = project;
        projectWidth = project.width ;
        projectHeight = project.height ;

        imageWidth = projectWidth ;
        imageHeight = projectHeight ;
        lastAlgorithmType = -1;
        mosaicApplied = false;
    }

}
