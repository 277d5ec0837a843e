/*
 * Hosts the native cocos2d-x game and, in onCreate, wires up the plugin wrapper, Facebook login
 * and in-app billing around it. Static helpers act through the one stored activity instance:
 * message dialogs, memory checks, push registration, a test push request and a process restart.
 * They read shared static fields (the activity, HOST, SENDER_ID and the user id, utype and uid),
 * so onCreate must run before any helper, and setUserInfo and setNetworkInfo should run before
 * registerPush so its server request carries current values. Window focus changes are forwarded to
 * native pause and resume callbacks.
 */
package com.cyledex.rnd;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cyledex.android.mmauth.SimpleAuthSessionJNICallback;
import com.cyledex.android.mmauth.SimpleFacebookSession;
import com.cyledex.android.mmiap.SimpleInAppBillingSession;
import com.cyledex.android.push.PushNotification;
import com.cyledex.http.AsyncConnection;

import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.PluginWrapper;

public class RunAndDish extends Cocos2dxActivity
{	
    /**
     * Set in onCreate; every static helper dereferences it, so calling one before then throws
     * NullPointerException.
     */
    public static RunAndDish activity = null;
    public static String APP_NAME = "CookingStar";
    public static String SENDER_ID = "YOUR_SENDER_ID";
    public static String HOST = "https://server.example/";
    /**
     * id, utype and uid stay empty until setUserInfo; registerPush and purchase results read them
     * at the moment they run.
     */
    public static String id = "";
    public static String utype = "";
    public static String uid = "";
    
    public static void showMessage(CharSequence msg) {
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setMessage(msg);
        alert.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                return;
            }
        });
        alert.show();
    }
    /**
     * Dialogs must be built on the UI thread, so this lets callers on other threads show a message
     * by posting the work to the activity.
     */
    public static void showMessageOnUIThread(final CharSequence msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showMessage(msg);
            }
        });
    }
    public static void log(String text) {
        Log.d(APP_NAME + "_log", APP_NAME + "_log: " + text);
    }

    /**
     * Implemented in the native library; onWindowFocusChanged calls these when focus is lost or
     * regained.
     */
    public native void onPressPowerPauseGame();
    public native void onPressPowerResumeGame();
    
    static {
        // Runs when the class loads, before any instance exists, so the native methods above
        // resolve when first called.
        System.loadLibrary("cocos2dcpp");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	activity = this;  
    	PluginWrapper.init(this);
    	PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());

    	SimpleFacebookSession.initialize(this);
    	SimpleFacebookSession.addCallback(new SimpleAuthSessionJNICallback());
        String appName = getResources().getString(R.string.app_name);
        String appId = getResources().getString(R.string.app_id);
    	SimpleFacebookSession.setAppInfo(appName, appId);
    	// Billing gets the HOST value current at this moment; setNetworkInfo later passes a new
    	// host on to billing.
    	SimpleInAppBillingSession.initialize(this, HOST);
    }    
    public static void setUserInfo(String _id, String _utype, String _uid) {
    	id = _id; utype = _utype; uid = _uid;
    	log("RunAndDish setUserInfo " + id + " " + utype + " " + uid);
    }
    public static void setNetworkInfo(String host, String senderId) {
    	// SENDER_ID is read only when a PushNotification is built, so a change here affects only
    	// later registerPush calls.
    	HOST = host; SENDER_ID = senderId;
    	SimpleInAppBillingSession.setNetworkInfo(HOST);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		// Only billing's buy request code goes to billing. Every other result, including ones from
		// any new request code, goes to the Facebook session.
		if (requestCode == SimpleInAppBillingSession.IAB_REQUEST_CODE_BUY) {
			// uid ties the purchase to the current user and is empty if setUserInfo was never
			// called.
			SimpleInAppBillingSession.onActivityResultRequestBuy(requestCode, resultCode, data, uid);
		} else {
	    	SimpleFacebookSession.onActivityResult(this, requestCode, resultCode, data);
		}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	SimpleInAppBillingSession.onDestroy();
    }

    public Cocos2dxGLSurfaceView onCreateView()
    {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Arguments are red, green, blue, alpha, depth and stencil bits: RGB 5-6-5 with no alpha,
        // a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }
	public static void registerPush()
	{
		try {
			log("Register Push " + id + " " + utype);
			PushNotification push = new PushNotification(SENDER_ID, RunAndDish.class, activity) {
				// Both a new registration and an existing one send the token, so the server
				// receives it on every registerPush call.
				void sendPushIDRegistration(String regid) {
					AsyncConnection asyncConn = new AsyncConnection() {
						@Override
						public void onCompleted(String result[]) {
							log("sendPushIDRegistration result : " + result[0] + "  " + result[1]);
							// An empty first result element counts as failure; nothing is retried.
							if ("".equals(result[0])) {
								log("sendPushIDRegistration failed");
							}
						}
					};				
					asyncConn.post(HOST, "c=USER&sc=REGISTER_PUSH_ID&id=" + id + "&utype=" + utype + "&push_id=" + regid + "&uid=" + uid, "");
				}
				@Override
				protected void onRegistered(String regid) {
					sendPushIDRegistration(regid);
				}
				@Override
				protected void onAlreadyRegistered(String regid) {
					sendPushIDRegistration(regid);
				}
			};
			push.register();
		} catch (Exception e) {
			e.printStackTrace();
			log(e.toString());
		}
	}
	static int testRequestCount = 0;
	public static void testRequestPush(String msg) {
		AsyncConnection asyncConn = new AsyncConnection() {
			@Override
			public void onCompleted(String result[]) {
				log("testRequestPush result : " + result[0] + "  " + result[1]);
				if ("".equals(result[0])) {
					log("testRequestPush failed");
				}
			}
		};
		// The counter is appended right after the encoded text and post-incremented, so sending
		// "hi" twice gives msg=hi0 then msg=hi1.
		asyncConn.post(HOST, "c=DEV&sc=REQUEST_PUSH&msg=" + URLEncoder.encode(msg) + (testRequestCount++), "");		
	}
	public static void doRestart() {
        log("doRestart");
	    Intent mStartActivity = new Intent(activity.getApplicationContext(), RunAndDish.class);
	    int mPendingIntentId = 5421248;
	    // FLAG_CANCEL_CURRENT with a fixed request code replaces any restart intent still pending
	    // from an earlier call.
	    PendingIntent mPendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager mgr = (AlarmManager)activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    // The alarm is set 100 ms ahead before the process is killed; AlarmManager keeps it, so it
	    // relaunches the activity in a new process.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
	}
    
    public long getAvailableMemory(){
        ActivityManager actManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Integer division turns bytes into whole MiB, e.g. 157286400 / 1048576 = 150.
        long availableMegs = memInfo.availMem / 1048576L;
        return availableMegs;
    }
    
	public static boolean isLowerMemory() {
		boolean rc = false;
        long availableMegs = activity.getAvailableMemory();
        log("isMemoryLowavailableMegs" + availableMegs);
        // The threshold is strict: 99 MiB returns true, 100 returns false.
        if (availableMegs < 100) rc = true;
        return rc;
	}
	public static int getFreeMemoryMB() {
		return (int)activity.getAvailableMemory();
	}
	public static boolean isGooglePlayServicesAvailable() {
		return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext()) == ConnectionResult.SUCCESS);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Any loss of window focus, including the alert from showMessage, can pause the game until
        // focus returns.
        if (!hasFocus)
            onPressPowerPauseGame();
        else
            onPressPowerResumeGame();
    }
}
