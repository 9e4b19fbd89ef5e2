/*
 * Shows a dialog listing user-submitted aurora observation photos and lets the user like or report
 * each one. onCreateDialog sends an asynchronous observation_images request and opens the local
 * likes database. The response callback parses the JSON into parallel arrays and calls
 * showObservations, which downloads each image on a background thread and posts an
 * ObservationCardTask per image to a Handler. The cards share state kept here: lastCardView as the
 * layout anchor, footerView, likeCounts and likedFlags indexed by card position, and
 * isDialogActive, which cancelling clears to stop further downloads and card building.
 */
package com.dravitro.auroranotifier;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.base.LikesDatabaseHelper;
import app.base.ReviewPrompt;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObservationDialog extends DialogFragment {
    View dialogView = null;
    LocationManager locationManager = null;
    AuroraApplication application = null;
    boolean hasPendingRequest = false;
    String pendingUrl = null;
    boolean isDownloading = false;
    boolean isCancelled = false;
    boolean isRefreshing = false;
    String pendingSelection = null;
    int selectedIndex = -1;
    /**
     * View that the next card or the upgrade notice is placed below; it starts as a view from the
     * layout and advances to each card's button row.
     */
    View lastCardView;
    /**
     * Per-card like totals indexed by card position; likeImage increments an entry after a
     * successful like.
     */
    Integer[] likeCounts = null;
    /**
     * Per-card flags for likes that were stored locally or just succeeded; a true entry makes
     * likeImage return at once.
     */
    Boolean[] likedFlags = null;
    String sectionTitle = "";
    boolean isReviewPrompted = false;
    ReviewPrompt reviewPrompt = null;
    boolean showUpgradeText = false;
    File cacheFile = null;
    /**
     * Set when the dialog is created and cleared on cancel; the download loop and the card tasks
     * check it before doing work.
     */
    public boolean isDialogActive;
    int loadedCount = 0;
    TextView loadingView;
    /**
     * View kept at the bottom of the list by giving it a BELOW rule for the newest card; the
     * upgrade notice takes over this role.
     */
    View footerView;
    RelativeLayout cardContainer;

    /**
     * Handles the observation_images response; if the request fails or the JSON does not parse, no
     * cards are built and the loading text stays visible.
     */
    ServiceClient.ResponseCallback observationCallback = new ServiceClient.ResponseCallback() {
        @Override
        public void onResult(boolean success, String response) {
            if (success) {
                try {
                    ArrayList<Integer>    imageIds     = new ArrayList<>();
                    ArrayList<String>     descriptions = new ArrayList<>();
                    ArrayList<Integer>    likesCount   = new ArrayList<>();
                    ArrayList<String>     instagramURL = new ArrayList<>();

                    JSONObject obj = new JSONObject(response);
                    // Server timestamps are read as UTC in yyyy-MM-dd HH:mm:ss form.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    if (obj.has("observation_images")) {
                        JSONArray arr = (JSONArray) obj.get("observation_images");
                        for (int j = 0; j < arr.length(); j++) {
                            JSONObject o = arr.getJSONObject(j);
                            // Entries without image_id are skipped before anything is added, so
                            // the four lists keep the same length and one index names the same
                            // observation in each.
                            if (!o.has("image_id")) continue;

                            imageIds.add(o.getInt("image_id"));

                            Date timestamp = sdf.parse(o.getString("timestamp_utc"));
                            String nick  = o.getString("nick");
                            String when  = o.getString("when_seen");
                            String insta = o.has("instagram_url") ? o.getString("instagram_url") : null;

                            int likes = o.getInt("likes");
                            // Only just_now sightings get the parsed timestamp appended in
                            // parentheses.
                            String datetime = when.equals("just_now") ? " (" + timestamp.toString() + ")" : "";
                            // Nicknames containing "anonym" in any letter case get no credit; any
                            // other nick adds the reported-by label and the nick.
                            String reporter = !nick.toLowerCase().contains("anonym")
                                ? ", " + getString(R.string.app_observation_reported_by) + ": " + nick
                                : "";

                            // The caption is description, optional time, optional reporter, then a
                            // colon, for example "Bright arc, <reported-by label>: nick:".
                            descriptions.add(o.getString("description") + datetime + reporter + ":");
                            instagramURL.add(insta);
                            likesCount.add(likes);
                        }

                        // handed to showObservations()
                        Integer[] imageIdArray = imageIds.toArray(new Integer[0]);
                        String[] descArray = descriptions.toArray(new String[0]);
                        String[] instaArray = instagramURL.toArray(new String[0]);
                        // Kept on the dialog, and the same array goes to showObservations, so
                        // increments made by likeImage land in the array the cards were built
                        // from.
                        likeCounts = likesCount.toArray(new Integer[0]);
                        // One flag per card, all false at first; a card sets its entry true if
                        // my_likes already holds its image.
                        likedFlags = new Boolean[likesCount.size()];
                        for (int i = 0; i < likedFlags.length; i++) likedFlags[i] = false;

                        showObservations(imageIdArray, descArray, likeCounts, instaArray);
                    }

                    // Read after showObservations starts its thread; that thread reads
                    // showUpgradeText only once its download loop has finished.
                    if (obj.has("show_upgrade_text")) {
                        if (obj.getInt("show_upgrade_text") == 1)
                            showUpgradeText = true;
                        else
                            showUpgradeText = false;
                    }
                }
                catch (Exception e) {
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Cancelling lets the review prompt decide whether to ask, and clears isDialogActive so
        // the remaining downloads are skipped and pending card tasks return without building.
        requireDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
           @Override
            public void onCancel(DialogInterface dialog) {
                if (reviewPrompt != null) reviewPrompt.maybeAskForReview();
                isDialogActive = false;
            }
        });
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set before the request goes out so that card tasks posted later are not dropped.
        isDialogActive = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.aurora_observations, null);
        application = (AuroraApplication) this.getActivity().getApplicationContext();

        builder.setView(dialogView);
        cardContainer = dialogView.findViewById(R.id.cardContainer);
        // Cards start below iconView4, and the footer iconView2 is moved below each new card.
        lastCardView = dialogView.findViewById(R.id.iconView4);
        footerView = dialogView.findViewById(R.id.iconView2);
        loadingView = dialogView.findViewById(R.id.textView5);

        ServiceClient request = new ServiceClient(this.application);
        loadingView.setVisibility(View.VISIBLE);
        // The query has the form Get2:observation_images:<prem or
        // noprem>:Version=<versionCode>:Regid=<userId>.
        String regType = application.prefs.getBoolean("prem", false) ? "prem" : "noprem";
        String query = "Get2:observation_images:" + regType + ":Version=" + Integer.toString(application.versionCode) + ":Regid=" + application.userId;
        request.requestAsyncInternal(query, observationCallback, true);

        reviewPrompt = new ReviewPrompt(this.getActivity(), application.prefs);
        // Card tasks query this database for earlier likes, and likeImage inserts into it.
        dbHelper = new LikesDatabaseHelper(this.getActivity());
        likesDb = dbHelper.getWritableDatabase();

        return builder.create();
    }

    // Starts the image downloads.
    public void showObservations(Integer[] images, String[] descriptions, Integer[] likesCount, String[] instagramURL)  {
        // A Handler built here binds to the looper of the calling thread, so card tasks and the
        // upgrade notice run on whichever thread delivered the response.
        Handler handler = new Handler();
        boolean premium = application.prefs.getBoolean("prem", false);
        // The thread reads this local, not the field of the same name.
        boolean isReviewPrompted = application.prefs.getBoolean("has_asked_review", false);

        // Downloads on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Images download one after another; once the dialog is no longer active, the
                // remaining indexes are skipped while the loop runs on to its end.
                for (int j = 0; j < images.length; j++) {
                    if (isDialogActive) {
                        downloadImageCard(j, images[j], descriptions[j], likesCount[j], instagramURL[j], handler);
                    }
                }

                // The upgrade notice is shown only to non-premium users who were already asked for
                // a review, and only when the server sent show_upgrade_text 1.
                if (!premium && showUpgradeText &&isReviewPrompted) {
                    handler.post(new Runnable() {
                        public void run() {
                            Context context = getActivity();

                            if (context != null) {
                                TextView upgradeCard = new TextView(context);
                                String text = getString(R.string.app_observation_upgrade_premium);
                                upgradeCard.setText(Html.fromHtml(text));

                                // The Handler runs posts in order, so every card task posted
                                // during the loop has run by now and the notice lands below the
                                // last card.
                                View viewAbove = lastCardView;
                                RelativeLayout.LayoutParams upgParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                                );
                                upgradeCard.setId(View.generateViewId());
                                upgradeCard.setGravity(Gravity.CENTER);
                                upgradeCard.setTextSize(24);
                                upgradeCard.setTextColor(Color.RED);
                                // Puts 150 px of space above the notice and 300 px below it.
                                upgParams.setMargins(0, 150, 0, 300);
                                upgParams.addRule(RelativeLayout.BELOW, viewAbove.getId());
                                upgradeCard.setLayoutParams(upgParams);

                                RelativeLayout.LayoutParams upgFooterParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                                );
                                upgFooterParams.addRule(RelativeLayout.BELOW, upgradeCard.getId());
                                // The old footer is anchored under the notice, then footerView is
                                // repointed to the notice itself.
                                footerView.setLayoutParams(upgFooterParams);
                                footerView = upgradeCard;
                                cardContainer.addView(upgradeCard);
                            }
                        }
                    });
                }
            }
        }).start();

        // Review points: one above 5 observations, two above 10.
        if (reviewPrompt != null) {
            // The comparisons are strict: 6 to 10 images add one point, 11 or more add two, and 5
            // or fewer add none.
            if (images.length > 10) {
                reviewPrompt.addUserPoints(2);
            }
            else
            if (images.length > 5) {
                reviewPrompt.addUserPoints(1);
            }
        }
    }

    /**
     * Fetches one image over HTTP, scales it to 800 px wide at its own aspect ratio, and posts a
     * card task; a status other than 200 or any exception means no card for this index.
     */
    public void downloadImageCard(int index, int imageId, String description, int likesCount, String instagramURL, Handler handler) {
        try {
            URL imageUrl = new URL("https://api.example/get_image.php?id=" + Integer.toString(imageId));
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setRequestProperty("User-Agent", "AuroraNotifier 1.0");
            conn.setDoInput(true);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                int desiredWidth = 800;
                // Example: a 1600x1200 image gives a ratio of 0.75 and a height of 600 px.
                float aspectRatio = (float) bitmap.getHeight() / bitmap.getWidth();
                int desiredHeight = Math.round(aspectRatio * desiredWidth);
                Bitmap scaledImage = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);

                ObservationCardTask task = new ObservationCardTask(this, description, scaledImage, instagramURL, imageId, index, likesCount);
                // Posting moves view construction to the Handler's thread, because views must not
                // be touched from this download thread.
                handler.post(task);
            }
        }
        catch(Exception ex) {
        }
    }

    LikesDatabaseHelper dbHelper;
    SQLiteDatabase likesDb;

    /**
     * Sends a like for one image. On success it turns the button green, raises the card's count,
     * shows the icon, and records the like in my_likes so the card shows as liked next time. Taps
     * are ignored once likedFlags[index] is true, which is set either by the card from the local
     * table or by this method on success.
     */
    public void likeImage(int index, int imageId, Button like, ImageView icon, TextView likesTxt) {
        if (likedFlags != null && likedFlags[index]) return;
        ServiceClient request = new ServiceClient(this.application);
        try {
            JSONObject payload = new JSONObject();
            payload.put("image_id", imageId);
            payload.put("regid", application.userId);
            payload.put("current_user_id", application.prefs.getString("observation_id", ""));
            request.jsonRequest = payload.toString();

            request.requestAsyncInternal("image_reaction:like_image", new ServiceClient.ResponseCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    if (success) {
                        like.setTextColor(Color.GREEN);
                        if (likedFlags != null) likedFlags[index] = true;
                        if (likeCounts != null) {
                            // Example: a count of 3 becomes 4 and the text shows "+4".
                            likeCounts[index]++;
                            likesTxt.setText("+" + Integer.toString(likeCounts[index]));
                        }
                        icon.setVisibility(View.VISIBLE);
                        ContentValues values = new ContentValues();
                        values.put("image_id", imageId);
                        values.put("likes", 1);
                        // This stored row is what ObservationCardTask finds when the dialog is
                        // opened again.
                        likesDb.insert("my_likes", null, values);
                    }
                }
            }, true);
        } catch (Exception e) {
        }
    }

    /**
     * Asks for confirmation first; only Yes sends the report_image request, and a successful
     * response turns the report button green, while No just closes the prompt.
     */
    public void reportImage(int index, int imageId, Button report, Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setPositiveButton(R.string.app_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ServiceClient request = new ServiceClient(application);
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("image_id", imageId);
                    payload.put("regid", application.userId);
                    payload.put("current_user_id", application.prefs.getString("observation_id", ""));
                    request.jsonRequest = payload.toString();
                    request.requestAsyncInternal("image_reaction:report_image", new ServiceClient.ResponseCallback() {
                        @Override public void onResult(boolean success, String response) {
                            if (success) report.setTextColor(Color.GREEN);
                        }
                    }, true);
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton(R.string.app_no, null);
        builder.setMessage(Html.fromHtml(ctx.getString(R.string.app_observation_report_text))).setTitle(ctx.getString(R.string.app_observation_report_title));
        AlertDialog prompt = builder.create();
        prompt.show();
    }
}
