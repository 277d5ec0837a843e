/*
 * Sends each listener event to native code; the native implementations must be linked before
 * SimpleFacebookSession delivers any event.
 */
package com.cyledex.android.mmauth;

public class SimpleAuthSessionJNICallback extends SimpleAuthSessionCallback {
	public native void onLogin(String user, String id, String email, String pic, String gender, String birthday);
	public native void onInvite(int count);
	public native void onFriendBegin(int count);
	public native void onFriend(String user, String id, String pic);
	public native void onFriendEnd();	
}
