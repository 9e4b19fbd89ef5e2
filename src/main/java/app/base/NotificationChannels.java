/*
 * Builds and registers either the alert channel or the quiet channel for notifications and returns
 * it, or returns null below Android O, where channels do not exist. The alert channel uses high
 * importance, vibration and the default notification sound; the quiet one uses low importance
 * without them, and both enable green lights.
 */
package app.base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.dravitro.auroranotifier.R;

public class NotificationChannels {

    Context context;

    public NotificationChannels(Context context) {
        this.context = context;
    }

    public NotificationChannel createChannel(boolean quiet) {
        NotificationChannel channel = null;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name;
            String id;
            String description;
            int importance;
            if (!quiet) {
                name = context.getString(R.string.channel_name_alerts);

                // The channel ids are fixed; once a channel exists, registering it again with the
                // same id does not change its importance, sound or vibration, so changing those
                // needs a new id.
                id = "my_channel_02";
                description = "Enable/disable notifications for aurora";
                importance = NotificationManager.IMPORTANCE_HIGH;
            } else {
                name = context.getString(R.string.channel_name_quiet);
                id = "channel_id_quiet";
                description = "Enable/disable quiet notifications for aurora";
                importance = NotificationManager.IMPORTANCE_LOW;
            }
            channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);

            audioManager.getRingerMode();

            if (!quiet) {
                channel.enableVibration(true);
                // Vibration pattern values are milliseconds, alternating wait and vibrate,
                // starting with a 50 ms wait.
                long[] pattern = {50, 100, 100, 400, 100, 100, 100, 400, 100, 50};
                channel.setVibrationPattern(pattern);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                channel.setSound(soundUri, null);
            }

            notificationManager.createNotificationChannel(channel);

            return channel;
        }
        return null;
    }
}
