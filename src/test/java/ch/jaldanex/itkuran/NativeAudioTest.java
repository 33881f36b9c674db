/*
 * Tests offline audio through NativeBridge against AppTest's loopback server and a documents
 * folder answered to the picker. They cover choosing the folder and keeping it across a restart, a
 * cancelled picker, a full download that also moves older private copies, pausing a held download,
 * and single-ayah downloads, including a 404 and a truncated body. They also check that stored
 * audio is served back to the page whole and in byte ranges.
 */
package ch.jaldanex.itkuran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import ch.jaldanex.itkuran.host.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest extends AppTest {
    @Test
    public void downloadWithoutFolderOpensPickerAndThePickedFolderIsKept() throws Exception {
        // pickFolder starts a download with no folder, so the picker opens. Its answer creates the
        // two language folders under iT-Apps/iT-Kuran/Audio.
        File audio = pickFolder();
        assertTrue(new File(audio, "Arapski").isDirectory());
        assertTrue(new File(audio, "Bosanski").isDirectory());
        assertTrue(awaitStatus().getBoolean("storageReady"));
        // The grant taken in onActivityResult persists, which is what lets the restart below find
        // the folder.
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());

        // On a new activity with the same app data, storage is already ready, so a download starts
        // without opening the picker.
        restart();
        assertTrue(new JSONObject(bridge.getNativeAudioStatus()).getBoolean("storageReady"));
        assertTrue(bridge.startNativeAudioDownload());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelledPickerLeavesFolderRequired() throws Exception {
        bridge.startNativeAudioDownload();
        // A null tree makes the picker answer RESULT_CANCELED.
        AppStart.answerPicker(activity, shadowOf(activity).getNextStartedActivity(), null);
        JSONObject status = awaitStatus();
        assertEquals("storage_folder_required", status.getString("error"));
        assertFalse(status.getBoolean("storageReady"));
        // A single-ayah download is refused with the same error as exact JSON.
        assertEquals("{\"ok\":false,\"error\":\"storage_folder_required\"}", bridge.downloadOfflineAudio("arabic", 1, 1, ""));
    }

    @Test
    public void fullDownloadStoresServedFilesAndMovesPrivateCopies() throws Exception {
        byte[] first = audio(4000);
        served.put(ARABIC + "001001.mp3", first);
        served.put(BOSNIAN + "001001.mp3", audio(3000));
        served.put(ARABIC + "001002.mp3", audio(2000));
        // An older private copy of translation ayah 1:2, which the full download should move into
        // the picked folder.
        File legacy = new File(activity.getFilesDir(), "offline-audio/translation/001002.mp3");
        legacy.getParentFile().mkdirs();
        Files.write(legacy.toPath(), audio(1500));

        File audio = pickFolder();
        JSONObject status = awaitStatus();
        // done counts 3 downloaded files plus the moved copy, 4 in all. sessionBytes is 4000 +
        // 3000 + 2000 = 9000, leaving out the 1500 moved bytes.
        assertEquals(4, status.getInt("done"));
        assertEquals(9000, status.getLong("sessionBytes"));
        assertArrayEquals(first, Files.readAllBytes(new File(audio, "Arapski/001/001001.mp3").toPath()));
        assertTrue(new File(audio, "Bosanski/001/001002.mp3").isFile());
        assertFalse(legacy.exists());
        assertTrue(new String(Files.readAllBytes(new File(audio, "audio-index.json").toPath())).contains("001002.mp3"));
        // The last JavaScript the WebView ran is the status push, which already counts 4 done.
        String pushed = shadowOf(AppStart.webView(activity)).getLastEvaluatedJavascript();
        assertTrue(pushed, pushed.startsWith("window.onNativeAudioStatus") && pushed.contains("\"done\":4"));
    }

    @Test
    public void pauseStopsTheRunningDownload() throws Exception {
        // Serves 7 ayahs in two languages, 14 files in all.
        for (int ayah = 1; ayah <= 7; ayah++) {
            served.put(ARABIC + String.format("001%03d.mp3", ayah), audio(2000));
            served.put(BOSNIAN + String.format("001%03d.mp3", ayah), audio(2000));
        }
        // The gate holds every server answer, so the download is still waiting on the server when
        // pause is called.
        gate = new CountDownLatch(1);
        pickFolder();
        assertTrue(new JSONObject(bridge.getNativeAudioStatus()).getBoolean("running"));
        bridge.pauseNativeAudioDownload();
        gate.countDown();
        JSONObject status = awaitStatus();
        assertTrue(status.getBoolean("paused"));
        // The bound allows a few files already requested before the pause to finish once the gate
        // opens.
        assertTrue(status.getInt("done") <= 3);
    }

    @Test
    public void oneAyahDownloadsOnceAndFailuresLeaveNoFile() throws Exception {
        // Nothing is served, so the full download stops on the server's 404, and the status error
        // carries that code.
        File audio = pickFolder();
        assertEquals("download_failed_http_404", awaitStatus().getString("error"));
        byte[] bytes = audio(5000);
        served.put(ARABIC + "001002.mp3", bytes);
        assertFalse(bridge.hasOfflineAudio("arabic", 1, 2));

        // arabic is stored under Arapski/001, and a repeat call reports existing.
        JSONObject first = new JSONObject(bridge.downloadOfflineAudio("arabic", 1, 2, ""));
        assertTrue(first.getBoolean("ok"));
        assertFalse(first.getBoolean("existing"));
        assertEquals(5000, first.getLong("size"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(audio, "Arapski/001/001002.mp3").toPath()));
        assertTrue(new JSONObject(bridge.downloadOfflineAudio("arabic", 1, 2, "")).getBoolean("existing"));

        // translation fetches from the Bosnian path, and the server's 404 comes back as status.
        JSONObject missing = new JSONObject(bridge.downloadOfflineAudio("translation", 1, 3, ""));
        assertFalse(missing.getBoolean("ok"));
        assertEquals(404, missing.getInt("status"));

        served.put(BOSNIAN + "001004.mp3", audio(4000));
        // The server sends 2000 of 4000 bytes, then drops the connection. The download fails, and
        // no file is left behind.
        cutShort.add(BOSNIAN + "001004.mp3");
        assertFalse(new JSONObject(bridge.downloadOfflineAudio("translation", 1, 4, "")).getBoolean("ok"));
        assertFalse(new File(audio, "Bosanski/001/001004.mp3").exists());
        assertFalse(bridge.hasOfflineAudio("translation", 1, 4));
    }

    @Test
    public void storedAudioIsServedWholeAndInRanges() throws Exception {
        pickFolder();
        awaitStatus();
        // An ayah that isn't stored has an empty URL.
        assertEquals("", bridge.getOfflineAudioUrl("arabic", 1, 1));
        byte[] bytes = audio(3000);
        served.put(ARABIC + "001001.mp3", bytes);
        bridge.downloadOfflineAudio("arabic", 1, 1, "");
        assertTrue(bridge.hasOfflineAudio("arabic", 1, 1));
        String url = bridge.getOfflineAudioUrl("arabic", 1, 1);
        // The URL is on the app's host under /native-audio/, so serveLocal hands it to the audio
        // manager.
        assertEquals("https://appassets.androidplatform.net/native-audio/arabic/001001.mp3", url);

        WebResourceResponse whole = AppStart.load(activity, url, Collections.emptyMap());
        assertEquals(200, whole.getStatusCode());
        assertArrayEquals(bytes, whole.getData().readAllBytes());

        // A range of 0-99 gives 206 with 100 bytes and a Content-Range over the total of 3000.
        WebResourceResponse part = AppStart.load(activity, url, Collections.singletonMap("Range", "bytes=0-99"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 0-99/3000", part.getResponseHeaders().get("Content-Range"));
        assertEquals(100, part.getData().readAllBytes().length);

        // A range starting at 3000, the file size, gets 416. The lowercase header name is read as
        // well.
        assertEquals(416, AppStart.load(activity, url, Collections.singletonMap("range", "bytes=3000-")).getStatusCode());
        // The same URL for an ayah that isn't stored gets 404.
        assertEquals(404, AppStart.load(activity, url.replace("001001", "001002"), Collections.emptyMap()).getStatusCode());
    }
}
