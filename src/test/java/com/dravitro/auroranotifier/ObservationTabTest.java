/*
 * Exercises the observation tab, page 1 of MainActivity, and its dialogs against a
 * ReplacementServer, with the device placed at 69.65 N, 18.96 E. start() waits until the main page
 * has stored description_text, then switches the pager to page 1 and waits for its view. Helpers
 * write JPEGs with an EXIF orientation into the cache and seed other users' reports by uploading a
 * photo and posting an /Observation/ request. The tests cover the daily-count graph, plots and
 * cloud forecast, the report dialog's enabling rules and sending, low-probability warnings,
 * shared-photo intake, photo cards with likes and reports, points and the review prompt, and the
 * alert controls.
 */
package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import app.base.MultipartUploader;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ObservationTabTest {
    private ReplacementServer server;
    private MainActivity activity;
    private ObservationFragment page;

    @Before
    public void setUp() throws Exception {
        server = Phone.server();
        // Every test starts at this position; seeded reports use 69.7, 19.0 nearby.
        Phone.at(69.65, 18.96);
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main page stores the news and description of the server's current readings.
        Phone.waitUntil(() -> activity.app.prefs.contains("description_text"));
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // Both the page object and its view must exist before the tests look up controls inside
        // it.
        Phone.waitUntil(() -> activity.pagerAdapter.pages[1] != null && activity.pagerAdapter.pages[1].getView() != null);
        page = (ObservationFragment) activity.pagerAdapter.pages[1];
    }

    /** A JPEG in the cache, with an EXIF orientation. */
    private File jpeg(String name, int width, int height, int orientation) throws Exception {
        // The bitmap is a blank ARGB_8888 image compressed at quality 90; the EXIF tag is then
        // written into the saved file, so only the size and orientation differ between photos.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Someone else's report with a photo, straight to the server. */
    private void seedPhoto(String nick) throws Exception {
        File photo = jpeg(nick + ".jpg", 320, 240, ExifInterface.ORIENTATION_NORMAL);
        // The photo is uploaded before the report, so that the report's image_name names a file
        // the server already holds; readResponse finishes the upload first.
        MultipartUploader uploader = new MultipartUploader("https://uploads.example/receive.php", "utf-8", new HashMap<>());
        uploader.addFile("uploaded_file", photo);
        uploader.readResponse();
        ServiceClient client = new ServiceClient((AuroraApplication) RuntimeEnvironment.getApplication());
        // The uuid is set to the nick, so each seeded report carries a different uuid.
        client.jsonRequest = new JSONObject().put("location", "Tromsø").put("latitude", 69.7).put("longitude", 19.0)
                .put("nick", nick).put("when_seen", "just_now").put("amount", 3).put("uuid", nick)
                .put("image_name", photo.getName()).toString();
        // Anything other than "OK" fails here at the seeding step, not later in the test's
        // assertions.
        assertEquals("OK", client.request("/Observation/"));
    }

    private ObservationDialogFragment openReport() throws Exception {
        // The report dialog opens from the page's test_button under the tag "test"; idling the
        // looper lets its Dialog be created before it is returned.
        page.getView().findViewById(R.id.test_button).performClick();
        Phone.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("test") != null);
        shadowOf(Looper.getMainLooper()).idle();
        return (ObservationDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("test");
    }

    @Test
    public void observationsPerDayAndThePhotosButton() throws Exception {
        seedPhoto("anna");
        start();
        Phone.waitUntil(() -> page.observationGraph.getSeries().size() == 1);
        // One seeded report gives one series whose highest daily count is 1, so the axis top is
        // 100.
        assertEquals(1.0, page.observationGraph.getSeries().get(0).getHighestValueY(), 0);
        // The y axis reaches the next hundred above the highest daily count.
        assertEquals(100.0, page.observationGraph.getViewport().getMaxY(false), 0);
        // The photo button's visibility changes only after data arrives, so the test waits for it
        // instead of checking at once.
        Phone.waitUntil(() -> page.getView().findViewById(R.id.share_test_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void lightPlotsAndTheThreeDayCloudForecast() throws Exception {
        start();
        // One plot, titled "Kp:", and a visible three-day cloud forecast are expected for this
        // position.
        Phone.waitUntil(() -> page.plotGraphs.size() == 1 && page.forecastGraph.getVisibility() == View.VISIBLE);
        assertEquals("Kp:", ((TextView) page.plotTitles.get(0)).getText().toString());
        assertEquals("Cloud cover forecast, next 3 days (%):", page.forecastTitle.getText().toString());
    }

    @Test
    public void submitNeedsATimeAndTheConfirmationAndSendsTheReport() throws Exception {
        start();
        ObservationDialogFragment report = openReport();
        Dialog dialog = report.getDialog();
        Button submit = dialog.findViewById(R.id.observation_submit_button);
        // Submit is enabled only when a time is chosen and the location box is ticked: the box
        // alone leaves it off, adding just_now turns it on, and unticking turns it off again.
        assertFalse(submit.isEnabled());
        dialog.findViewById(R.id.location_confirm_check).performClick();
        assertFalse(submit.isEnabled());
        dialog.findViewById(R.id.just_now_button).performClick();
        assertTrue(submit.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.location_confirm_check)).performClick();
        assertFalse(submit.isEnabled());
        dialog.findViewById(R.id.location_confirm_check).performClick();
        // A photo changes the terms: the box is unticked, and choosing the time again is not enough.
        report.loadImage(Uri.fromFile(jpeg("own.jpg", 400, 300, ExifInterface.ORIENTATION_NORMAL)));
        assertFalse(submit.isEnabled());
        dialog.findViewById(R.id.just_now_button).performClick();
        assertFalse(submit.isEnabled());
        dialog.findViewById(R.id.location_confirm_check).performClick();
        assertTrue(submit.isEnabled());
        ((android.widget.RatingBar) dialog.findViewById(R.id.observationRatingBar)).setRating(4);
        ((TextView) dialog.findViewById(R.id.nick_name)).setText("ola");
        submit.performClick();
        Phone.waitUntil(() -> Phone.requests(server, "/Observation/") == 1);
        // substring(14) skips the 13-character "/Observation/" plus one more character, so the
        // rest parses as the JSON body.
        JSONObject sent = new JSONObject(server.requests().stream().filter(r -> r.startsWith("/Observation/")).findFirst().get().substring(14));
        assertEquals("just_now", sent.getString("when_seen"));
        assertEquals(4, sent.getInt("amount"));
        // The sent latitude must be 69.7 within 0.001, which the device's 69.65 would not pass.
        assertEquals(69.7, sent.getDouble("latitude"), 0.001);
        Phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sent".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // After "Sent", the typed nick is kept in prefs.
        assertEquals("ola", activity.app.prefs.getString("nick", null));
    }

    @Test
    public void aLowProbabilityAsksFirstAndAFailedSendSaysSo() throws Exception {
        start();
        // Taking the server down after start keeps the page's data loaded but makes the send fail.
        server.setDown(true);
        ObservationDialogFragment report = openReport();
        Dialog dialog = report.getDialog();
        dialog.findViewById(R.id.today_button).performClick();
        dialog.findViewById(R.id.location_confirm_check).performClick();
        // With maxKp at 1, submitting first asks the user to check the time and says the
        // probability is only 1%; confirming then sends to the downed server and brings up "Not
        // sent".
        activity.app.maxKp = 1f;
        dialog.findViewById(R.id.observation_submit_button).performClick();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please check the time of the observation", shadowOf(check).getTitle().toString());
        assertTrue(shadowOf(check).getMessage().toString().contains("The aurora probability at your position is only 1%"));
        check.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitUntil(() -> "Not sent".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    /**
     * Native graphics mode gives decoded bitmaps their real pixel sizes, which the preview-height
     * check depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSharedPhotoIsTurnedScaledUploadedAndSharedAfterwards() throws Exception {
        // The shared JPEG is 400x300 with a 90-degree EXIF turn and arrives as an ACTION_SEND
        // intent, so the activity opens the report dialog with it at start.
        File shared = jpeg("shared.jpg", 400, 300, ExifInterface.ORIENTATION_ROTATE_90);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))).setup().get();
        Phone.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("test") != null);
        shadowOf(Looper.getMainLooper()).idle();
        ObservationDialogFragment report = (ObservationDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("test");
        Dialog dialog = report.getDialog();
        // 400x300 turned 90 degrees stands 300 wide and 400 high, and the preview is twice that
        // height, 800; unturned it would be 300 high, doubled to 600.
        Bitmap preview = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
        // The EXIF turn makes the preview 800 high (600 without one).
        assertEquals(800, preview.getHeight());
        assertEquals("Change photo", ((Button) dialog.findViewById(R.id.observation_pick_button)).getText().toString());

        dialog.findViewById(R.id.just_now_button).performClick();
        CheckBox confirm = dialog.findViewById(R.id.location_confirm_check);
        confirm.performClick();
        // With a photo the confirm text ends with consent to the photo being shown; ticking
        // allows_keeping switches the wording to shown and kept.
        assertTrue(confirm.getText().toString().matches(".*\\S and that the photo may be shown to other users"));
        // Letting the photo be kept changes the terms: the box must be ticked again, not the time.
        dialog.findViewById(R.id.allows_keeping_check).performClick();
        assertTrue(confirm.getText().toString().matches(".*\\S and that the photo may be shown and kept"));
        dialog.findViewById(R.id.just_now_button).performClick();
        assertFalse(dialog.findViewById(R.id.observation_submit_button).isEnabled());
        confirm.performClick();
        dialog.findViewById(R.id.observation_submit_button).performClick();
        Phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sent".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The image count is polled after "Sent" until it reaches 1; a failed request in between
        // counts as not yet.
        Phone.waitUntil(() -> {
            try {
                return new JSONObject(new ServiceClient(activity.app).request("Get2:observation_stats_long")).getInt("number_of_images") == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // Accepting the Sent dialog starts a share intent whose stream is a content URI, not the
        // file URI that came in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /**
     * Opens the photo list from share_test_button under the tag "test_photo" and waits for at
     * least 11 children in its card container; child 3 is the text of the first card.
     */
    private ObservationDialog openPhotos() throws Exception {
        View button = page.getView().findViewById(R.id.share_test_button);
        Phone.waitUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        Phone.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("test_photo") != null);
        ObservationDialog photos = (ObservationDialog) activity.getSupportFragmentManager().findFragmentByTag("test_photo");
        Phone.waitUntil(() -> photos.cardContainer != null && photos.cardContainer.getChildCount() >= 3 + 8);
        return photos;
    }

    /**
     * Counts only the LinearLayout children, which hold a card's buttons, and returns child 0 of
     * the card-th one; returns null when there are fewer rows. Child 1 of the same row is the
     * report button.
     */
    private Button likeButton(ObservationDialog photos, int card) {
        int seen = 0;
        for (int i = 0; i < photos.cardContainer.getChildCount(); i++) {
            View child = photos.cardContainer.getChildAt(i);
            if (child instanceof LinearLayout && seen++ == card) {
                return (Button) ((LinearLayout) child).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void photoCardsLikesOnceAndReports() throws Exception {
        seedPhoto("anna");
        seedPhoto("bo");
        start();
        ObservationDialog photos = openPhotos();
        // The report seeded second is expected in the first card's text.
        assertTrue(((TextView) photos.cardContainer.getChildAt(3)).getText().toString().contains("reported by: bo"));
        likeButton(photos, 0).performClick();
        Phone.waitUntil(() -> Phone.requests(server, "image_reaction:like_image") == 1);
        // likedFlags[0] is set once the like has gone through.
        Phone.waitUntil(() -> photos.likedFlags[0]);
        photos.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // On reopening, the like is remembered; a second click must send no new like_image
        // request, checked after a 300 ms real-time pause.
        ObservationDialog again = openPhotos();
        assertTrue(again.likedFlags[0]);
        likeButton(again, 0).performClick();
        Thread.sleep(300);
        assertEquals(1, Phone.requests(server, "image_reaction:like_image"));

        // Reporting the second card needs the confirmation dialog's positive button before the
        // report_image request goes out.
        Button report = (Button) ((LinearLayout) likeButton(again, 1).getParent()).getChildAt(1);
        report.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitUntil(() -> Phone.requests(server, "image_reaction:report_image") == 1);
    }

    @Test
    public void manyPhotosEarnPointsAndTheReviewIsAskedOnce() throws Exception {
        for (int i = 0; i < 6; i++) {
            seedPhoto("p" + i);
        }
        start();
        // With 3 points stored, opening a list of six seeded photos adds one point, giving 4;
        // closing the list then asks for a review and records that it asked.
        activity.app.prefs.edit().putInt("user_points", 3).commit();
        ObservationDialog photos = openPhotos();
        assertEquals(4, activity.app.prefs.getInt("user_points", 0));
        photos.getDialog().cancel();
        Phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Do you enjoy Aurora Notifier? A review in the store helps a lot."
                        .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(activity.app.prefs.getBoolean("has_asked_review", false));
        // Accepting the prompt must set has_given_review.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitUntil(() -> activity.app.prefs.getBoolean("has_given_review", false));
    }

    @Test
    public void alertControlsThresholdHintPriceNewsAndMenus() throws Exception {
        start();
        // A stored 75 is the second entry of the nine; choosing the fifth stores 60.
        assertEquals(1, page.thresholdSpinner.getSelectedItemPosition());
        page.thresholdSpinner.setSelection(4);
        Phone.waitUntil(() -> activity.app.prefs.getInt("obervation_latitude_threshold", 0) == 60);

        // The alert is stored as on and the topic subscribed; setChecked(true) then a click turns
        // it off, clearing the preference, disabling the spinner and unsubscribing the topic, and
        // a second click restores all three.
        activity.app.prefs.edit().putBoolean("observation_alert", true).putBoolean("alertActive", false).commit();
        FirebaseMessaging.getInstance().subscribeToTopic("auroranotifier-messages2");
        page.alertCheckBox.setChecked(true);
        page.alertCheckBox.performClick();
        assertFalse(activity.app.prefs.getBoolean("observation_alert", true));
        assertFalse(page.thresholdSpinner.isEnabled());
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("auroranotifier-messages2"));
        page.alertCheckBox.performClick();
        Phone.waitUntil(() -> page.alertCheckBox.isChecked());
        assertTrue(activity.app.prefs.getBoolean("observation_alert", false));
        assertTrue(page.thresholdSpinner.isEnabled());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("auroranotifier-messages2"));

        // Showing the page again loads the news, which must start with the season message; the
        // price button leaves prem unset.
        page.onPageShown();
        Phone.waitUntil(() -> page.newsText.getVisibility() == View.VISIBLE);
        assertTrue(page.newsText.getText().toString().startsWith("Aurora season is here"));
        page.priceButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.app.prefs.getBoolean("prem", false));

        // About opens a dialog titled "About", and Recommend starts an ACTION_CHOOSER intent.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_recommend));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // Tapping the alert hint title moves the pager to page 2, the alerts tab.
        page.alertHintTitle.performClick();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
    }
}
