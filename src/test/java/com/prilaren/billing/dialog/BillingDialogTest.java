/*
 * These Robolectric tests drive BillingActivity's dialogs with clicks and main-looper time, then
 * check which dialog was shown last and what its views say. Each test builds its own activity with
 * setup(), which takes it through create, start and resume. Dialogs opened inside the activity are
 * found with ShadowDialog.getLatestDialog(), not through references held by the activity.
 */
package com.prilaren.billing.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prilaren.resources.ViewIds;
import com.prilaren.wechatpay.RecordPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BillingDialogTest {

    @Test
    public void unlockDialogShowsItsTextAndLeadsToLogin() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();

        // No token is stored, so the unlock dialog asks for the WeChat login.
        activity.showUnlockDialog("Pro");
        // getLatestDialog() returns the most recently shown dialog, so it catches the one that
        // showUnlockDialog opened.
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertTrue(unlock instanceof PurchaseSuccessDialog2);
        assertTrue(unlock.isShowing());
        TextView title = unlock.findViewById(ViewIds.tvTitle);
        TextView tips = unlock.findViewById(ViewIds.tvTips);
        // The title and tips contain the name passed in, here "Pro".
        assertEquals("Purchase successful, Pro unlocked!", title.getText().toString());
        assertEquals("Purchase successful, Pro unlocked! Log in with WeChat to keep your purchase on every device.",
                tips.getText().toString());

        // Closing it offers the login once more.
        unlock.findViewById(ViewIds.btn_close).performClick();
        assertFalse(unlock.isShowing());
        // The latest dialog is now a different object, so the close button must both dismiss the
        // unlock dialog and show a new login dialog.
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof WxLoginDialog);
        // performClick() returns true only when a click listener is set, so this also checks that
        // the button is wired.
        assertTrue(login.findViewById(ViewIds.btn_wxlogin).performClick());
        assertFalse(login.isShowing());
        // Clicking login is expected to leave needLoading false.
        assertFalse(activity.needLoading);
    }

    @Test
    public void logoutDialogTakesTwoSteps() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // The logout confirmation is opened through RecordPanel's single instance, with the
        // activity as its host.
        RecordPanel.getInstance().confirmLogout(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LogoutDialog);
        TextView content = dialog.findViewById(ViewIds.tvContent);
        TextView sure = dialog.findViewById(ViewIds.btn_sure);
        assertEquals("Log out", sure.getText().toString());
        assertTrue(content.getText().toString().startsWith("After logging out"));

        sure.performClick();
        // The first click does not dismiss the dialog. It moves it to a second step with new
        // button and content texts, and only the next click closes it.
        assertTrue(dialog.isShowing());
        assertEquals("Log out now", sure.getText().toString());
        assertTrue(content.getText().toString().startsWith("Are you sure?"));

        sure.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void recordCheckFindsNoVipRecords() {
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class).setup();
        // The second resume starts the record check with the loading dialog.
        controller.pause().resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog2);
        assertTrue(loading.isShowing());
        TextView cancel = loading.findViewById(ViewIds.btn_cancel);
        // Its cancel button appears 3 s after the window is up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, cancel.getVisibility());
        // idleFor advances the paused main looper by 3 s, which runs the delayed task that shows
        // the cancel button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, cancel.getVisibility());

        // The billing stand-in answers with no records: the loading closes and nothing unlocks.
        controller.get().syncVipState(false);
        assertFalse(loading.isShowing());
        // This is an identity check: no dialog, such as an unlock dialog, was shown after the
        // empty answer.
        assertTrue(ShadowDialog.getLatestDialog() == loading);
    }

    @Test
    public void otherDialogsOpenAndFeedbackGoesToTheFeedbackStandIn() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // These three dialogs are built directly on the activity and are only checked to open.
        for (Dialog dialog : new Dialog[]{new InfoDialog(activity), new ConfirmDialog(activity), new PurchaseErrorDialog(activity)}) {
            dialog.show();
            assertTrue(dialog.isShowing());
        }
        PurchaseFailDialog fail = new PurchaseFailDialog(activity);
        fail.show();
        assertEquals("Check again", ((TextView) fail.findViewById(ViewIds.btn_reTesting)).getText().toString());
        // The feedback click dismisses the fail dialog and hands off to FeedbackManager, whose
        // toast is checked below.
        fail.findViewById(ViewIds.btn_feedback).performClick();
        assertFalse(fail.isShowing());
        assertFalse(activity.needLoading);
        assertEquals("Feedback is not available in this build", ShadowToast.getTextOfLatestToast());
    }
}
