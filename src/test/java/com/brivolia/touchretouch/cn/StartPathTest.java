/*
 * Follows the start path from the manifest's launcher intent through SplashActivity to
 * MainActivity. launch() resolves the package's launch intent and builds the splash screen from
 * it. allowRequestedPermissions() answers the last permission request as granted, because
 * Robolectric shows no system prompt. The first-run test checks the terms panel, its links and
 * agreement, the init it triggers, the online config replacing the bundled one, and the move to
 * home. The later-launch test presets the first-run flag and the permissions so the splash moves
 * on by itself.
 */
package com.brivolia.touchretouch.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.brivolia.touchretouch.cn.activity.MainActivity;
import com.brivolia.touchretouch.cn.activity.SettingAgreementItemActivity;
import com.brivolia.touchretouch.cn.activity.SplashActivity;
import com.brivolia.touchretouch.cn.data.ConfigManager;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.url.StaticFileServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** The start path: launcher → SplashActivity (terms on the first run) → MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * Serves the online config that init fetches after the terms are accepted.
     */
    private StaticFileServer fileServer;

    @Before
    public void mountStorageAndServeFiles() throws Exception {
        HomeJobsTest.newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        fileServer = StaticFileServer.start(new File("stubs/files"));
    }

    @After
    public void stopServer() {
        fileServer.stop();
    }

    /** Starts the manifest's launcher activity, as the device's home screen does. */
    static Activity launch() {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // hence the assertion that follows.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Answers the storage permission request as a user who taps "allow". */
    static void allowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission was asked for", request);
        // Granted at the application level as well, so later permission checks agree with the
        // result delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // One PERMISSION_GRANTED entry per requested permission, matching the array lengths
        // onRequestPermissionsResult expects.
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    @Test
    public void firstLaunchShowsTermsAndAgreeOpensHome() throws Exception {
        Activity splash = launch();
        // On a first run the terms panel is visible.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.dialogTerms).getVisibility());

        // Both links of the terms text open the agreement page.
        TextView content = splash.findViewById(R.id.tvContent);
        // Collects every ClickableSpan across the whole text; there must be exactly two, and the
        // first opens the agreement page.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        Intent agreement = shadowOf(splash).getNextStartedActivity();
        assertEquals(SettingAgreementItemActivity.class.getName(), agreement.getComponent().getClassName());

        splash.findViewById(R.id.btnAgree).performClick();
        // Read with a default of true, so this passes only if agreeing actually stored false.
        assertFalse(SpUtil.getInstance().getDefault().getBoolean("isFirstUseApp", true));
        assertEquals(View.GONE, splash.findViewById(R.id.dialogTerms).getVisibility());
        // The init after agreement has run: the bundled config and the filter groups are loaded.
        assertTrue(MyApplication.screenWidth > 0);
        assertNotNull(ConfigManager.getInstance().getConfig());
        assertFalse(ConfigManager.getInstance().getFilterGroups().isEmpty());
        assertFalse(VipManager.hasAccess());
        // The online config (stubs/files/config/config-zn.json) replaces the bundled one.
        for (int i = 0; i < 100 && ConfigManager.getInstance().getConfig().getProbability() != 100; i++) {
            Thread.sleep(50);
        }
        assertEquals(100, ConfigManager.getInstance().getConfig().getProbability());

        // Once the storage permissions are granted, the splash starts MainActivity and finishes
        // itself.
        allowRequestedPermissions(splash);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Each of the four home controls must be visible on the opened home screen.
        for (int id : new int[]{R.id.btnAlbum, R.id.btnCamera, R.id.ivSetting, R.id.ivTutorial}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
    }

    @Test
    public void laterLaunchSkipsTerms() {
        // With the first-run flag false and both storage permissions already granted, the splash
        // has no terms to show and nothing to ask.
        SpUtil.getInstance().getDefault().putBoolean("isFirstUseApp", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity splash = launch();
        assertEquals(View.GONE, splash.findViewById(R.id.dialogTerms).getVisibility());
        // 32 ms of main-looper time is enough here for the splash's delayed start of MainActivity
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(32));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
