// Stand-in for the maker's refund form (a screen of its refund service, which sends the request
// to its server): a plain screen saying refunds cannot be requested here. It never answers
// RESULT_OK.
package com.prilaren.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class RefundFormActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Refund requests are not available in this build");
        setContentView(text);
    }
}
