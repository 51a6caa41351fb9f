/*
 * Sets up a notification channel, asks once for the notification permission or the storage
 * permission depending on the Android version, and then fills the screen with a JavaScript-enabled
 * WebView that loads the studio URL. When the page starts a download, the listener loads
 * JavaScript built by JavaScriptInterface.getBase64StringFromBlobUrl, so the design comes back
 * through the bridge registered as "Android".
 */
package com.bravalia.the_brand;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Launcher: shows the studio page in a WebView and hands its designs to the JavaScriptInterface
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Channels exist only from API 26; notifications must be posted on this same "CHANNEL_ID".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Checking for a null saved state keeps a recreated activity from asking again.
        if (savedInstanceState == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // The userid is read from the page currently shown, not from the download URL.
            String userid = Uri.parse(webView.getUrl()).getQueryParameter("userid");
            webView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url, userid));
        });
        setContentView(webView);
        webView.loadUrl(getString(R.string.studio_url));
    }
}
