/*
 * Bridges a WebView page and the device so a design drawn in the page ends up saved, announced and
 * uploaded. The static helper builds a javascript: URL that fetches a blob URL, reads it as a data
 * URL and passes it back through getBase64FromBlobData, so the page must expose this object to
 * scripts under the name Android. That callback strips the PNG data-URL prefix, writes the decoded
 * bytes to a randomly named file in the public Pictures directory, and posts a notification that
 * opens the file through a FileProvider URI. It then POSTs the same base64 text to a backend and
 * logs the reply.
 */
package com.bravalia.the_brand;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ThreadLocalRandom;

public class JavaScriptInterface {
    /**
     * Used for toasts, notification building, system services and the FileProvider authority.
     */
    private Context context;

    /**
     * Instantiate the interface and set the context
     */
    public JavaScriptInterface(Context c) {
        context = c;
    }


    /**
     * Show a fixed toast message
     */
    public void showImageFromChannel() {
        Toast.makeText(context, "Image from channel", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from the page's JavaScript with the base64 data of a blob; saves it as an image and uploads it
     *
     * @param base64data
     * @param userid
     * @throws IOException
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64data, String userid) throws IOException {
        // Runs on the thread the WebView uses for bridge calls, so the file write and the network
        // request below happen there. Any IOException reaches that caller.
        convertBase64StringToImgAndStoreIt(base64data, userid);
    }

    public static String getBase64StringFromBlobUrl(String blobUrl, String userid) {
        // Any other URL yields a script that only logs to the page console, so nothing is saved or
        // uploaded.
        if (blobUrl.startsWith("blob")) {
            // The blob URL and userid are pasted inside single-quoted script literals, and the
            // result reaches the bridge callback only when the fetch returns status 200.
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + blobUrl + "', true);" +
                    "xhr.setRequestHeader('Content-type','application/pdf');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobPdf = this.response;" +
                    "       var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobPdf);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data, '" + userid + "');" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }

    private void convertBase64StringToImgAndStoreIt(String base64Png, String userid) throws IOException {
        // Only a leading PNG data-URL prefix is removed. Any other prefix stays and goes to the
        // decoder and the upload unchanged.
        base64Png = base64Png.replaceFirst(
                "^data:image/png;base64,", "");

        // The base address comes from the studio.backend system property, with a fallback. The
        // userid is form-encoded, so "a b" becomes "a+b". A malformed base throws here, before
        // anything is written.
        String urlString = System.getProperty("studio.backend", "https://www.studio-backend.example") + "/app/mode.php?mode=addPublished&userid=" + URLEncoder.encode(userid, "UTF-8");
        URL url = new URL(urlString);

        // nextInt can be negative, giving names such as brand_edit-42.png.
        int randomNumber = ThreadLocalRandom.current().nextInt();

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/brand_edit" + randomNumber + ".png");

        byte[] decodedBytes = Base64.decode(base64Png, Base64.DEFAULT);
        // false opens the stream in overwrite mode, so a repeated random number replaces the
        // earlier file.
        try (FileOutputStream imageStream = new FileOutputStream(file, false)) {
            imageStream.write(decodedBytes);
            imageStream.flush();
        }

        // When the file is missing, no notification is posted, but the upload below still runs.
        if (file.exists()) {

            Intent notificationIntent = new Intent();
            notificationIntent.setAction(android.content.Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared with that authority, or this call throws.
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext()
                            .getPackageName() + ".provider", file);

            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");

            notificationIntent.setDataAndType(uri, mime);
            // Lets the viewing app read the content URI without storage access of its own.
            notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

            // Oreo notification
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                String NOTIFICATION_CHANNEL_ID = "MYCHANNEL";

                // Creating a channel that already exists with this id does not add a second one,
                // so repeating this on each save is harmless.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "name", NotificationManager.IMPORTANCE_HIGH);

                // The image file is decoded twice, once for the large icon and once for the
                // expanded picture.
                Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentText("Your design has been generated successfully!\ud83e\udd29\ud83c\udfc6")
                        .setContentTitle("Tap to View\u270b").setContentIntent(intent).setShowWhen(true)
                        .setChannelId(NOTIFICATION_CHANNEL_ID).setPriority(Notification.PRIORITY_MAX).setAutoCancel(true).setSmallIcon(R.drawable.b)
                        .setLargeIcon(BitmapFactory.decodeFile(file.getAbsolutePath())).setStyle(new Notification.BigPictureStyle().bigPicture(BitmapFactory.decodeFile(file.getAbsolutePath()))).build();

                if (mNotifyManager != null) {
                    mNotifyManager.createNotificationChannel(notificationChannel);
                    // The fixed id 1 makes each new design replace the previous notification.
                    mNotifyManager.notify(1, notification);
                }

            } else {

                // Before Oreo the channel id is ignored, so no channel is created on this path.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MYCHANNEL")
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.b)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setLargeIcon(BitmapFactory.decodeFile(file.getAbsolutePath()))
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(BitmapFactory.decodeFile(file.getAbsolutePath())))
                        .setContentIntent(intent)
                        .setContentTitle("Tap to View\ud83d\udc4b")
                        .setContentText("Your design has been generated successfully!\ud83e\udd29\ud83c\udfc6");

                // Issue the notification.
                if (mNotifyManager != null) {
                    mNotifyManager.notify(1, builder.build());
                }

            }
        }

        // Runs only after the file write succeeds, since a write failure throws out of the method
        // first.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        // Base64 text contains no quotes or backslashes, so it can sit in the JSON string without
        // escaping.
        String jsonInputString = "{\"attachment\": " + "\"" + base64Png + "\"}";

        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = jsonInputString.getBytes("utf-8");
            os.write(input, 0, input.length);
        }
        // getInputStream throws for HTTP error statuses, so those replies are never read or
        // logged.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "utf-8"))) {
            StringBuilder response = new StringBuilder();
            String responseLine = null;

            while ((responseLine = br.readLine()) != null) {
                // Lines are trimmed and joined with no separator.
                response.append(responseLine.trim());
            }

            String responseString = response.toString();

            // Success is judged only by the word "Successfully" in the body. Both outcomes are
            // logged at error level.
            if (responseString.contains("Successfully")) {
                Log.e("SUCCESS", responseString);
            } else {
                Log.e("FAILED", responseString);
            }
        }
    }

    public void sendNotification(String title, String text) {
        // This builds a plain notification on the "CHANNEL_ID" channel, unlike the "MYCHANNEL"
        // channel used above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID")
                .setSmallIcon(R.drawable.b)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(Notification.PRIORITY_MAX);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        // Shares id 1 with the design notification, so each replaces the other.
        notificationManager.notify(1, builder.build());
    }
}
