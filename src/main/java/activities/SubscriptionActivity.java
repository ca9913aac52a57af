/*
 * Shows the user's storage use and subscription period. onCreate binds the views and, only when a
 * connection exists, runs SubscriptionLoadTask, which reads the action field and posts
 * spaceUsageAndSubscriptionPlan to the UI thread. That method requests the plan for the stored
 * auth id. On success, displaySubscription fills the labels and animates two progress bars with
 * ProgressBarAnimation. Error statuses are shown as Toasts, and a 401 sends the user to sign-in.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.Subscription;
import models.SubscriptionResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionActivity extends EnhancedActivity {
    /**
     * Selects the job for SubscriptionLoadTask; the empty default matches no case, so the task
     * would do nothing unless onCreate sets it first.
     */
    public String action = "";
    private TextView subscriptionTypeText;
    private TextView remindSpaceText;
    private TextView usedSpaceText;
    private TextView totalSpaceText;
    private TextView subscriptionDaysText;
    private TextView startDayText;
    private TextView endDayText;
    private ProgressBar spaceProgressBar;
    private ProgressBar dayProgressBar;
    private Button extendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        subscriptionTypeText = (TextView) findViewById(R.id.txtSubscriptionType);
        remindSpaceText = (TextView) findViewById(R.id.txtRemindSpace);
        usedSpaceText = (TextView) findViewById(R.id.txtUsedSpace);
        totalSpaceText = (TextView) findViewById(R.id.txtTotalSpace);
        subscriptionDaysText = (TextView) findViewById(R.id.txtSubscriptionDays);
        startDayText = (TextView) findViewById(R.id.txtStartDay);
        endDayText = (TextView) findViewById(R.id.txtEndDay);
        spaceProgressBar = (ProgressBar) findViewById(R.id.progressBarSpace);
        dayProgressBar = (ProgressBar) findViewById(R.id.progressBarDays);
        extendButton = (Button) findViewById(R.id.btnExtended);
        extendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                }
            }
        });
        // Without a connection nothing is requested, and the views keep whatever the layout
        // defines.
        if (ConnectionDetector.isConnectingToInternet(this)) {
            action = "spaceUsageAndSubscriptionPlan";
            SubscriptionLoadTask subscriptionLoadTask = new SubscriptionLoadTask();
            subscriptionLoadTask.execute();
        }

    }

    /**
     * doInBackground only posts the selected action to the UI thread and returns. The request
     * inside that action is queued by Retrofit, so the task ends before the reply arrives.
     */
    private class SubscriptionLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        protected Void runTask(Void... empty) {
            SubscriptionActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case "spaceUsageAndSubscriptionPlan":
                            spaceUsageAndSubscriptionPlan();
                            break;
                        default:
                            break;
                    }
                }
            });

            return null;
        }

        protected void onTaskResult(Void nul) {
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(Void... params) {
            return runTask(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onTaskResult(aVoid);
        }
    }

    private void displaySubscription(Subscription subscription) {
        subscriptionTypeText.setText(subscription.getSubscriptionPlan());
        remindSpaceText.setText(subscription.getSpaceProgress().getRemaindLable());
        usedSpaceText.setText(subscription.getSpaceProgress().getStartLable());
        totalSpaceText.setText(subscription.getSpaceProgress().getEndLable());
        spaceProgressBar.setMax(subscription.getSpaceProgress().getEndValue());
        // Each bar runs from startValue up to the used amount, endValue minus remaindValue,
        // against a maximum of endValue. For example, start 0, end 100 and remaining 30 fill the
        // bar from 0 to 70 of 100.
        ProgressBarAnimation progressBarAnimation = new ProgressBarAnimation(spaceProgressBar, subscription.getSpaceProgress().getStartValue(), subscription.getSpaceProgress().getEndValue() - subscription.getSpaceProgress().getRemaindValue());
        // The space bar animates over 100 ms, and the day bar below over 500 ms.
        progressBarAnimation.setDuration(100);
        progressBarAnimation.start();
        spaceProgressBar.startAnimation(progressBarAnimation);

        // The day bar follows the same rule: with start 0, a 30-day end and 12 days remaining, it
        // fills to 18 of 30.
        subscriptionDaysText.setText(subscription.getDayProgress().getRemaindLable());
        startDayText.setText(subscription.getDayProgress().getStartLable());
        endDayText.setText(subscription.getDayProgress().getEndLable());
        dayProgressBar.setMax(subscription.getDayProgress().getEndValue());
        ProgressBarAnimation progressBarAnimation1 = new ProgressBarAnimation(dayProgressBar, subscription.getDayProgress().getStartValue(), subscription.getDayProgress().getEndValue() - subscription.getDayProgress().getRemaindValue());
        progressBarAnimation1.setDuration(500);
        dayProgressBar.startAnimation(progressBarAnimation1);
    }


    public void spaceUsageAndSubscriptionPlan() {
        // The auth id is appended to a relative path as the AUTHID query value, and the whole
        // string is handed to the API method.
        ClientApi.createService(NewWebServiceApi.class).spaceUsageAndSubscriptionPlan("user/spaceUsageAndSubscriptionPlan?AUTHID=" + AppConfig.getAuthId()).enqueue(new Callback<SubscriptionResponse>() {
            @Override
            public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
                if (response.isSuccessful()) {
                    SubscriptionResponse myResponse = response.body();
                    // Status 1 means the body holds a Subscription to show; any other status shows
                    // the server's message as a Toast.
                    if (myResponse.getStatus() == 1) {
                        displaySubscription(myResponse.getValue());
                    } else {
                        Toast.makeText(SubscriptionActivity.this, myResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Only a 401 is handled: after a Toast, the user is sent to sign-in with
                    // FLAG_ACTIVITY_CLEAR_TOP and the current activity is finished.
                    if (response.code() == 401) {
                        Toast.makeText(SubscriptionActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();
                    }
                }

            }

            @Override
            public void onFailure(Call<SubscriptionResponse> call, Throwable t) {
                // Failures are logged and shown as a long Toast with the error message; the screen
                // is left as it is.
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SubscriptionActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Drives a ProgressBar through an Animation: each frame sets the progress to a point between
     * the start and end values.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float startValue;
        private float endValue;

        public ProgressBarAnimation(ProgressBar progressBar, float fromValue, float toValue) {
            this.progressBar = progressBar;
            this.startValue = fromValue;
            this.endValue = toValue;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Interpolates linearly between the two values by the interpolated fraction. For
            // example, start 0, end 70 and fraction 0.5 give 35. The int cast drops any fraction,
            // so 34.9 becomes 34.
            float value = startValue + (endValue - startValue) * interpolatedTime;
            progressBar.setProgress((int) value);
        }
    }
}
