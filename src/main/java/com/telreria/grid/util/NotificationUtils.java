/*
 * Both showNotificationMessage forms build the same notification through builder and post it
 * through show, which also makes sure the channel exists. The picture form adds a big-picture
 * style before posting. Every post uses one fixed id, so a new message replaces the one on screen.
 * isAppIsInBackground and clearNotifications are static and need only a Context.
 */
package com.telreria.grid.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Tray notifications for pushes, and the app's foreground state that decides between a
 * notification and a broadcast.
 */
public class NotificationUtils {

	private static final String TAG = NotificationUtils.class.getSimpleName();
	private static final String CHANNEL_ID = "grid_messages";
	private static final int NOTIFICATION_ID = 100;

	private final Context context;

	public NotificationUtils(Context context) {
		this.context = context;
	}

	/**
	 * True unless this app's process is in the foreground.
	 */
	public static boolean isAppIsInBackground(Context context) {
		// Scans the running processes for this package. If this app's process is missing from the
		// list, it counts as background.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
			if (process.processName.equals(context.getPackageName()))
				return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		return true;
	}

	public static void clearNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * Plays the default notification sound once, and does nothing when no ringtone resolves for
	 * that URI.
	 */
	public void playNotificationSound() {
		Ringtone ringtone = RingtoneManager.getRingtone(context,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null)
			ringtone.play();
	}

	/**
	 * Posts a notification whose tap starts the intent.
	 */
	public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
		show(builder(title, message, intent));
	}

	/**
	 * The same, with the picture at imageUrl shown large; without it when the picture can't be had.
	 */
	public void showNotificationMessage(String title, String message, String timeStamp, Intent intent,
			String imageUrl) {
		NotificationCompat.Builder builder = builder(title, message, intent);
		// The picture is fetched on the calling thread before posting. Any IOException, a
		// malformed URL included, drops the picture but still posts the text.
		try (InputStream in = new URL(imageUrl).openStream()) {
			Bitmap picture = BitmapFactory.decodeStream(in);
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
		} catch (IOException e) {
			Log.e(TAG, "Picture not fetched: " + e.getMessage());
		}
		show(builder);
	}

	private NotificationCompat.Builder builder(String title, String message, Intent intent) {
		// Request code 0 is shared by every post, so FLAG_CANCEL_CURRENT replaces the previous
		// PendingIntent and a tap delivers the newest intent's extras. FLAG_IMMUTABLE is required
		// from Android 12 on.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
	}

	private void show(NotificationCompat.Builder builder) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android 8 on. Creating one that already exists keeps it in
		// place, so repeating this on every post changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages",
					NotificationManager.IMPORTANCE_DEFAULT));
		// Because the id is fixed at 100, a second notification replaces the first instead of
		// stacking.
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
