package com.prilaren.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shares text or an image file through ACTION_SEND. Files go out as content URIs of the app's
 * FileProvider ("<package>.fileprovider"), whose paths must cover them.
 */
public class ShareHelper {

    private static final String INSTAGRAM = "com.instagram.android";

    private final Activity activity;
    private String content;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Shares the text set by setContent through the system chooser.
     */
    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public void shareImage(String path) {
        activity.startActivity(Intent.createChooser(imageIntent(path), null));
    }

    /**
     * Shares the image to Instagram, or through the chooser when Instagram is not installed.
     */
    public void shareImageToApp(String path) {
        Intent intent = imageIntent(path);
        intent.setPackage(INSTAGRAM);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            shareImage(path);
        }
    }

    private Intent imageIntent(String path) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
