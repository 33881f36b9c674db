package ch.jaldanex.itkuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import ch.jaldanex.itkuran.host.AppStart;
import ch.jaldanex.itkuran.host.LocalDocumentsProvider;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Starts MainActivity as the launcher does, with its server setting on a static file server on
 * loopback that serves {@link #served}, and does the host's part where a test needs it.
 */
abstract class AppTest {
    static final String ARABIC = "audio/arapski/Alafasy_128kbps/";
    static final String BOSNIAN = "audio/bosanski/besim-korkut/";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Files the server holds, by path; a path in {@link #cutShort} answers half its body. */
    final Map<String, byte[]> served = new ConcurrentHashMap<>();
    final Set<String> cutShort = ConcurrentHashMap.newKeySet();
    /** While set, the server holds every answer until it is counted down. */
    volatile CountDownLatch gate;
    private HttpServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    NativeBridge bridge;

    @Before
    public void startServerAndApp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (gate != null) gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = served.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            if (cutShort.contains(path)) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // Thrown out of the handler, this makes the server drop the connection mid-body.
                throw new IOException("cut short");
            }
            out.write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.PREF_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        launch();
    }

    @After
    public void stopAppAndServer() throws Exception {
        controller.pause().stop().destroy();
        // FileProvider keeps its roots in a static cache, while each test has other app folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        if (gate != null) gate.countDown();
        server.stop(0);
    }

    final void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = AppStart.bridge(activity);
    }

    final void restart() {
        controller.pause().stop().destroy();
        launch();
    }

    static byte[] audio(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** The page starts a download with no folder chosen and the user picks folder. */
    final File pickFolder() throws Exception {
        File folder = temp.newFolder("picked");
        Uri tree = LocalDocumentsProvider.install(folder);
        assertTrue(bridge.startNativeAudioDownload());
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        AppStart.answerPicker(activity, picker, tree);
        return new File(folder, "iT-Apps/iT-Kuran/Audio");
    }

    /** The status once no download runs, after the page got what the app pushed. */
    final JSONObject awaitStatus() throws Exception {
        AppStart.awaitIdle(activity, 60_000);
        return new JSONObject(bridge.getNativeAudioStatus());
    }
}
