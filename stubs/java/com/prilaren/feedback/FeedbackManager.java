// Stand-in for the maker's feedback service (its feedback screen and server): says that feedback
// is not available here.
package com.prilaren.feedback;

import android.app.Activity;
import android.widget.Toast;

public class FeedbackManager {

    private static final FeedbackManager instance = new FeedbackManager();

    public static FeedbackManager getInstance() {
        return instance;
    }

    public void openFeedback(Activity activity) {
        Toast.makeText(activity, "Feedback is not available in this build", Toast.LENGTH_SHORT).show();
    }
}
