/*
 * Opens a card's Instagram URL through an ACTION_VIEW intent when the link is tapped, starting the
 * activity from the tapped view's context so whichever app handles the link shows it.
 */
package com.dravitro.auroranotifier;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenInstagramListener implements View.OnClickListener {
    final String url;
    final ObservationCardTask task;

    OpenInstagramListener(ObservationCardTask task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.getContext().startActivity(intent);
    }
}
