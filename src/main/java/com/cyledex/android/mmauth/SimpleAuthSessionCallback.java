/*
 * Base listener whose methods all do nothing, so a subclass overrides only the login, invite or
 * friend events it needs.
 */
package com.cyledex.android.mmauth;

public class SimpleAuthSessionCallback {

	public void onLogin(String user, String id, String email, String pic, String gender, String birthday) {};
	public void onInvite(int count) {};
	public void onFriendBegin(int count) {};
	public void onFriend(String user, String id, String pic) {};
	public void onFriendEnd() {};
}
