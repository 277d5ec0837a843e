/*
 * Keeps the GCM registration id in private preferences named "PushNotification", so register reads
 * them before doing any network work. The id is fetched and stored on the background thread and
 * handed over on the main thread. Subclasses override the two empty hooks to act on the id.
 */
package com.cyledex.android.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers the app with GCM once and keeps the registration id. A stored id goes to
 * onAlreadyRegistered; otherwise the sender is registered off the main thread and the new id goes
 * to onRegistered.
 */
public class PushNotification {

	static final String PREFS_NAME = "PushNotification";
	static final String PROPERTY_REG_ID = "registration_id";

	String senderId;
	Activity activity;

	public PushNotification(String senderId, Class<?> activityClass, Activity activity) {
		this.senderId = senderId;
		this.activity = activity;
	}

	public void register() {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String regid = prefs.getString(PROPERTY_REG_ID, "");
		// An empty string is the missing-key default, so a stored empty id also counts as not
		// registered.
		if (!regid.isEmpty()) {
			onAlreadyRegistered(regid);
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					String regid = GoogleCloudMessaging.getInstance(activity).register(senderId);
					// The id is saved on the background thread before it is returned, so a later
					// register finds it even if the activity goes away before onPostExecute.
					prefs.edit().putString(PROPERTY_REG_ID, regid).commit();
					return regid;
				} catch (Exception e) {
					Log.d("PushNotification", "register failed: " + e);
					// A failure reaches neither hook and stores nothing, so the next register call
					// tries the network again.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String regid) {
				// onPostExecute runs on the main thread, so onRegistered is called there.
				// onAlreadyRegistered runs on whichever thread called register.
				if (regid != null) {
					onRegistered(regid);
				}
			}
		}.execute();
	}

	protected void onRegistered(String regid) {
	}

	protected void onAlreadyRegistered(String regid) {
	}
}
