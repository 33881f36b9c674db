/*
 * Drives MainActivity through the NativeBridge object, as the page would, with AppTest's loopback
 * server behind it. Results are checked through Robolectric shadows: the loaded URL, window flags,
 * started services and activities, toasts and content URIs. The tests cover serving the bundled
 * page, keeping the screen on, the playback notification, the update download and install,
 * external links, closing and sharing.
 */
package ch.jaldanex.itkuran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;

import ch.jaldanex.itkuran.host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    @Test
    public void startShowsTheBundledPageWithTheBridge() throws Exception {
        // The shadow records the URL that onCreate loaded.
        ShadowWebView page = shadowOf(AppStart.webView(activity));
        assertEquals("https://appassets.androidplatform.net/index.html", page.getLastLoadedUrl());
        assertTrue(AppStart.webView(activity).getSettings().getJavaScriptEnabled());
        // Goes through the app's WebViewClient, as the WebView would, so index.html comes from
        // assets/web.
        WebResourceResponse html = AppStart.load(activity, page.getLastLoadedUrl(), Collections.emptyMap());
        assertEquals("text/html", html.getMimeType());
        assertTrue(new String(html.getData().readAllBytes()).contains("NativeBridge.getVersionName()"));
        // A path with no asset gets a 404 from the same client.
        assertEquals(404, AppStart.load(activity, "https://appassets.androidplatform.net/nothing.js",
                Collections.emptyMap()).getStatusCode());

        assertTrue(bridge.isAndroid());
        assertEquals(BuildConfig.VERSION_NAME, bridge.getVersionName());
    }

    @Test
    public void keepScreenOnFollowsThePage() {
        bridge.setKeepScreenOn(true);
        // Tested as a single bit, since the window holds other flags too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.setKeepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void playbackKeepsANotificationUntilItStops() {
        // The title is padded with spaces, and the notification shows it trimmed.
        bridge.setPlaybackActive(true, " Al-Fatiha ");
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric records a started service without running it, so the service is built from
        // the captured intent and its start command is run by hand.
        PlaybackKeepAliveService service = Robolectric.buildService(PlaybackKeepAliveService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Al-Fatiha", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(activity.getString(R.string.playback_channel_name),
                manager.getNotificationChannel(notification.getChannelId()).getName());

        // A blank title falls back to the app name.
        service.onStartCommand(new Intent(PlaybackKeepAliveService.ACTION_START).putExtra(PlaybackKeepAliveService.EXTRA_TITLE, " "), 0, 2);
        assertEquals(activity.getString(R.string.app_name),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Stopping playback stops the service, and the shadow records the stopped intent.
        bridge.setPlaybackActive(false, null);
        assertEquals(PlaybackKeepAliveService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void updateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Nothing is served yet, so the server answers 404. No installer starts and the failure
        // toast shows.
        bridge.downloadAndInstallUpdate();
        // Waits for the itq-update thread to end, then runs the toast it posted to the UI thread.
        AppStart.awaitIdle(activity, 60_000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Preuzimanje ažuriranja nije uspjelo", ShadowToast.getTextOfLatestToast());

        // Random bytes seeded by the size. Only equality matters here.
        byte[] apk = audio(6000);
        // This path is the one MainActivity asks for as the update.
        served.put("download/it-kuran-202608190002.apk", apk);
        bridge.downloadAndInstallUpdate();
        AppStart.awaitIdle(activity, 60_000);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("ch.jaldanex.itkuran.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the FileProvider URI yields the
        // downloaded bytes, 6000 of them, unchanged.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void openExternalOpensOnlyHttpsLinks() {
        // A plain http link starts nothing. Only the https one opens a view intent.
        bridge.openExternal("http://apps.example/");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openExternal("https://apps.example/");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://apps.example/"), view.getData());
    }

    @Test
    public void closeAppFinishesTheActivity() {
        assertFalse(activity.isFinishing());
        bridge.closeApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTextThroughAChooser() {
        // The send intent sits in the chooser's EXTRA_INTENT. The blank subject becomes the app
        // name.
        bridge.share(" ", "Sura 1, ajet 2");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("iT-Kur'an", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sura 1, ajet 2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAppSendsTheLogoAndInstallLink() throws Exception {
        // The text starts with the given message, followed by a fixed install-link block. The logo
        // goes out as a FileProvider stream.
        bridge.shareApp("iT-Kur'an", "Hi");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi\n\nInstalacija / izvor:\nhttps://"));
        Uri logo = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ch.jaldanex.itkuran.fileprovider", logo.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(logo);
             InputStream asset = activity.getAssets().open("web/icons/icon-512.png")) {
            // The shared logo must be byte for byte the bundled 512-pixel icon.
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }
    }
}
