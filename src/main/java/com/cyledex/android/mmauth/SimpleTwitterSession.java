/*
 * Keeps a shared activity reference and a list of session callbacks for a login session, while the
 * login, logout, friends and activity-result entry points have empty bodies and isLogin always
 * reports false.
 */
package com.cyledex.android.mmauth;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class SimpleTwitterSession
{
	static Activity
		activity = null;

	static List<SimpleAuthSessionCallback>
		callbacks = new ArrayList<SimpleAuthSessionCallback>();

	public static void initialize(Activity _activity)
	{
		activity = _activity;
	}

	public static void addCallback(SimpleAuthSessionCallback cb)
	{
		// Callbacks are appended in registration order, and adding the same callback twice stores
		// it twice.
		callbacks.add(cb);
	}

	public static void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data)
	{
	}

	public static void requestLogin()
	{
	}

	public static void requestLogout()
	{
	}

	public static boolean isLogin()
	{
		return false;
	}

	public static void requestFriends()
	{
	}
}
