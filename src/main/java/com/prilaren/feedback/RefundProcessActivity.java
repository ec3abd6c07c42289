/*
 * Screen that lists the user's refund progress and lets the user start a new refund or reopen one
 * from the list. onCreate inflates the layout, clears the detached flag and runs init, which finds
 * views, wires listeners, registers a connectivity receiver and starts the first load. Each load
 * result arrives through a callback and is applied on the UI thread. A failure shows a toast and
 * leaves the receiver registered so that a later network change can retry. A success fills the
 * adapter and unregisters the receiver. A RESULT_OK from the form for request 1001 finishes this
 * screen.
 */
package com.prilaren.feedback;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.callback.ResultCallback;
import com.prilaren.feedback.http.response.ListRefundProgressResponse;
import com.prilaren.feedback.refund.model.WechatRefund;
import com.prilaren.feedback.support.NetworkReceiver;
import com.prilaren.feedback.support.ProgressAdapter;
import com.prilaren.feedback.support.RefundRepository;
import com.prilaren.resources.Layouts;
import com.prilaren.resources.Strings;
import com.prilaren.resources.ViewIds;

public class RefundProcessActivity extends Activity {

    private ImageView backButton;
    private TextView applyNewButton;
    private RecyclerView progressList;
    private ProgressAdapter progressAdapter;

    /**
     * Starts true, is set false in onCreate and back to true in onDestroy, so load callbacks that
     * arrive outside that span are ignored through isDetached.
     */
    private boolean detached = true;

    private boolean progressLoaded = false;
    private NetworkReceiver connectivityReceiver;
    /**
     * Retries the load when NetworkReceiver reports state 1 and no load has succeeded yet.
     */
    private NetworkReceiver.NetworkListener networkListener = new NetworkReceiver.NetworkListener() {
        @Override
        public void onNetworkChanged(int state) {
            // The receiver is dropped only once a load succeeds.
            if (state == 1) {
                if (progressLoaded) {
                    return;
                }
                loadRefundProgress();
            }
        }
    };

    /**
     * Does nothing if the receiver was already removed. Nulling the field keeps onDestroy from
     * unregistering it a second time, which would throw.
     */
    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    private void init() {
        // findViews must come first because setListeners uses the buttons and the progressAdapter
        // created there.
        findViews();
        setListeners();
        // The receiver is registered before the first load so that a failed first attempt can be
        // retried on the next connectivity change.
        registerConnectivityReceiver();

        loadRefundProgress();
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        applyNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RefundProcessActivity.this, RefundFormActivity.class);
                startActivityForResult(intent, 1001);
            }
        });

        // Tapping a list item opens the form with FROM_TYPE 1 and the chosen WechatRefund, under
        // the same 1001 request code as a new application, so both paths finish this screen on
        // success.
        progressAdapter.setRefundClickCallback(new ResultCallback<WechatRefund>() {
            @Override
            public void onResult(WechatRefund wx) {
                Intent intent = new Intent(RefundProcessActivity.this, RefundFormActivity.class);
                intent.putExtra("FROM_TYPE", 1);
                intent.putExtra("WX_REFUND", wx);
                startActivityForResult(intent, 1001);
            }
        });
    }

    private void findViews() {
        backButton = (ImageView) findViewById(ViewIds.btn_back);
        progressList = (RecyclerView) findViewById(ViewIds.recycler_view);
        applyNewButton = (TextView) findViewById(ViewIds.tv_apply_new);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        progressList.setLayoutManager(layoutManager);
        progressAdapter = new ProgressAdapter();
        progressList.setAdapter(progressAdapter);
    }

    private void loadRefundProgress() {
        RefundRepository.getInstance().listRefundProgress(new ResultCallback<ListRefundProgressResponse>() {
            @Override
            public void onResult(final ListRefundProgressResponse response) {
                // Drops the result once the activity is destroyed or finishing, so no toast or
                // adapter update reaches a dead screen.
                if (isDetached()) {
                    return;
                }
                if (response == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RefundProcessActivity.this, Strings.network_error, Toast.LENGTH_SHORT).show();
                            // Keeping progressLoaded false lets the network listener start another
                            // load on the next state-1 change.
                            progressLoaded = false;
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLoaded = true;
                        progressAdapter.setData(response.refundProgress);
                        // Unregistering after success stops further retries. The null check inside
                        // makes a second success and the later onDestroy call harmless.
                        unregisterConnectivityReceiver();
                    }
                });
            }
        });
    }

    private void registerConnectivityReceiver() {
        connectivityReceiver = new NetworkReceiver(this, networkListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    public boolean isDetached() {
        // isFinishing covers the span between finish() and onDestroy, when detached is still
        // false.
        return detached || isFinishing();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out of the form, keeps this list open.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_refund_process);

        detached = false;
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where no load ever succeeded and the receiver is still registered.
        unregisterConnectivityReceiver();
        detached = true;
    }
}
