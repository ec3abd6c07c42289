/*
 * Decides whether to show a rating prompt from a stored cancel counter and a random draw against a
 * configured percentage, and reports the user's choice through RateCallback. show() reads
 * FreeRateCancelCount through SpUtil and keeps it in cancelCount. onCreate uses that value for the
 * cancel label, and onViewClicked uses it for the event name and the next stored count.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.data.ConfigManager;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.prilaren.analytics.EventLogger;

import java.util.Random;

public class FreeRateDialog extends SafeDialog {

    @BindView(R.id.tvContent)
    TextView tvContent;
    @BindView(R.id.tvCancel)
    TextView tvCancel;
    /**
     * Context passed to the constructor, used to load the localized strings.
     */
    private Context context2;
    private RateCallback listener;
    private Random random;
    /**
     * Stored count as read by the latest show(): 0 the first time, 1 after one cancel, -1 once a
     * first prompt was offered and not cancelled.
     */
    private int cancelCount;


    public void setListener(RateCallback listener) {
        this.listener = listener;
    }


    public FreeRateDialog(Context context) {
        super(context, R.style.Dialog);
        context2 = context;
        // The window is fixed at 265 by 260 dp, converted to pixels for the current screen.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = DisplayUtils.dpToPx(265);
        params.height = DisplayUtils.dpToPx(260);
        getWindow().setAttributes(params);
        setCanceledOnTouchOutside(false);

        initRate();
    }

    private void initRate() {
        // Created here so show() can draw from it on every call.
        random = new Random();
        ConfigManager.getInstance().getConfig();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("FreeRateDialog", "onCreate: ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_free_rate);
        ButterKnife.bind(this);
        SpannableString spannableString = new SpannableString(context2.getString(R.string.Free_7_Days));
        // Colors the characters at indices 11 and 12 of the localized text (the end index 13 is
        // exclusive), so the string needs at least 13 characters.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#E8842B")), 11, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent.setText(spannableString);
        // Runs only on the first show of this instance, after show() has set cancelCount; any
        // other value keeps the layout's own label.
        if (cancelCount == 0) {
            tvCancel.setText(context2.getString(R.string.Later));
        } else if (cancelCount == 1) {
            tvCancel.setText(context2.getString(R.string.No_thanks));
        }
    }

    @OnClick({R.id.tvCancel, R.id.tvSure})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tvCancel:
                // Stores the next count: 0 becomes 1 and 1 becomes 2, and 2 is above the limit
                // that show() accepts.
                SpUtil.getInstance().getDefault().putInt("FreeRateCancelCount", cancelCount + 1);
                if (cancelCount == 0) {
                    EventLogger.logEvent("保存页_激励性评星_later");
                } else if (cancelCount == 1) {
                    EventLogger.logEvent("保存页_激励性评星_no");
                }
                if (listener != null) {
                    listener.cancel();
                }
                dismiss();
                break;
            // The confirm path logs and calls onRate but does not dismiss the dialog itself.
            case R.id.tvSure:
                EventLogger.logEvent("保存页_激励性评星_确定");
                if (listener != null) {
                    listener.onRate();
                }
                break;
        }
    }

    @Override
    public void show() {
        // Trace: the first call reads 0 and writes -1; if the draw passes, the dialog shows, and a
        // cancel overwrites -1 with 1. A call reading 1 may show again and leaves 1 in place until
        // a second cancel stores 2. A first call that is not shown, or is shown but not cancelled,
        // leaves -1, which blocks every later call.
        cancelCount = SpUtil.getInstance().getDefault().getInt("FreeRateCancelCount", 0);
        if (cancelCount == 0) {
            SpUtil.getInstance().getDefault().putInt("FreeRateCancelCount", -1);
        }
        // nextInt(100) yields 0 to 99, so a configured value of 30 lets 30 of the 100 outcomes
        // through, and a value of 0 blocks every call.
        if (cancelCount == -1 || cancelCount > 1 ||
                random.nextInt(100) >= ConfigManager.getInstance().getConfig().getProbabilityByVersion()) {
            return;
        }
        EventLogger.logEvent("保存页_激励性评星");
        super.show();
    }

    public interface RateCallback {
        void onRate();

        void cancel();
    }
}
