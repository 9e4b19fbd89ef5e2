/*
 * Shows a dialog in which the user reports an aurora sighting (a rating, when it was seen, a
 * location confirmation and optionally a nickname and a photo), then posts these as JSON and
 * uploads the photo separately. onCreateDialog inflates the layout and wires listeners that write
 * into the fragment's fields, and the submit button is enabled only once both a time and the
 * location confirmation are set. The location comes from coordinates stored in the application's
 * preferences and is reverse-geocoded by lookupLocationName. It can be refreshed through a
 * one-shot network location request. A chosen photo is rotated by its EXIF orientation, scaled,
 * shown as a thumbnail and written to a cache JPEG, which submitObservation uploads and shareImage
 * later watermarks and shares.
 */
package com.dravitro.auroranotifier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;

import app.base.MultipartUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ObservationDialogFragment extends DialogFragment {
    View dialogView = null;
    LocationManager locationManager = null;
    AuroraApplication app = null;
    Activity activity;

    /**
     * Set by lookupLocationName when no usable place name could be found; while it is true,
     * onCreateDialog keeps the location button hidden.
     */
    boolean geocodeFailed = false;
    /**
     * Place name shown in the label and sent with the report; null means unknown, and
     * submitObservation then sends "(unknown)" instead.
     */
    String location = null;
    boolean hasRating = false;
    /**
     * locationChecked and timeChosen together gate the submit button: the checkbox listener and
     * markTimeChosen each enable it only when the other flag is already true.
     */
    boolean locationChecked = false;
    boolean timeChosen = false;
    /**
     * When either this URI or pickImageOnResume is set before the dialog is built, the wide layout
     * is used and the details section opens at once. Each is consumed a single time in onStart.
     */
    public Uri pendingImageUri = null;
    public boolean pickImageOnResume = false;
    /**
     * Either "just_now" or "today" once a radio button is tapped; it is sent as when_seen.
     */
    String whenSeen = null;
    /**
     * Stays at -1 until the rating bar reports a change, then holds the rounded star count that is
     * sent as amount.
     */
    int rating = -1;
    /**
     * Photo-keeping consent from its checkbox; it changes the confirmation wording and is sent as
     * 1 or 0.
     */
    boolean allowsKeeping = false;
    boolean hasImage = false;

    ImageView previewImage;
    EditText nickInput;
    Button submitButton;
    boolean detailsVisible = false;
    /**
     * Cache JPEG written by loadImage. When it is non-null, submitObservation adds image_name and
     * starts the upload, and the success dialog offers sharing.
     */
    File imageFile = null;
    /**
     * Shown after the place name. It is set only when geocoding yields an admin area, to the
     * latitude rounded to a whole number (60.6 gives 61), and otherwise keeps its last value.
     */
    int approximateDistance = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = requireActivity().getLayoutInflater();
        // The wide layout is chosen only when a photo flow was requested before the dialog is
        // built, because onStart clears both flags afterwards.
        if (!pickImageOnResume && pendingImageUri == null) {
            dialogView = inflater.inflate(R.layout.dialog_observation, null);
        } else {
            dialogView = inflater.inflate(R.layout.dialog_observation_wide, null);
        }

        // The application object supplies the shared preferences and maxKp that the rest of the
        // fragment reads.
        app = (AuroraApplication)(getActivity().getApplicationContext());
        activity = getActivity();

        builder
            .setView(dialogView);

        submitButton = dialogView.findViewById(R.id.observation_submit_button);
        final Button pickButton = dialogView.findViewById(R.id.observation_pick_button);
        final CheckBox locationCheck = dialogView.findViewById(R.id.location_confirm_check);
        final CheckBox allowsKeepingCheck = dialogView.findViewById(R.id.allows_keeping_check);

        previewImage = dialogView.findViewById(R.id.preview_image);

        // The label string is passed through Html.fromHtml, so any markup in the resource is
        // rendered rather than shown as text.
        allowsKeepingCheck.setText(Html.fromHtml(getString(R.string.allows_keeping)));
        allowsKeeping = false;

        hasImage = false;

        final TextView locationTextView = dialogView.findViewById(R.id.location_text_view);
        final Button locationButton = dialogView.findViewById(R.id.location_button);
        nickInput = dialogView.findViewById(R.id.nick_name);

        // Geocoding runs here, before the label is filled, and it also sets geocodeFailed and
        // possibly approximateDistance.
        location = lookupLocationName();

        String nick = app.prefs.getString("nick", null);
        if (nick != null) {
            nickInput.setText(nick);
        }

        if (location != null) {
            updateLocationLabel();
        } else {
            locationTextView.setText(getString(R.string.location) + ": " + getString(R.string.location_unknown));
            // Without permission or without stored coordinates, geocodeFailed stays false, so the
            // user is offered the button to fetch a position.
            if (!geocodeFailed) {
                locationButton.setVisibility(View.VISIBLE);
            }
            locationCheck.setText(getString(R.string.i_am_sure));
        }

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without coarse location permission this asks for it under request code 201
                // instead of requesting a fix.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 201);

                } else {
                    requestLocation();
                }
            }
        });

        locationCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking enables submit only if a time was already chosen. Unchecking always
                // disables it.
                if (((CheckBox) view).isChecked()) {
                    if (timeChosen) {
                        submitButton.setEnabled(true);
                    }
                    locationChecked = true;
                } else {
                    submitButton.setEnabled(false);
                    locationChecked = false;
                }
            }
        });

        allowsKeepingCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning consent on changes the wording the user confirms, so the location
                // confirmation is cleared and submit disabled until it is ticked again. Turning it
                // off only rewrites the text.
                if (((CheckBox) view).isChecked()) {
                    allowsKeeping = true;
                    ((CheckBox)(dialogView.findViewById(R.id.location_confirm_check))).setChecked(false);
                    locationChecked = false;
                    submitButton.setEnabled(false);
                    updateLocationText();
                } else {
                    allowsKeeping = false;
                    updateLocationText();
                }
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
                // Only maxKp strictly between -0.5 and 2.5 triggers the confirmation step: 1.0
                // asks first, while 3.0 or -1.0 submits at once.
                boolean lowChance = app.maxKp > -0.5f && app.maxKp < 2.5f;
                String message = "";
                message += "<p>" + getString(R.string.makes_no_difference) + "</p>";

                if (lowChance) {
                    message += "<p>" + getString(R.string.aurora_low_alert_body, app.maxKp) + "</p>";

                    builder
                            .setMessage(Html.fromHtml(message))
                            .setTitle(getString(R.string.please_check_time_of_observation));

                    // Continuing submits; the negative button has no listener, so it only closes
                    // the confirmation.
                    builder
                            .setPositiveButton(R.string.continue_anyway, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitObservation();
                                }
                            });

                    builder
                            .setNegativeButton(R.string.do_not_send, null);

                    AlertDialog dialog = builder.create();

                    dialog.show();

                } else {
                    submitObservation();
                }
            }
        });

        pickButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 pickImage();
             }
        });

        final Button detailsButton = dialogView.findViewById(R.id.details_button);
        final TextView detailsLabel1 = dialogView.findViewById(R.id.details_label1);
        final TextView detailsLabel2 = dialogView.findViewById(R.id.details_label2);

        detailsButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // Toggles the same six views between visible and gone and swaps the button
                 // caption to match.
                 if (!detailsVisible) {
                     pickButton.setVisibility(View.VISIBLE);
                     previewImage.setVisibility(View.VISIBLE);
                     detailsLabel1.setVisibility(View.VISIBLE);
                     detailsLabel2.setVisibility(View.VISIBLE);
                     nickInput.setVisibility(View.VISIBLE);
                     allowsKeepingCheck.setVisibility(View.VISIBLE);

                     detailsButton.setText(getString(R.string.hide_details));
                     detailsVisible = true;
                 } else {
                     pickButton.setVisibility(View.GONE);
                     previewImage.setVisibility(View.GONE);
                     detailsLabel1.setVisibility(View.GONE);
                     detailsLabel2.setVisibility(View.GONE);
                     nickInput.setVisibility(View.GONE);
                     allowsKeepingCheck.setVisibility(View.GONE);

                     detailsButton.setText(getString(R.string.show_details));
                     detailsVisible = false;
                 }
             }
        });

        final RatingBar ratingBar = dialogView.findViewById(R.id.observationRatingBar);
        final TextView ratingText = dialogView.findViewById(R.id.rating_label);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float ratingFloat, boolean isFirst) {
                // The float rating is rounded to a whole star count before it is stored and mapped
                // to a label; values outside 0 to 5 leave the label text unchanged.
                int rating = Math.round(ratingFloat);

                ObservationDialogFragment.this.rating = rating;

                switch (rating) {
                    case 1: ratingText.setText(getString(R.string.rating) + ": " + getString(R.string.ratingDisappointing)); break;
                    case 2: ratingText.setText(getString(R.string.rating) + ": " + getString(R.string.ratingPassable)); break;
                    case 3: ratingText.setText(getString(R.string.rating) + ": " + getString(R.string.ratingExciting)); break;
                    case 4: ratingText.setText(getString(R.string.rating) + ": " + getString(R.string.ratingEpic)); break;
                    case 5: ratingText.setText(getString(R.string.rating) + ": " + getString(R.string.ratingLastMonthSmth));  break;
                    case 0: ratingText.setText(getString(R.string.rating) + ": " + getString(R.string.ratingNoAurora));  break;
                }

                // A positive rating sets hasRating and one text colour; zero clears it and uses
                // another.
                if (rating > 0) {
                    hasRating = true;
                    ratingText.setTextColor(0xff00ffff);
                } else {
                    hasRating = false;
                    ratingText.setTextColor(0xffff0000);
                }
            }
        });

        final RadioButton justNowButton = dialogView.findViewById(R.id.just_now_button);
        final RadioButton todayButton = dialogView.findViewById(R.id.today_button);
        justNowButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // markTimeChosen may enable submit, provided the location is already confirmed.
                markTimeChosen();
                whenSeen = "just_now";
            }
        });

        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                markTimeChosen();
                whenSeen = "today";
            }
        });

        // In the photo flows the details section is opened programmatically so that the preview
        // and pick button are visible when the image arrives.
        if (pickImageOnResume || pendingImageUri != null) {
            detailsButton.callOnClick();
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void onSelectionCleared() {
    }

    public void updateLocationLabel() {
        // Returns early when called before onCreateDialog has inflated the view, for example from
        // the location listener.
        if (dialogView == null) return; // still not created..

        final CheckBox locationCheck = dialogView.findViewById(R.id.location_confirm_check);

        TextView locationTextView = dialogView.findViewById(R.id.location_text_view);
        Button locationButton = dialogView.findViewById(R.id.location_button);

        if (location != null) {
            float oneDecimalDigitLatitude = app.prefs.getFloat("lastLatitude", -300.0f);
            int roundedLatitude = Math.round(oneDecimalDigitLatitude * 10.0f);

            // For the German locale the distance label is used as written; for every other
            // language it is lowercased to sit mid-sentence.
            if (Locale.getDefault().getLanguage().equals("de")) {
                locationTextView.setText(getString(R.string.location) + ": " + location + " (" + getString(R.string.distance_from_aurora) + ": ~" + approximateDistance + ")");
            } else {
                locationTextView.setText(getString(R.string.location) + ": " + location + " (" + getString(R.string.distance_from_aurora).toLowerCase() + ": ~" + approximateDistance + ")");
            }
        }

        // The checkbox text is refreshed even when the location is still null.
        updateLocationText();
    }

    public String lookupLocationName() {
        // Returns null without touching geocodeFailed when permission is missing.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // -300 is the default for "no stored coordinate"; real latitudes and longitudes never go
        // below -180, so the -250 test below separates the two.
        float lat = app.prefs.getFloat("lastLatitude", -300.0f);
        float lng = app.prefs.getFloat("lastLongitude", -300.0f);

        if (Geocoder.isPresent()) {
            if (lat > -250 && lng > -250) {
                Geocoder gcd = new Geocoder(getActivity());
                List<Address> addresses = null;
                try {
                    // Asks for at most one address. Any exception leaves addresses null, which is
                    // then treated as a geocoding failure.
                    addresses = gcd.getFromLocation(lat, lng, 1);
                } catch (Exception ex) { }

                if (addresses != null && addresses.size() > 0) {
                    // only the first result is considered
                    for (Address address : addresses) {
                        // The admin area is preferred, then the feature name. If the first address
                        // has neither, the lookup counts as failed.
                        if (address.getAdminArea() != null) {
                            geocodeFailed = false;
                            approximateDistance = Math.round(lat);
                            return address.getAdminArea();
                        } else if (address.getFeatureName() != null) {
                            geocodeFailed = false;
                            return address.getFeatureName();
                        } else {
                            geocodeFailed = true;
                            return  null;
                        }
                    }
                } else {
                    geocodeFailed = true;
                }
            }
        } else {
            geocodeFailed = true;
        }

        return null;
    }

    public String getShareText() {
        return activity.getString(R.string.share_aurora_body);
    }

    public void requestLocation() {
        // Unregistering the previous listener first keeps repeated taps from stacking
        // registrations on the same listener.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Only the network provider is used. If permission is missing or that provider is off,
        // nothing is requested and the button stays visible.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Zero minimum time and distance mean the first available fix is delivered, and the
            // listener then unregisters itself.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Unregisters on the first fix, so each requestLocation call yields at most one
            // update.
            if (locationManager != null) locationManager.removeUpdates(locationListener);

            // The fix is persisted because lookupLocationName, updateLocationText and
            // submitObservation all read coordinates from preferences rather than from this
            // object.
            SharedPreferences.Editor editor = app.prefs.edit();
            editor.putFloat("lastLatitude", (float) location.getLatitude());
            editor.putFloat("lastLongitude", (float) location.getLongitude());
            editor.apply();

            ObservationDialogFragment.this.location = lookupLocationName();

            if (ObservationDialogFragment.this.location != null) {
                ObservationDialogFragment.this.updateLocationLabel();
            }

            // The button is hidden once a fix arrives, even if geocoding it produced no name.
            Button locationButton = dialogView.findViewById(R.id.location_button);
            locationButton.setVisibility(View.GONE);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void markTimeChosen() {
        if (locationChecked) {
            submitButton.setEnabled(true);
        }
        timeChosen = true;
    }

    public boolean sending = false;

    /**
     * Returns a new bitmap rotated about the origin by the given degrees, with filtering on; the
     * matrix also sets the output size, so 90 degrees swaps width and height.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle){
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Reads the EXIF orientation, decodes and rotates the image, then scales it so the shorter
     * side is 1200 px. It shows a thumbnail, saves the large version as JPEG to the cache and
     * resets the location confirmation. Any exception ends the method early, leaving the earlier
     * image state in place.
     */
    public void loadImage(Uri selectedImage) {
        final ImageView observationImage= dialogView.findViewById(R.id.preview_image);

        try {
            InputStream imageStream;
            // Stays -1 if the EXIF stream cannot be read, which falls into the default case with
            // no rotation.
            int orientation = -1;

            try (InputStream exifStream = getActivity().getContentResolver().openInputStream(selectedImage)) {
                ExifInterface exif = new ExifInterface(exifStream);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            float angle;
            int maxSize;
            // Rotated images get a thumbnail 800 px high, while all others get 600 px.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90f; maxSize = 800;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = -90f; maxSize = 800;
                    break;

                default:
                    angle = 0f; maxSize = 600;
            }

            imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
            imageStream.close();
            Bitmap currentBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);

            currentBitmap = rotateBitmap(currentBitmap, angle);

            int originalWidth = currentBitmap.getWidth();
            int originalHeight = currentBitmap.getHeight();
            // The ratio is taken after rotation. For 4000x3000 it is 1.333, giving 1600x1200; for
            // 3000x4000 it is 0.75, so the width of 900 is below 1200 and the result becomes
            // 1200x1600.
            float ratio = (float) originalWidth / (float) originalHeight;
            float actualWidth = 1200 * ratio;
            float actualHeight = 1200;

            if (actualWidth < 1200) {
                actualHeight = 1200 / ratio;
                actualWidth = 1200;
            }

            Bitmap largeBitmap = Bitmap.createScaledBitmap(currentBitmap, Math.round(actualWidth), Math.round(actualHeight), true);
            // The thumbnail is maxSize high and keeps the ratio, so a 4000x3000 unrotated photo
            // gives 800x600.
            Bitmap thumbnail = Bitmap.createScaledBitmap(largeBitmap, Math.round(maxSize * ratio), maxSize, true);

            observationImage.setImageBitmap(thumbnail);

            Button pickButton = dialogView.findViewById(R.id.observation_pick_button);
            pickButton.setText(getString(R.string.change_photo));

            // createTempFile picks a fresh name on each call, so every newly chosen photo goes to
            // its own file in the cache directory.
            File tempFile = File.createTempFile("myimage", ".jpg", getActivity().getCacheDir());
            ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
            // The large bitmap, not the thumbnail, is what gets saved, uploaded and later shared.
            largeBitmap.compress(Bitmap.CompressFormat.JPEG, 95, imageOutput);
            byte[] imageBytes = imageOutput.toByteArray();

            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(imageBytes);
            fos.flush();
            fos.close();

            imageFile = tempFile;
            hasImage = true;
            updateLocationText(); // add photo condition to location confirm

            // The confirmation text now mentions the photo, so the user must tick it again before
            // submit is enabled.
            CheckBox locationCheck = dialogView.findViewById(R.id.location_confirm_check);
            locationCheck.setChecked(false);
            locationChecked = false;
            submitButton.setEnabled(false);
        } catch (Exception e) {
        }
    }

    public void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser result comes back through onActivityResult, which matches request code 101.
        startActivityForResult(Intent.createChooser(intent, "Choose Picture"), 101);
    }

    /**
     * Builds the JSON report from the fields and preferences and sends it asynchronously. It saves
     * the nickname and, when a photo exists, uploads the image on a background thread. The upload
     * starts whatever the report's outcome, and even if building the JSON throws.
     */
    public void submitObservation() {
        ServiceClient client = new ServiceClient(this.app);

        try {
            JSONObject params = new JSONObject();

            if (location != null) {
                params.put("location", location);
            } else {
                params.put("location", "(unknown)");
            }

            float lat = app.prefs.getFloat("lastLatitude", -300.0f);
            float lng = app.prefs.getFloat("lastLongitude", -300.0f);

            if (lat > -250 && lng > -250) {
                // Rounds to one decimal and then moves 0.1 up when the true value lies within 0.02
                // of that: 60.17 gives 60.2 (off by 0.03), while 60.21 rounds to 60.2 (off by
                // 0.01) and becomes 60.3.
                float oneDecimalLat = Math.round(lat * 10.0f) / 10.0f;

                if (Math.abs(lat - oneDecimalLat) < 0.02) {
                    oneDecimalLat = (float) (oneDecimalLat + 0.1);
                }

                float oneDecimalLng = Math.round(lng * 10.0f) / 10.0f;

                if (Math.abs(lng - oneDecimalLng) < 0.02) {
                    oneDecimalLng = (float) (oneDecimalLng + 0.1);
                }

                params.put("latitude", oneDecimalLat);
                params.put("longitude", oneDecimalLng);
            } else {
                // Without stored coordinates the -300 sentinel is sent for both values.
                params.put("latitude", -300.0);
                params.put("longitude", -300.0);
            }

            String nickName = nickInput.getText().toString();
            params.put("nick", nickName);

            // Missing preference entries are sent as the literal "none".
            params.put("firebase_id", app.prefs.getString("regId", "none"));
            params.put("when_seen", whenSeen);
            params.put("amount", rating);
            params.put("uuid", app.prefs.getString("observation_id", "none"));
            params.put("allowsKeeping", allowsKeeping ? 1 : 0);
            params.put("latest_local_probability", app.maxKp);

            if (imageFile != null) {
                params.put("image_name", imageFile.getName());
            }

            // The request body must be set on the client before requestAsync is called.
            client.jsonRequest = params.toString();

            client.requestAsync("/Observation/", new ServiceClient.ResponseCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    // Only a response of exactly "OK" counts as success; the success flag is not
                    // consulted.
                    if (response.equals("OK")) {
                        Dialog dialog = ObservationDialogFragment.this.requireDialog();
                        if (dialog != null) {
                            // Cancelling fires the listener installed in onStart, which stops
                            // location updates and resets sending.
                            dialog.cancel();
                        }

                        AlertDialog.Builder builder= new AlertDialog.Builder(activity);

                        // The share button is offered only when a photo was attached.
                        if (imageFile != null) {
                            builder.setPositiveButton(R.string.share_aurora_photo, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        shareImage();
                                    }
                                });
                            builder.setNegativeButton(R.string.maybe_later, null);

                            builder.setMessage(Html.fromHtml("<p>" + activity.getString(R.string.observation_success) + "</p><p>" + activity.getString(R.string.observation_success_extra) + "</p>"))
                                    .setTitle(activity.getString(R.string.observation_success_title));
                        } else {
                            builder.setMessage(activity.getString(R.string.observation_success))
                                    .setTitle(activity.getString(R.string.observation_success_title));
                        }

                        AlertDialog resultDialog = builder.create();
                        resultDialog.show();


                    } else {
                        AlertDialog.Builder builder= new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getString(R.string.observation_failure))
                               .setTitle(activity.getString(R.string.observation_failure_title));

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });

            // Store the name
            SharedPreferences.Editor editor = app.prefs.edit();
            // The nickname is saved after the request is started, so the next dialog pre-fills it.
            editor.putString("nick", nickName);
            editor.apply();

        } catch (Exception ex) {
        }

        if (imageFile != null) {
            new Handler();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("User-Agent", "AuroraNotifier image upload");

                        // Posts the file as multipart field "uploaded_file" to a fixed address
                        // with a custom User-Agent. The same file name goes in the JSON as
                        // image_name, and upload errors are dropped.
                        MultipartUploader uploader = new MultipartUploader("https://uploads.example/receive.php", "utf-8", headers);
                        uploader.addFile("uploaded_file", imageFile);
                        uploader.readResponse();
                    } catch (Exception e) {
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Rebuilds the confirmation checkbox text from the current location and photo state, appending
     * a photo clause whose wording depends on allowsKeeping.
     */
    public void updateLocationText() {
        CheckBox locationCheck = dialogView.findViewById(R.id.location_confirm_check);
        String pictureComponent = "";

        if (hasImage) {
            if (allowsKeeping) {
                pictureComponent = getString(R.string.location_confirms_photo_usage_keeping);
            } else {
                pictureComponent = getString(R.string.location_confirms_photo_usage);
            }
        }

        if (location != null) {
            float lat = app.prefs.getFloat("lastLatitude", -300.0f);
            float lng = app.prefs.getFloat("lastLongitude", -300.0f);

            // The same rounding as submitObservation, so the coordinates the user confirms match
            // those sent. With two decimals, 60.21 is shown as 60.30.
            float oneDecimalLat = Math.round(lat * 10.0f) / 10.0f;
            if (Math.abs(lat - oneDecimalLat) < 0.02) {
                oneDecimalLat = (float) (oneDecimalLat + 0.1);
            }

            float oneDecimalLng = Math.round(lng * 10.0f) / 10.0f;
            if (Math.abs(lng - oneDecimalLng) < 0.02) {
                oneDecimalLng = (float) (oneDecimalLng + 0.1);
            }

            locationCheck.setText(Html.fromHtml(getString(R.string.location_confirms_position, String.format(Locale.US, "%1.2f,%1.2f", oneDecimalLat, oneDecimalLng)) + pictureComponent));

        } else {
            // With no location, only the generic assurance plus any photo clause is shown.
            locationCheck.setText(Html.fromHtml(getString(R.string.i_am_sure) + pictureComponent));
        }
    }



    /**
     * Watermarks the saved photo, writes it to a fixed cache path and hands it to a send intent
     * through a FileProvider URI. Failures after decoding are silently dropped.
     */
    public void shareImage() {
        Intent intent = new Intent(Intent.ACTION_SEND);

        Bitmap watermarkedBitmap = addWatermark(BitmapFactory.decodeFile(imageFile.getAbsolutePath()), Color.BLACK);
        File destDir = app.getCacheDir();

        try {
            File dir = new File(app.getCacheDir(), "images");
            dir.mkdirs();
            // The fixed name means each share overwrites the previous shared file.
            File shareFile = new File(dir, "to-share-aurora.jpg");

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bo);
            byte[] shareImageBytes = bo.toByteArray();

            FileOutputStream fos = new FileOutputStream(shareFile);
            fos.write(shareImageBytes);
            fos.flush();
            fos.close();

            // The authority must match the FileProvider declared for the app, and the file must
            // lie under a path that provider exposes.
            Uri attachmentUri = FileProvider.getUriForFile(app, "com.dravitro.auroranotifier.fileprovider", shareFile);

            intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            intent.setType("image/jpeg");
            // Grants the receiving app read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String shareBody = getShareText();
            String subject = activity.getString(R.string.share_aurora_subject);
            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            // The intent is started directly rather than through a chooser.
            activity.startActivity(intent);
        } catch (Exception ex) {

        }
    }

    /**
     * Returns a copy of src with an 80 px strip of backgroundColor added below it. The share text
     * is drawn in green, centred and wrapped within 1100 px.
     */
    public Bitmap addWatermark(Bitmap src, int backgroundColor) {
        int w = src.getWidth();
        int h = src.getHeight() + 80;
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(src, 0, 0, new Paint());

        String shareText = getShareText();

        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
        paint.setTextSize(25);
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        Rect bounds = new Rect();
        paint.getTextBounds(shareText, 0, shareText.length(), bounds);
        // Centres the 1100 px text box horizontally; for a 1200 px wide photo x is 50, and y
        // starts 10 px into the added strip.
        int x = (canvas.getWidth() / 2) - 550;
        int y = canvas.getHeight() - 70;

        int width = 1100;
        // The StaticLayout wraps and centres the text within the 1100 px width; the bounds
        // measured above do not affect placement.
        StaticLayout textLayout = new StaticLayout(
                shareText, paint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        canvas.save();
        canvas.translate(x, y); //position the text
        textLayout.draw(canvas); // draw into the canvas
        canvas.restore();

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Installed on each start so that any cancellation stops pending location updates.
        this.requireDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                }

                sending = false;
            }
        });

        // Each flag is cleared when it is used, so the picker opens and the pending image loads
        // only once, not on every restart.
        if (pickImageOnResume) {
            pickImageOnResume = false;
            pickImage();
        }

        if (pendingImageUri != null) {
            loadImage(pendingImageUri);

            pendingImageUri = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only successful results for request code 101 are loaded, using the content URI returned
        // by the picker.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            loadImage(imageReturnedIntent.getData());
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
