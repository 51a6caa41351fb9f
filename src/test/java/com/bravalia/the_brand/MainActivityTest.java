/*
 * Robolectric tests that start StudioBackend.java as a separate JVM once per class and put its
 * address in the system property studio.backend. Before each test, external storage is moved into
 * a temporary folder and the Pictures folder is emptied. Each test then builds MainActivity and
 * takes its WebView and its "Android" bridge. The tests call the download listener and the bridge
 * directly, then check the loaded URLs, notifications, toasts, saved files, the backend's stored
 * copies and the log tags.
 */
package com.bravalia.the_brand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base64 body of the design used in the publishing tests; both the saved file and the
     * backend's copy must equal its decoded bytes.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAADElEQVR4XmP4z4AEAA0BAQAPfkcCAAAAAElFTkSuQmCC";
    private static Path root;
    private static Process backend;
    private Path pictures;
    private MainActivity activity;
    private WebView page;
    private ShadowWebView webView;
    private JavaScriptInterface bridge;

    /** The studio backend's stand-in, started as the README starts it, on a free port */
    @BeforeClass
    public static void startBackend() throws Exception {
        root = Files.createTempDirectory("the_brand");
        backend = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StudioBackend.java", "0", root.resolve("studio").toString()).redirectErrorStream(true).start();
        // The backend's first line ends with its port after the last space, so a line ending in "
        // 53123" yields port 53123. Reading this line also blocks until the server is listening.
        String line = new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine();
        System.setProperty("studio.backend", "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1));
    }

    @AfterClass
    public static void stopBackend() {
        // Stops the child JVM so it does not outlive the test run.
        backend.destroy();
    }

    @Before
    public void start() throws Exception {
        // under Robolectric the public Pictures folder is not below the external storage root, as it is on a device;
        // the root stays the same for all tests, as FileProvider keeps the first one that it sees
        ShadowEnvironment.setExternalStorageDirectory(root.resolve("external"));
        // Points the public directories at the same root, so Pictures resolves to
        // external/Pictures.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        pictures = Files.createDirectories(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toPath());
        // Every test shares one root, so clearing Pictures is what lets each test expect exactly
        // one saved file.
        for (File old : pictures.toFile().listFiles()) {
            old.delete();
        }
        // setup() runs onCreate, which makes the WebView the first child of the content view.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = shadowOf(page);
        bridge = (JavaScriptInterface) webView.getJavascriptInterface("Android");
    }

    @Test
    public void opensStudioAndHandsBlobDownloadsToTheBridge() {
        // The first URL loaded comes from the studio_url resource, so this expectation must change
        // along with that resource.
        assertEquals("https://www.studio-backend.example/app/", webView.getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);

        // Loading a URL with userid=42 makes getUrl return it, so the listener passes '42' into
        // the generated script.
        page.loadUrl("https://www.studio-backend.example/app/?userid=42");
        webView.getDownloadListener().onDownloadStart("blob:https://www.studio-backend.example/1", "", "", "image/png", 0);
        assertTrue(webView.getLastLoadedUrl().contains("Android.getBase64FromBlobData(base64data, '42')"));

        page.loadUrl("https://www.studio-backend.example/app/?userid=42");
        // A download URL that is not a blob gets a console.log script instead of the fetch code.
        webView.getDownloadListener().onDownloadStart("https://www.studio-backend.example/1.png", "", "", "image/png", 0);
        assertEquals("javascript: console.log('It is not a Blob URL');", webView.getLastLoadedUrl());
    }

    @Test
    public void sendNotificationPostsOnTheChannel() {
        bridge.sendNotification("Title", "Text");

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Each test starts from a fresh activity and manager, so this notification is the first
        // one posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("CHANNEL_ID", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("CHANNEL_ID"));
        assertEquals(R.drawable.b, notification.getSmallIcon().getResId());
    }

    @Test
    public void showImageFromChannelToasts() {
        bridge.showImageFromChannel();
        assertEquals("Image from channel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesNotifiesAndPublishesADesign() throws Exception {
        // Calls the bridge as page script would, with a data URL and userid u1.
        bridge.getBase64FromBlobData("data:image/png;base64," + PNG, "u1");

        File[] saved = pictures.toFile().listFiles();
        assertEquals(1, saved.length);
        // The pattern allows a minus sign before the number in the file name.
        assertTrue(saved[0].getName().matches("brand_edit-?\\d+\\.png"));
        byte[] png = Base64.getDecoder().decode(PNG);
        assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));

        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).startsWith("Tap to View"));
        // getSavedIntent recovers the Intent wrapped in the PendingIntent.
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertTrue(view.getData().toString().startsWith("content://com.bravalia.the_brand.provider/"));

        // The backend names a user's designs by counting the files already there and adding one.
        // Only this test publishes for u1, so its design is 1.png.
        assertArrayEquals(png, Files.readAllBytes(root.resolve("studio/u1/1.png")));
        assertEquals(1, ShadowLog.getLogsForTag("SUCCESS").size());
    }

    @Test
    public void publishingWithoutUseridFails() throws Exception {
        // An empty userid makes the backend answer "Failed: no userid" with status 200, so the
        // test expects one FAILED log and no SUCCESS log.
        bridge.getBase64FromBlobData("data:image/png;base64," + PNG, "");
        assertEquals(1, ShadowLog.getLogsForTag("FAILED").size());
        assertEquals(0, ShadowLog.getLogsForTag("SUCCESS").size());
    }
}
