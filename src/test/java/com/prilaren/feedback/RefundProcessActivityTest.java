/*
 * This Robolectric test drives RefundProcessActivity. Its list starts empty, as the repository
 * returns no refunds. The test then loads one refund into the adapter, checks the row, and taps
 * it. The tap must start RefundFormActivity for a result with the refund attached, and a RESULT_OK
 * answer must finish this screen.
 */
package com.prilaren.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.refund.model.WechatRefund;
import com.prilaren.feedback.support.ProgressAdapter;
import com.prilaren.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RefundProcessActivityTest {

    @Test
    public void listsTheRefundsAndOpensTheForm() {
        RefundProcessActivity activity = Robolectric.buildActivity(RefundProcessActivity.class).setup().get();
        RecyclerView list = activity.findViewById(ViewIds.recycler_view);
        // The refund service stand-in has no refunds for this user.
        assertEquals(0, list.getAdapter().getItemCount());

        // A refund in the list shows its order and progress; a tap opens the form with it.
        WechatRefund refund = new WechatRefund();
        refund.orderId = "W123";
        refund.status = "Refunded";
        ((ProgressAdapter) list.getAdapter()).setData(Collections.singletonList(refund));
        // The RecyclerView only creates child rows during layout, so without measure and layout
        // getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        TextView row = list.getChildAt(0).findViewById(ViewIds.tv_content);
        // The row joins orderId and status with two spaces, giving "W123" + "  " + "Refunded".
        assertEquals("W123  Refunded", row.getText().toString());
        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RefundFormActivity.class.getName(), started.intent.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing FROM_TYPE extra fails this check instead of
        // passing.
        assertEquals(1, started.intent.getIntExtra("FROM_TYPE", 0));
        assertEquals(refund, started.intent.getSerializableExtra("WX_REFUND"));
        // The activity must match request code 1001 in onActivityResult to react to the form's
        // answer.
        assertEquals(1001, started.requestCode);

        // A form that reports success closes this screen too.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
    }
}
