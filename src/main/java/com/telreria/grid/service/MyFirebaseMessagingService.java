/*
 * Receives Firebase push messages and turns each data payload into a chat Message. It also records
 * the conversation as a ChatThread in the local database. In the foreground it broadcasts the
 * message within the app and plays a sound; in the background it posts a tray notification that
 * opens MessagesActivity. The result of the database insert chooses between the "pushNotification"
 * and "pushNotification_new" broadcast actions. Exceptions while handling a payload are logged and
 * not rethrown.
 */
package com.telreria.grid.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telreria.grid.activity.MessagesActivity;
import com.telreria.grid.database.GridDBHelper;
import com.telreria.grid.model.ChatThread;
import com.telreria.grid.model.Message;
import com.telreria.grid.util.NotificationUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = MyFirebaseMessagingService.class
			.getSimpleName();

	private NotificationUtils notificationUtils;

	@SuppressLint("LongLogTag")
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.v(TAG, "From: " + message.getFrom());

		if (message == null) {
			return;
		}

		// Check if message contains a notification payload.
		if (message.getNotification() != null) {
		}

		// Check if message contains a data payload.
		if (message.getData().size() > 0) {
			Log.e(TAG, "Data Payload: " + message.getData().toString());
			Log.e(TAG, "Data Payload2 : " + message.getTo());
			// handleDataMessage already catches its own exceptions, so this outer catch only logs
			// anything that escapes it.
			try {
				handleDataMessage(message.getData());
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Showing notification with text only
	 */
	@SuppressLint("LongLogTag")
	private void handleNotification(String message) {
		// Acts only in the foreground, broadcasting the raw text under the plain
		// "pushNotification" action with a sound; in the background it does nothing.
		if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
			// app is in foreground, broadcast the push message
			Intent pushNotification = new Intent("pushNotification");
			pushNotification.putExtra("message", message);
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					pushNotification);

			// play notification sound
			NotificationUtils notificationUtils = new NotificationUtils(
					getApplicationContext());
			notificationUtils.playNotificationSound();
		}
	}

	/**
	 * Copies payload fields by key into a Message; Map.get returns null for a missing key, so the
	 * matching field becomes null rather than raising an error.
	 */
	private void handleDataMessage(Map<String, String> data) {
		Log.e(TAG, "push json: " + data.toString());
		try {

			Message objMessage = new Message();

			objMessage.setConversationID(data.get("conversation_id"));
			objMessage.setMessageID(data.get("message_id"));
			objMessage.setFirstName(data.get("first_name"));
			objMessage.setLastName(data.get("last_name"));
			objMessage.setSenderID(data.get("sender_id"));
			objMessage.setReceiverID(data.get("receiver_id"));
			objMessage.setMessage(data.get("message"));
			objMessage.setTimeStamp(data.get("message_time"));
			objMessage.setGridCodeType(data.get("grid_code_type"));
			objMessage.setStatus(data.get("status"));
			objMessage.setDataType(data.get("data_type"));
			objMessage.setTimeZone(data.get("time_zone"));
			objMessage.setSenderOfficeGrid(data.get("sender_office_grid_code"));
			objMessage.setSenderCurrentGrid(data
					.get("sender_current_grid_code"));
			objMessage.setSenderHomeGrid(data.get("sender_home_grid_code"));
			objMessage.setCountryCode(data.get("country_code"));
			objMessage.setLocationTitle(data.get("location_title"));

			// insert ChatThread in DB
			String strAction = "pushNotification";
			// The thread is stamped with the device's local time when the push arrives, not with
			// the payload's message_time, and is marked unread with "0".
			ChatThread thread = new ChatThread();
			// HH is the 24-hour field, so 2:05:09 pm is written as 14:05:09.
			thread.setDt_last_msg(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(Calendar.getInstance().getTime()));
			thread.setConversation_id(data.get("conversation_id"));
			thread.setIsRead("0");

			// If insertChatThread returns true, the action changes to "pushNotification_new";
			// otherwise the default "pushNotification" is kept, so receivers can tell the two
			// cases apart.
			if (new GridDBHelper(this).insertChatThread(thread))
				strAction = "pushNotification_new";

			Log.v(TAG, "title: " + objMessage.toString());

			if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {

				// app is in foreground, broadcast the push message
				Intent pushNotification = new Intent(strAction);
				// For putExtra to accept it, Message must be Serializable or Parcelable; receivers
				// read it back under the "messageObject" key.
				pushNotification.putExtra("messageObject", objMessage);

				LocalBroadcastManager.getInstance(this).sendBroadcast(
						pushNotification);

				// play notification sound
				NotificationUtils notificationUtils = new NotificationUtils(
						getApplicationContext());
				notificationUtils.playNotificationSound();
			} else {

				// app is in background, show the notification in the tray
				Intent resultIntent = new Intent(getApplicationContext(), MessagesActivity.class);
				resultIntent.putExtra("messageObject", objMessage);
				// The isNotification flag tells MessagesActivity that it was opened from the tray;
				// the title is always "Grid" and the body is the sender's first name.
				resultIntent.putExtra("isNotification", true);
				showNotificationMessage(getApplicationContext(), "Grid",
						objMessage.getFirstName(), objMessage.getTimeStamp(),
						resultIntent);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}
	}

	/**
	 * Showing notification with text only
	 */
	private void showNotificationMessage(Context context, String title,
			String message, String timeStamp, Intent intent) {
		// Replaces the shared helper field on each call; NEW_TASK with CLEAR_TASK starts the
		// activity in a fresh task and clears the existing one.
		notificationUtils = new NotificationUtils(context);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationUtils.showNotificationMessage(title, message, timeStamp,
				intent);
	}

	/**
	 * Showing notification with text and image
	 */
	private void showNotificationMessageWithBigImage(Context context,
			String title, String message, String timeStamp, Intent intent,
			String imageUrl) {
		// Same as showNotificationMessage, but passes imageUrl to the helper's overload that takes
		// an image.
		notificationUtils = new NotificationUtils(context);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationUtils.showNotificationMessage(title, message, timeStamp,
				intent, imageUrl);
	}
}
