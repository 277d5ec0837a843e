/*
 * Handles GCM deliveries on the IntentService worker thread. onHandleIntent reads the message type
 * and extras, and sendNotification builds a notification from the "msg" extra using the subclass's
 * activity, title and icon hooks. Control always ends at
 * PNGcmBroadcastReceiver.completeWakefulIntent, whatever the message was.
 */
package com.cyledex.android.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Shows each pushed message as a notification that opens the subclass's activity, then releases
 * the wake lock that PNGcmBroadcastReceiver took.
 */
public abstract class PNGcmIntentService extends IntentService {

	/**
	 * The id is fixed, so each new push replaces the notification already shown instead of adding
	 * another one.
	 */
	public static final int NOTIFICATION_ID = 1;

	public PNGcmIntentService() {
		super("PNGcmIntentService");
	}

	protected abstract Class<?> getActivityClass();

	protected abstract String getTitle();

	protected abstract int getIcon();

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
		// Other message types and empty bundles show nothing but still fall through to the release
		// below.
		if (extras != null && !extras.isEmpty()
				&& GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			sendNotification(extras.getString("msg"));
		}
		// This runs on every path, so the receiver's wake lock is released even when no
		// notification is built.
		PNGcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	void sendNotification(String msg) {
		// The content intent opens the activity class the subclass returns, and setAutoCancel
		// removes the notification once the user taps it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getActivityClass()), 0);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(getIcon())
				.setContentTitle(getTitle())
				.setContentText(msg)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
	}
}
