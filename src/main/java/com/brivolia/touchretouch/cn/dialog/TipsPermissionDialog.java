/*
 * Builds a dialog that explains, for each requested permission type, why the app needs it. The
 * constructor stores the list of types. onCreate inflates the layout, binds llMain through
 * ButterKnife, then walks the list in order. For each entry it appends a bold title TextView
 * followed by a plain explanation TextView, both with a 15 dp top margin. Type 1 yields the album
 * texts and type 2 the camera texts, with the app name inserted from resources.
 */
package com.brivolia.touchretouch.cn.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.util.DisplayUtils;

import java.util.List;

public class TipsPermissionDialog extends SafeDialog {

    // 1: album, 2: camera
    private List<Integer> permissionTypes;

    @BindView(R.id.ll_main) LinearLayout llMain;

    public TipsPermissionDialog(Context context, List<Integer> types) {
        super(context, R.style.Dialog);
        permissionTypes = types;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tips_permission);
        // ButterKnife.bind must run after setContentView so that ll_main exists, and before
        // showPermissionTips, which adds children to llMain.
        ButterKnife.bind(this);

        showPermissionTips();
    }

    private void showPermissionTips() {
        // Views are appended in list order, so [1, 2] gives four children: album title, album
        // text, camera title, camera text. A type other than 1 or 2 still adds both views, but
        // with no text set.
        for (Integer type: permissionTypes) {
            createTitleView(type);
            createUsageTipView(type);
        }
    }

    private TextView createTitleView(int type) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(13);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        if (type == 1) {
            tv.setText("相册权限使用说明");
        } else if (type == 2) {
            tv.setText("相机权限使用说明");
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = DisplayUtils.dpToPx(15.0f);
        llMain.addView(tv, params);
        return tv;
    }

    private TextView createUsageTipView(int type) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(13);
        tv.setTextColor(Color.BLACK);
        if (type == 1) {
            // The %s placeholder is filled with the app_name string resource, so the sentence
            // names the app.
            tv.setText(String.format("%s想访问您相册存储的图片，用于导入图片进行后续编辑处理", getContext().getString(R.string.app_name)));
        } else if (type == 2) {
            tv.setText(String.format("%s想访问您的相机，用于拍摄照片", getContext().getString(R.string.app_name)));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = DisplayUtils.dpToPx(15.0f);
        llMain.addView(tv, params);
        return tv;
    }

}
