/*
 * Handles Firebase Cloud Messaging events. Each refreshed token is passed to
 * MobilePushTokenRegistrar, and each incoming message becomes a high-priority notification on a
 * single channel. onMessageReceived merges the data payload with the notification payload and, for
 * some types, sends package-scoped broadcasts to MainActivity. It then calls showNotification,
 * which picks the tap target: the download page in a browser for app updates, or MainActivity with
 * a tab, match id or view URL.
 */
package com.torralix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torralix.app.ui.main.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class TorraLixFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "BZFCM";
    private static final String CHANNEL_ID = "torralix_push";
    private static final String UPDATE_TYPE = "app_update";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token");
        // Runs on every token rotation, so the registrar receives each new token; the log line
        // leaves the token out.
        MobilePushTokenRegistrar.register(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The notification payload only supplies fallbacks, and getNotification() is null-checked
        // before each field read.
        String fallbackTitle = remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle() != null
                ? remoteMessage.getNotification().getTitle()
                : "TorraLix";
        String fallbackBody = remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null
                ? remoteMessage.getNotification().getBody()
                : "";

        Map<String, String> data = remoteMessage.getData();
        // With no data payload, only a notification with a non-blank body is shown, and its title
        // defaults to "TorraLix".
        if (data == null || data.isEmpty()) {
            if (fallbackBody != null && !fallbackBody.trim().isEmpty()) {
                showNotification(fallbackTitle, fallbackBody, null, false, false);
            }
            return;
        }

        // A blank data title or body falls back per field, so data body "  " with notification
        // body "Hi" shows "Hi".
        String title = data.get("title");
        String body = data.get("body");
        String url = data.get("url");
        String type = data.get("type");

        if (title == null || title.trim().isEmpty()) {
            title = fallbackTitle;
        }
        if (body == null || body.trim().isEmpty()) {
            body = fallbackBody;
        }
        // Clearing the URL makes a welcome notification open MainActivity without view data.
        if ("welcome".equalsIgnoreCase(type)) {
            url = null;
        }

        // setPackage keeps these broadcasts inside this app. Type matching here is
        // case-insensitive, while the app_update check below uses equals, so "APP_UPDATE" is not
        // treated as an update.
        if ("session_revoked".equalsIgnoreCase(type)) {
            Intent sessionIntent = new Intent(MainActivity.ACTION_SESSION_REVOKED);
            sessionIntent.setPackage(getPackageName());
            sendBroadcast(sessionIntent);
        }
        if ("wallet_success".equalsIgnoreCase(type)) {
            Intent walletUpdateIntent = new Intent(MainActivity.ACTION_WALLET_BALANCE_CHANGED);
            walletUpdateIntent.setPackage(getPackageName());
            sendBroadcast(walletUpdateIntent);
        }

        // The notification is still shown after either broadcast, even if both title sources are
        // missing and the body is empty.
        showNotification(title, body, url, UPDATE_TYPE.equals(type), "match_room".equalsIgnoreCase(type));
    }

    private void showNotification(String title, String body, String url, boolean appUpdate, boolean roomNotification) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Channels are required from Android O. Re-creating an existing channel ID does not reset
        // its importance, so calling this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "TorraLix Alerts",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.enableVibration(true);
            channel.setDescription("TorraLix push notifications");
            manager.createNotificationChannel(channel);
        }

        Intent intent;
        if (appUpdate) {
            Uri apiUri = Uri.parse(BuildConfig.API_BASE_URL);
            // path() replaces the whole path, so a base path such as /api/ is dropped, giving
            // /download_app.php at the host root.
            Uri downloadPageUri = apiUri.buildUpon().path("/download_app.php").build();
            intent = new Intent(Intent.ACTION_VIEW, downloadPageUri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            // Prefer the default browser so the download page does not open back in this app
            Intent browserProbe = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
            ResolveInfo browser = getPackageManager().resolveActivity(browserProbe, PackageManager.MATCH_DEFAULT_ONLY);
            // A resolved default browser pins the intent to its package. Otherwise a chooser that
            // excludes MainActivity keeps the link from opening back in this app.
            if (browser != null && browser.activityInfo != null) {
                intent.setPackage(browser.activityInfo.packageName);
            } else {
                Intent chooser = Intent.createChooser(intent, "Open app download page");
                chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{
                        new ComponentName(this, MainActivity.class)
                });
                intent = chooser;
            }
            // The flag is applied to whichever intent won, the pinned one or the chooser.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(this, MainActivity.class);
            // These flags reuse a running MainActivity at the top of its task rather than stacking
            // a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (roomNotification) {
                intent.putExtra(MainActivity.EXTRA_OPEN_TAB, "plays");
                // A null URL parses as empty, so no match_id is found. For example, match_id=42
                // yields 42, while "abc" or -3 yields 0 and no extra is added.
                Uri roomUri = Uri.parse(url == null ? "" : url);
                int roomMatchId = roomUri.getQueryParameter("match_id") != null ? parsePositiveInt(roomUri.getQueryParameter("match_id")) : 0;
                if (roomMatchId > 0) {
                    intent.putExtra(MainActivity.EXTRA_MATCH_ID, roomMatchId);
                }
            } else if (url != null && !url.trim().isEmpty()) {
                // The component stays MainActivity, so the URL reaches it as intent data rather
                // than opening elsewhere.
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
            }
        }
        // A time-based, non-negative request code gives each notification its own PendingIntent,
        // so FLAG_UPDATE_CURRENT does not overwrite an earlier notification's extras.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                (int) (System.currentTimeMillis() & 0x7fffffff),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pending)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // The ID is milliseconds mod 100000 (0 to 99999), so it recurs every 100 seconds. Two
        // notifications that get the same ID replace each other.
        manager.notify((int) (System.currentTimeMillis() % 100000L), builder.build());
    }

    private int parsePositiveInt(String value) {
        try {
            int parsed = Integer.parseInt(value);
            // Zero, negatives and unparsable text all map to 0, which callers treat as "no id".
            return parsed > 0 ? parsed : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
