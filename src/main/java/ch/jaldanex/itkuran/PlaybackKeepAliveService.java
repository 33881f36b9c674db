/*
 * A foreground service that does no playback itself and only holds an ongoing, silent,
 * low-importance notification while audio plays. NativeBridge.setPlaybackActive starts it with
 * ACTION_START and a title and later stops it with stopService. Each start builds the notification
 * again and calls startForeground with the same ID, so a new title replaces the shown notification
 * rather than adding a second one. Binding is not supported.
 */
package ch.jaldanex.itkuran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class PlaybackKeepAliveService extends Service {
    public static final String ACTION_START = "ch.jaldanex.itkuran.PLAYBACK_START";
    public static final String EXTRA_TITLE = "title";
    private static final String CHANNEL_ID = "itq_playback";
    private static final int NOTIFICATION_ID = 7101;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground posts a notification on it, and creating
        // an already existing channel again does no harm.
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handles a null intent or a missing or blank title by falling back to the app name.
        String title = intent == null ? "iT-Kur'an" : intent.getStringExtra(EXTRA_TITLE);
        if (title == null || title.trim().isEmpty()) title = "iT-Kur'an";
        Notification notification = buildNotification(title);
        // The startForeground overload that takes a service type exists only from API 29, so older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // The system does not recreate the service after killing it, so playback has to start it
        // again.
        return START_NOT_STICKY;
    }

    private Notification buildNotification(String title) {
        Intent open = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the front instead of stacking a new instance.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is needed because apps targeting Android 12 or later must declare whether
        // a PendingIntent is mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, flags);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText("Kur'an audio")
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
    }

    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.playback_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.playback_channel_description));
        // A null sound keeps the channel silent.
        channel.setSound(null, null);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }
}
