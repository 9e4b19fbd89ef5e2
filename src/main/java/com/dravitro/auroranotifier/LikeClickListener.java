/*
 * Forwards a tap on a card's like button to the owning dialog, which sends the like and then
 * updates this card's views.
 */
package com.dravitro.auroranotifier;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class LikeClickListener implements View.OnClickListener {
    final Button button;
    final ImageView likeIcon;
    final TextView likeCountView;
    final ObservationCardTask task;

    LikeClickListener(ObservationCardTask task, Button button, ImageView likeIcon, TextView likeCountView) {
        this.task = task;
        this.button = button;
        this.likeIcon = likeIcon;
        this.likeCountView = likeCountView;
    }

    @Override
    public void onClick(View v) {
        // The index and image id come from the card's task; the three views are handed over so the
        // success callback can recolor and fill them.
        task.dialog.likeImage(task.index, task.imageId, this.button, this.likeIcon, this.likeCountView);
    }
}
