package com.bravalia.the_brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView page;
    private ShadowWebView webView;
    private JavaScriptInterface bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = shadowOf(page);
        bridge = (JavaScriptInterface) webView.getJavascriptInterface("Android");
    }

    @Test
    public void opensStudioAndHandsBlobDownloadsToTheBridge() {
        assertEquals("https://www.studio-backend.example/app/", webView.getLastLoadedUrl());
        assertNotNull(bridge);

        page.loadUrl("https://www.studio-backend.example/app/?userid=42");
        webView.getDownloadListener().onDownloadStart("blob:https://www.studio-backend.example/1", "", "", "image/png", 0);
        assertTrue(webView.getLastLoadedUrl().contains("Android.getBase64FromBlobData(base64data, '42')"));

        page.loadUrl("https://www.studio-backend.example/app/?userid=42");
        webView.getDownloadListener().onDownloadStart("https://www.studio-backend.example/1.png", "", "", "image/png", 0);
        assertEquals("javascript: console.log('It is not a Blob URL');", webView.getLastLoadedUrl());
    }

    @Test
    public void sendNotificationPostsOnTheChannel() {
        bridge.sendNotification("Title", "Text");

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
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
}
