/*
 * Counts user points in SharedPreferences and, once the total passes 3, asks at most once for an
 * in-app Play review. maybeAskForReview starts an asynchronous review-flow request; when it
 * completes, a confirm dialog is shown, and a positive answer launches the review with the
 * ReviewInfo kept from that request. reviewManager and reviewInfo carry state between these
 * callbacks and are cleared after launch.
 */
package app.base;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.dravitro.auroranotifier.R;

public class ReviewPrompt {

    Activity activity;
    ReviewManager reviewManager = null;
    ReviewInfo reviewInfo = null;

    SharedPreferences prefs;

    public ReviewPrompt(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    /**
     * Read-add-write on one key, e.g. 2 stored plus 2 gives 4, which is enough for the next
     * maybeAskForReview.
     */
    public void addUserPoints(int points) {
        SharedPreferences.Editor _editor = prefs.edit();
        int _points = prefs.getInt("user_points", 0);
        _points = _points + points;
        _editor.putInt("user_points", _points);
        _editor.apply();
    }

    public void maybeAskForReview() {
        int _points = prefs.getInt("user_points", 0);
        boolean _hasAsked = prefs.getBoolean("has_asked_review", false);
        boolean _hasGiven = prefs.getBoolean("has_given_review", false);

        // The threshold is strict, so 3 points are not enough. has_asked_review is written before
        // the asynchronous request finishes, so a failed request or a not-now answer still
        // prevents any later prompt.
        if (_points > 3 && !_hasAsked && !_hasGiven) {
            requestReviewInfo();

            SharedPreferences.Editor _editor = prefs.edit();
            _editor.putBoolean("has_asked_review", true);
            _editor.apply();
        }
    }

    public void requestReviewInfo() {
        reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> showReviewDialog(task));
    }

    private void showReviewDialog(Task<ReviewInfo> task){
        // The dialog is shown only when the request succeeded; otherwise the task's exception is
        // cast to ReviewException.
        if (task.isSuccessful()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.review_request)
                    .setPositiveButton(R.string.review_yes, clickListener)
                    .setNegativeButton(R.string.review_not_now, clickListener)
                    .show();
            // The result is kept for the click listener, which launches only when both it and
            // reviewManager are set.
            reviewInfo = task.getResult();
        } else {
            ReviewException e = (ReviewException) task.getException();
            e.getErrorCode();
        }
    }

    /**
     * Shared by both buttons; only the positive button does anything here.
     */
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                if (reviewManager != null && reviewInfo != null) {
                    Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // has_given_review is set when the flow completes, without checking
                            // the task's outcome.
                            SharedPreferences.Editor _editor = prefs.edit();
                            _editor.putBoolean("has_given_review", true);
                            _editor.apply();
                        }
                    });
                    // Cleared at once so a repeated positive tap cannot launch the flow again.
                    reviewManager = null;
                    reviewInfo = null;
                }
            }
        }
    };
}
