/*
 * The start: runs MainActivity under Robolectric, its host, and does the host's part and no more.
 * The documents provider stand-in serves the folder that -Ditkuran.folder names, -Ditkuran.server
 * is the app's server setting, the folder picker answers with that folder (or is cancelled where
 * none is named), and -Ditkuran.calls are the page's calls to NativeBridge, separated by ';', as in
 * "startNativeAudioDownload(); downloadOfflineAudio(arabic, 1, 2, )". Two calls are the host's own:
 * restart() starts MainActivity again on the same app data, and request(url, range) is the WebView
 * loading a URL of the page, as its audio element does. Prints what the app loaded, each call's
 * answer, the intents it started and its status JSON. -Ditkuran.appdata names a folder that keeps the
 * app's data (its files and settings) from one start to the next, as a device does.
 */
package ch.jaldanex.itkuran.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import ch.jaldanex.itkuran.MainActivity;
import ch.jaldanex.itkuran.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public final class AppStart {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\((.*)\\)");
    private static String lastPushed;

    @Test
    public void start() throws Exception {
        String appData = System.getProperty("itkuran.appdata", "");
        Path dataDir = RuntimeEnvironment.getApplication().getDataDir().toPath();
        if (!appData.isEmpty() && new File(appData).isDirectory()) copyTree(Paths.get(appData), dataDir);
        String folder = System.getProperty("itkuran.folder", "");
        Uri tree = folder.isEmpty() ? null : LocalDocumentsProvider.install(new File(folder));
        String server = System.getProperty("itkuran.server", "");
        if (!server.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SETTINGS, Context.MODE_PRIVATE)
                    .edit().putString(MainActivity.PREF_SERVER_URL, server).commit();
        }
        ActivityController<MainActivity> controller = launch();
        for (String call : System.getProperty("itkuran.calls", "").split(";")) {
            Matcher matcher = CALL.matcher(call.trim());
            if (!matcher.matches()) continue;
            String[] args = matcher.group(2).trim().isEmpty() ? new String[0] : matcher.group(2).split(",", -1);
            for (int i = 0; i < args.length; i++) args[i] = args[i].trim().replaceAll("^[\"']|[\"']$", "");
            if (matcher.group(1).equals("restart")) {
                controller.pause().stop().destroy();
                controller = launch();
                continue;
            }
            Object answer = matcher.group(1).equals("request") ? request(controller.get(), args)
                    : invoke(bridge(controller.get()), matcher.group(1), args);
            System.out.println(call.trim() + " -> " + answer);
            settle(controller.get(), tree);
        }
        System.out.println("status: " + bridge(controller.get()).getNativeAudioStatus());
        controller.pause().stop().destroy();
        QueuedWork.waitToFinish();
        if (appData.isEmpty()) return;
        if (Files.exists(Paths.get(appData))) {
            try (Stream<Path> old = Files.walk(Paths.get(appData))) {
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        copyTree(dataDir, Paths.get(appData));
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView page = shadowOf(webView(controller.get()));
        System.out.println("loaded: " + page.getLastLoadedUrl() + " with NativeBridge " + (bridge(controller.get()) != null));
        System.out.println("status: " + bridge(controller.get()).getNativeAudioStatus());
        return controller;
    }

    /** The app's WebView, which MainActivity sets as its content. */
    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The object that the page reaches as NativeBridge. */
    public static NativeBridge bridge(Activity activity) {
        return (NativeBridge) shadowOf(webView(activity)).getJavascriptInterface("NativeBridge");
    }

    /**
     * Waits, up to timeoutMillis, until neither a download run nor the update download is going,
     * then runs what they handed to the UI thread.
     */
    public static void awaitIdle(Activity activity, long timeoutMillis) throws InterruptedException {
        long start = System.currentTimeMillis();
        while ((bridge(activity).getNativeAudioStatus().contains("\"running\":true") || Thread.getAllStackTraces()
                .keySet().stream().anyMatch(thread -> thread.getName().equals("itq-update")))
                && System.currentTimeMillis() - start < timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView asking the app's WebViewClient for a URL, with the page's request headers. */
    public static WebResourceResponse load(Activity activity, String url, Map<String, String> headers) {
        WebView view = webView(activity);
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new PageRequest(url, headers));
    }

    /** The system folder picker answering the app: tree picked, with the grants the system gives, or cancelled where null. */
    public static void answerPicker(Activity activity, Intent picker, Uri tree) {
        Intent picked = tree == null ? null : new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker, tree == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
    }

    private static Object invoke(Object bridge, String name, String... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                values[i] = type == int.class ? Integer.valueOf(args[i])
                        : type == boolean.class ? Boolean.valueOf(args[i]) : args[i];
            }
            return method.invoke(bridge, values);
        }
        throw new IllegalArgumentException("NativeBridge has no " + name + " of " + args.length + " arguments");
    }

    private static String request(MainActivity activity, String[] args) throws Exception {
        WebResourceResponse response = load(activity, args[0],
                args.length > 1 ? Collections.singletonMap("Range", args[1]) : Collections.emptyMap());
        if (response == null) return "not handled";
        try (InputStream data = response.getData()) {
            long bytes = data == null ? 0 : data.transferTo(OutputStream.nullOutputStream());
            return response.getStatusCode() + " " + response.getMimeType() + ", " + bytes + " bytes";
        }
    }

    /**
     * Answers the folder picker and prints the other intents the app started, once the download
     * run and the update download are over.
     */
    private static void settle(MainActivity activity, Uri tree) throws Exception {
        awaitIdle(activity, Long.MAX_VALUE);
        String pushed = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        if (pushed != null && !pushed.equals(lastPushed)) System.out.println("page got: " + pushed);
        lastPushed = pushed;
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started + " " + started.getExtras());
            if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.getAction())) continue;
            answerPicker(activity, started, tree);
            System.out.println("picker answered: " + (tree == null ? "cancelled" : tree));
            settle(activity, tree);
        }
        if (activity.isFinishing()) System.out.println("the app closed");
    }
}
