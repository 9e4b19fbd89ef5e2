/*
 * Builds one observation card on the UI thread from an already downloaded bitmap and appends it
 * below the previous card in the dialog's card container. The dialog's download thread creates one
 * task per downloaded image and posts it through a Handler. run() reads and then rewrites the
 * dialog's shared lastCardView, so cards chain vertically in the order their tasks run, and it
 * moves the footer below the newest card. Each card holds its text, an optional link, the image
 * and a row with like and report buttons plus a like icon and count. The listeners on that row
 * call back into the dialog by index and image id.
 */
package com.dravitro.auroranotifier;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ObservationCardTask implements Runnable {
    final String text;
    final Bitmap image;
    final String instagramUrl;
    final int imageId;
    /**
     * Position of this image in the dialog's likeCounts and likedFlags arrays.
     */
    final int index;
    /**
     * Like count from the server response; zero hides the like icon and blanks the count text.
     */
    final int likeCount;
    final ObservationDialog dialog;

    ObservationCardTask(ObservationDialog dialog, String text, Bitmap image,
                        String instagramUrl, int imageId, int index, int likeCount) {
        this.dialog = dialog;
        this.text = text;
        this.image = image;
        this.instagramUrl = instagramUrl;
        this.imageId = imageId;
        this.index = index;
        this.likeCount = likeCount;
    }

    @Override
    public void run() {
        // Skips building when the dialog was cancelled after the download finished, because the
        // cancel listener clears isDialogActive.
        if (!dialog.isDialogActive) return;

        Context context = dialog.getActivity();
        // getActivity() returns null once the fragment is detached, and every view below needs a
        // context.
        if (context == null) return;

        TextView message = new TextView(context);
        TextView instaLink = new TextView(context);
        ImageView imgView = new ImageView(context);

        // Generated ids are needed because the views below position one another with
        // RelativeLayout.BELOW rules that refer to these ids.
        message.setId(View.generateViewId());
        instaLink.setId(View.generateViewId());
        imgView.setId(View.generateViewId());

        message.setText(text);
        imgView.setImageBitmap(image);

        // Both a missing URL and the literal text "null" hide the link row.
        if (instagramUrl != null && !instagramUrl.equals("null")) {
            instaLink.setText(Html.fromHtml("<u>Show in Instagram</u>"));
            instaLink.setClickable(true);
            instaLink.setFocusable(true);
            instaLink.setTextColor(Color.GREEN);
            instaLink.setOnClickListener(new OpenInstagramListener(this, instagramUrl));
        } else {
            instaLink.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchors this card under the previous card's button row, or under the anchor view found
        // in onCreateDialog for the first card.
        msgParams.addRule(RelativeLayout.BELOW, dialog.lastCardView.getId());
        msgParams.setMargins(0, 40, 0, 0);
        message.setLayoutParams(msgParams);

        RelativeLayout.LayoutParams linkParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linkParams.addRule(RelativeLayout.BELOW, message.getId());
        linkParams.setMargins(0, 40, 0, 0);
        instaLink.setLayoutParams(linkParams);

        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgParams.addRule(RelativeLayout.BELOW, instaLink.getId());
        imgView.setLayoutParams(imgParams);
        imgView.setScaleType(ImageView.ScaleType.CENTER);

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.BELOW, imgView.getId());

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setLayoutParams(buttonParams);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setId(View.generateViewId());

        RelativeLayout.LayoutParams itemParams;
        itemParams = new RelativeLayout.LayoutParams(150, 100);
        Button likeButton = new Button(context);
        itemParams.setMargins(20, 0, 10, 0);

        // Any row in the local my_likes table for this image id means it was liked before, so the
        // button turns green and likedFlags is set, which makes likeImage ignore further taps.
        String[] whereParams = new String[] { Integer.toString(imageId) };
        Cursor cursor = dialog.likesDb.query("my_likes", null, "image_id = ?", whereParams, null, null, null);
        boolean reacted = (cursor.getCount() > 0);
        cursor.close();

        likeButton.setTextSize(9);
        likeButton.setLayoutParams(itemParams);
        likeButton.setText(context.getString(R.string.app_observation_click_to_like));

        if (reacted) {
            likeButton.setTextColor(Color.GREEN);
            dialog.likedFlags[index] = true;
        }

        likeButton.setId(View.generateViewId());
        buttonLayout.addView(likeButton);

        Button reportButton = new Button(context);
        itemParams = new RelativeLayout.LayoutParams(190, 100);
        itemParams.setMargins(0, 0, 0, 0);
        reportButton.setTextSize(9);
        reportButton.setLayoutParams(itemParams);
        reportButton.setText(context.getString(R.string.app_observation_report_inappropriate));
        reportButton.setId(View.generateViewId());
        reportButton.setOnClickListener(new ReportClickListener(this, reportButton, context));
        buttonLayout.addView(reportButton);

        ImageView reactImage = new ImageView(context);
        itemParams = new RelativeLayout.LayoutParams(100, 100);
        itemParams.setMargins(0, 0, 0, 0);
        reactImage.setLayoutParams(itemParams);
        reactImage.setId(View.generateViewId());
        reactImage.setImageDrawable(dialog.getResources().getDrawable(R.drawable.ic_aurora_velolike, null));
        // With no likes the icon starts hidden; likeImage makes it visible after a successful
        // like.
        if (likeCount == 0) reactImage.setVisibility(View.GONE);
        buttonLayout.addView(reactImage);

        TextView reactionCount = new TextView(context);
        itemParams = new RelativeLayout.LayoutParams(200, RelativeLayout.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(0, 0, 0, 0);
        reactionCount.setLayoutParams(itemParams);
        reactionCount.setId(View.generateViewId());
        // Example: likeCount 3 shows "+3", while zero shows empty text.
        if (likeCount == 0)
            reactionCount.setText("");
        else
            reactionCount.setText("+" + Integer.toString(likeCount));
        buttonLayout.addView(reactionCount);

        // Attached only now because the listener needs the icon and count views, which the like
        // callback updates.
        likeButton.setOnClickListener(new LikeClickListener(this, likeButton, reactImage, reactionCount));

        // This button row becomes the anchor for the next card, for the footer and for the upgrade
        // notice.
        dialog.lastCardView = buttonLayout;

        // imgParams is the same object already attached to imgView, so this 10 px top margin still
        // takes effect at layout.
        imgParams.setMargins(0, 10, 0, 0);
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.BELOW, dialog.lastCardView.getId());
        // Keeps the footer at the bottom by anchoring it below the newest button row.
        dialog.footerView.setLayoutParams(footerParams);

        // Position comes from the BELOW rules, which refer to ids, not from the order in which the
        // views are added.
        dialog.cardContainer.addView(message);
        dialog.cardContainer.addView(instaLink);
        dialog.cardContainer.addView(imgView);
        dialog.cardContainer.addView(buttonLayout);

        // The first card hides the loading text; each later card repeats this with no change.
        dialog.loadingView.setVisibility(View.GONE);
    }
}
