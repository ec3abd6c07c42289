/*
 * Covers the settings screen for a guest and for a signed-in VIP user, the two WeChat callback
 * activities, and dialogs no other screen flow shows. Each test resets process state, mounts
 * storage and serves stubs/files before it starts. The settings() helper reaches SettingActivity
 * the way a user does: it opens home, taps the gear, and builds the activity from the recorded
 * intent. Dialog and toast checks idle the main looper first, so posted UI work is shown before it
 * is read. Signed-in state is seeded into shared preferences before any screen opens. WeChat
 * answers are delivered straight to each entry activity's onResp.
 */
package com.brivolia.touchretouch.cn;

import static com.brivolia.touchretouch.cn.HomeJobsTest.click;
import static com.brivolia.touchretouch.cn.HomeJobsTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolia.touchretouch.cn.activity.MainActivity;
import com.brivolia.touchretouch.cn.activity.SettingActivity;
import com.brivolia.touchretouch.cn.activity.SettingAgreementItemActivity;
import com.brivolia.touchretouch.cn.activity.TermsActivity;
import com.brivolia.touchretouch.cn.dialog.AlterTipsPopup;
import com.brivolia.touchretouch.cn.dialog.ErrorTipsDialog;
import com.brivolia.touchretouch.cn.dialog.ProgressLoadingDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseSuccessDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseSuccessDialog1;
import com.brivolia.touchretouch.cn.dialog.RateDialog;
import com.brivolia.touchretouch.cn.dialog.TipsPermissionDialog;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.brivolia.touchretouch.cn.wxapi.WXEntryActivity;
import com.brivolia.touchretouch.cn.wxapi.WXPayEntryActivity;
import com.prilaren.billing.dialog.LogoutDialog;
import com.prilaren.url.StaticFileServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings, the WeChat entries and the dialogs that no other job opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {

    /**
     * Serves the online files, including the avatar image the signed-in test points its user info
     * at.
     */
    private StaticFileServer fileServer;

    @Before
    public void mountStorageAndServeFiles() throws Exception {
        HomeJobsTest.newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        fileServer = StaticFileServer.start(new File("stubs/files"));
    }

    @After
    public void stopServer() throws Exception {
        fileServer.stop();
        HomeJobsTest.newProcess();
    }

    /**
     * Robolectric records the gear tap's intent without starting it, so the SettingActivity is
     * built from that intent.
     */
    private static SettingActivity settings() {
        MainActivity home = home();
        click(home.findViewById(R.id.ivSetting));
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks both type and visibility in one assertion; the message prints the dialog, or null
     * when none was shown.
     */
    private static Dialog latestDialog(Class<? extends Dialog> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), type.isInstance(dialog) && dialog.isShowing());
        return dialog;
    }

    /**
     * Returns the newest toast's text, which may be left over from an earlier step unless
     * ShadowToast is reset first.
     */
    private static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsForAGuestWithoutVip() throws Exception {
        SettingActivity settings = settings();
        // A guest sees the not-logged-in name, a WeChat login button, no logout row, normal-user
        // state, and the buy row instead of the VIP row.
        assertEquals(settings.getString(R.string.un_login), text(settings, R.id.tvName));
        assertEquals(settings.getString(R.string.wechat_login), text(settings, R.id.tvLogin));
        assertEquals(View.GONE, settings.findViewById(R.id.tabLogout).getVisibility());
        assertEquals(settings.getString(R.string.normal_user), text(settings, R.id.tvVIPState));
        assertEquals(View.GONE, settings.findViewById(R.id.tabVip).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tabBuyVip).getVisibility());

        click(settings.findViewById(R.id.tabShare));
        // The share tab starts a chooser; the text inside its send intent ends with the package
        // name.
        Intent shared = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(settings.getPackageName()));

        click(settings.findViewById(R.id.tabRate));
        click(latestDialog(RateDialog.class).findViewById(R.id.btnOk));
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        // Confirming the rate dialog opens a view intent and stores 100 under ShowRateUsTimes; the
        // default of 0 makes a missing key fail.
        assertEquals(100, SpUtil.getInstance().getDefault().getInt("ShowRateUsTimes", 0));

        click(settings.findViewById(R.id.tabFeedback));
        // Feedback only shows a toast whose text contains "Feedback".
        assertTrue(latestToast().contains("Feedback"));

        // The WeChat stand-in does not sign in.
        click(settings.findViewById(R.id.tabLogin));
        // Without a sign-in, the login tab ends in the login_failed toast.
        assertEquals(settings.getString(R.string.login_failed), latestToast());

        // Restore finds no purchase and the billing stand-in answers unpaid.
        click(settings.findViewById(R.id.tabRestore));
        click(settings.findViewById(R.id.tabBuyVip));
        // The buy row opens the purchase dialog; confirming closes it, and the buy row stays
        // visible because access was not granted.
        Dialog purchase = latestDialog(PurchaseDialog.class);
        click(purchase.findViewById(R.id.btnOk));
        assertFalse(purchase.isShowing());
        assertFalse(VipManager.hasAccess());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tabBuyVip).getVisibility());

        click(settings.findViewById(R.id.tabTerms));
        Activity terms = Robolectric.buildActivity(TermsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Each row pairs a tab id with the title string its agreement page must show; both rows
        // are checked the same way.
        for (int[] row : new int[][]{{R.id.tabPrivacyPolicy, R.string.Privacy_policy}, {R.id.tabUserAgreement, R.string.User_agreement}}) {
            click(terms.findViewById(row[0]));
            Activity page = Robolectric.buildActivity(SettingAgreementItemActivity.class, shadowOf(terms).getNextStartedActivity()).setup().get();
            assertEquals(page.getString(row[1]), text(page, R.id.tvTitle));
        }
    }

    @Test
    public void signedInVipUserLogsOut() throws Exception {
        // What the WeChat service and its purchase records leave behind, read before VipManager.init.
        Context app = RuntimeEnvironment.getApplication();
        // The user info JSON's avatar URL points at an image on the local file server, so the
        // avatar download can finish in the test. commit() writes synchronously, so the values
        // exist before any screen reads them.
        app.getSharedPreferences("wechatpay_user", Context.MODE_PRIVATE).edit().putString("token", "t0k3n")
                .putString("userInfo", "{\"nickname\":\"Lin\",\"avatar\":\"" + fileServer.getBaseUrl() + "filter/lut_mono.png\"}").commit();
        // Stored in the preferences file named after the app_name string, where isVip true is read
        // as permanent VIP.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("isVip", true).commit();

        SettingActivity settings = settings();
        // The name shown is the nickname from the seeded user info, and the login tab now reads
        // logout.
        assertEquals("Lin", text(settings, R.id.tvName));
        assertEquals(settings.getString(R.string.login_out), text(settings, R.id.tvLogin));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tabVip).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.tabBuyVip).getVisibility());
        assertEquals(settings.getString(R.string.vip_forever), text(settings, R.id.tvVIPState));
        ImageView avatar = settings.findViewById(R.id.ivIcon);
        // The avatar loads asynchronously; it counts as loaded once the ImageView holds a
        // BitmapDrawable.
        HomeJobsTest.waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);

        // Logout asks twice, then the screen shows the guest again.
        click(settings.findViewById(R.id.tabLogout));
        Dialog logout = latestDialog(LogoutDialog.class);
        click(logout.findViewById(R.id.btn_sure));
        click(logout.findViewById(R.id.btn_sure));
        // After the second confirmation the dialog has closed, and the screen is back to the guest
        // name with no logout row.
        assertFalse(logout.isShowing());
        assertEquals(settings.getString(R.string.un_login), text(settings, R.id.tvName));
        assertEquals(View.GONE, settings.findViewById(R.id.tabLogout).getVisibility());
    }

    @Test
    public void weChatResponsesReachWxPayManagerAndTheScreens() throws Exception {
        SettingActivity settings = settings();

        // A login answer: the stand-in service cannot trade the code for a login.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // Built as the SDK would deliver a successful authorisation, then passed straight to
        // onResp.
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_OK;
        auth.code = "code-from-wechat";
        entry.onResp(auth);
        // The entry activity finishes after handing the answer on, and the failed code exchange
        // surfaces as the login_failed toast.
        assertTrue(entry.isFinishing());
        assertEquals(settings.getString(R.string.login_failed), latestToast());

        // A paid answer: the settings screen thanks the guest and offers to sign in.
        WXPayEntryActivity payEntry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // A successful payment answer with a prepay id, delivered the same way.
        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_OK;
        pay.prepayId = "prepay";
        payEntry.onResp(pay);
        assertTrue(payEntry.isFinishing());
        // The settings screen shows a success dialog; cancelling it opens a second dialog offering
        // sign-in.
        click(latestDialog(PurchaseSuccessDialog.class).findViewById(R.id.btn_cancel));
        Dialog signIn = latestDialog(PurchaseSuccessDialog1.class);
        // Cleared so the next check cannot pass on the login_failed toast left over from the
        // authorisation step above.
        ShadowToast.reset();
        click(signIn.findViewById(R.id.btn_sure));
        assertEquals(settings.getString(R.string.login_failed), latestToast());
        // Even after the paid answer, VipManager still reports no access.
        assertFalse(VipManager.hasAccess());
    }

    @Test
    public void permissionAndProgressDialogsOpenWithTheirLayouts() throws Exception {
        MainActivity home = home();
        // Storage denied for the album: the explanation with a way to the app's settings page.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The album button triggers a permission request, which is recorded rather than shown.
        click(home.findViewById(R.id.btnAlbum));
        // Two denials, one for each storage permission denied above, delivered with the request's
        // own code and permission list.
        int[] denied = new int[2];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                shadowOf(home).getLastRequestedPermission().requestedPermissions, denied);
        Dialog error = latestDialog(ErrorTipsDialog.class);
        // The denial shows the no-photos tip; its OK button opens the system page with this app's
        // details.
        assertEquals(home.getString(R.string.no_photos_permission_tip), ((TextView) error.findViewById(R.id.tip)).getText().toString());
        click(error.findViewById(R.id.ok));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // Dialogs whose hosts are elsewhere (the edit screen; no caller for the permission tips).
        TipsPermissionDialog tips = new TipsPermissionDialog(home, Arrays.asList(1, 2));
        // Shown directly with the list (1, 2), for which the layout's ll_main holds four children.
        tips.show();
        assertEquals(4, ((ViewGroup) latestDialog(TipsPermissionDialog.class).findViewById(R.id.ll_main)).getChildCount());
        tips.dismiss();

        // A one-element array acts as a flag the lambda can set, since lambdas capture only
        // effectively final locals.
        boolean[] cancelled = new boolean[1];
        ProgressLoadingDialog progress = new ProgressLoadingDialog(home, () -> cancelled[0] = true);
        progress.show();
        // Six seconds of main-looper time pass, after which the cancel button must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        View cancel = latestDialog(ProgressLoadingDialog.class).findViewById(R.id.btnCancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        click(cancel);
        // Cancel runs the callback and dismisses the dialog.
        assertTrue(cancelled[0] && !progress.isShowing());

        boolean[] closed = new boolean[1];
        AlterTipsPopup popup = new AlterTipsPopup(home, () -> closed[0] = true);
        // Anchored to the camera button; dismissing the popup must run the callback passed in.
        popup.showAsDropDown(home.findViewById(R.id.btnCamera));
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView());
        popup.dismiss();
        assertTrue(closed[0]);
    }
}
