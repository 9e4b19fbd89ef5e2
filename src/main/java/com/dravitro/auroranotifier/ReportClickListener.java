/*
 * Forwards a tap on a card's report button to the dialog's reportImage, which asks for
 * confirmation; the button is passed so a successful report can turn it green, and the context
 * hosts the prompt.
 */
package com.dravitro.auroranotifier;

import android.content.Context;
import android.view.View;
import android.widget.Button;

class ReportClickListener implements View.OnClickListener {
    final Button button;
    final Context context;
    final ObservationCardTask task;

    ReportClickListener(ObservationCardTask task, Button button, Context context) {
        this.task = task;
        this.button = button;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        task.dialog.reportImage(task.index, task.imageId, this.button, this.context);
    }
}
