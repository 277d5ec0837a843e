/*
 * Wraps the Facebook SDK's active Session in static calls for login, logout, friend listing, feed
 * and photo posts, and request dialogs, and reports the results to every registered
 * SimpleAuthSessionCallback. The host must call initialize with its Activity before any other
 * call, and setAppInfo before a feed post. It must also forward onActivityResult so that login and
 * permission flows can finish. Each publishing call checks for publish_actions first; if the
 * permission is missing, it asks for it and repeats the same call once it is granted.
 */
package com.cyledex.android.mmauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleFacebookSession {

	static final boolean toastFeedback = true;
	
	/**
	 * Host Activity set by initialize. Sessions, permission requests and dialogs are all built
	 * with it, so it must be set first.
	 */
	static Activity activity = null;
	
	/**
	 * Used only by requestAnnounce for the post's name and picture; both stay empty until
	 * setAppInfo is called.
	 */
	static String app_name = "";
	static String app_id = "";
	
	/**
	 * Recipient and message handed from requestInvite or requestSendNotification to
	 * doRequestsDialog, which reads them when its UI-thread runnable runs.
	 */
	static String target_userId = "";
	static String target_message = "";
	
	/**
	 * Request code sent with publish-permission requests; the result comes back through
	 * onActivityResult.
	 */
	private final static int REAUTH_ACTIVITY_CODE = 100;
	private static final String POST_FEED_ACTION_PATH = "me/feed";
	private static final String POST_PHOTO_ACTION_PATH = "me/photos";
	private static final List<String> PERMISSIONS_PUBLISH = Arrays.asList("publish_actions");
	/**
	 * Read permissions asked for at login, so the email and birthday fields can be filled for
	 * onLogin.
	 */
	private static final List<String> PERMISSIONS_LOGIN = Arrays.asList("email","user_birthday");
	
	/**
	 * Listeners to notify. Entries are never removed, and a listener added twice is notified
	 * twice.
	 */
	static List<SimpleAuthSessionCallback> callbacks = new ArrayList<SimpleAuthSessionCallback>();
	
	public static void setAppInfo(String _app_name, String _app_id){
		app_name = _app_name;
		app_id = _app_id;
	}
	public static void initialize(Activity activity){
		SimpleFacebookSession.activity = activity;
	}
	public static void addCallback(SimpleAuthSessionCallback cb){
		callbacks.add(cb);
	}
	
	/**
	 * Typed view over a post response, read through getGraphObjectAs to get the id of the created
	 * object.
	 */
	private interface PostResponse extends GraphObject {
        String getId();
    }
	
	/**
	 * A new session is opened only when none is active or the active one is closed; with an open
	 * or opening session, the call does nothing.
	 */
	public static void requestLogin(){	
		
		Session s = Session.getActiveSession();
		if (s == null || s.isClosed()){
			s = new Session(activity);
			Session.setActiveSession(s);
			Session.OpenRequest request = new Session.OpenRequest(activity);			
			request.setPermissions(PERMISSIONS_LOGIN);
			// Each time this callback finds the session opened, it issues a fresh request for the
			// current user.
			request.setCallback(new Session.StatusCallback(){
				public void call(final Session session, SessionState state, Exception exception) {
					
					if (session.isOpened()) {
						Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
							 @Override
							    public void onCompleted(GraphUser user, Response response) {
								 
									// Every listener gets the same values; null listeners are
									// skipped, and so is a null user, which means the request
									// failed.
									for(SimpleAuthSessionCallback cb : callbacks){
									 if (cb!=null && user != null){
										// Missing fields become empty strings, so listeners never
										// receive null; email and birthday arrive only if the
										// login permissions were granted.
										String userID = "";
										if (user.getId()!=null)
											userID = user.getId();
										String userName = "";
										if (user.getName()!=null)
											userName = user.getName();
										String userEmail = "";
										if (user.getProperty("email")!=null)
											userEmail = (String) user.getProperty("email");
										String userGender = "";
										if (user.getProperty("gender")!=null)
											userGender = (String) user.getProperty("gender");
										String userBirthday = "";
										if (user.getProperty("birthday")!=null)
											userBirthday = (String) user.getProperty("birthday");		
										// The picture URL is built from the id alone and asks for
										// a 70 by 70 image.
										String userPic = "http://graph.facebook.com/" + userID + "/picture?width=70&height=70";
										cb.onLogin(userName, userID, userEmail, userPic, userGender, userBirthday);
									 }
									}
							    }
							  });
					}
				}
			});
			// Opening for read starts the login flow, whose result reaches the session through
			// onActivityResult.
			s.openForRead(request);
		}
	}
	
	public static void requestLogout(){
		Session s = Session.getActiveSession();
		if (s != null && s.isClosed() == false){
			// Unlike closeSession, this also clears the cached token, so the next login starts
			// from scratch.
			s.closeAndClearTokenInformation();
		}
	}
	
	public static void requestPublishPermissions(Session s, Session.StatusCallback callback){
        if (s!=null){
        	// Asks for publish_actions with friends as the default audience. A null session makes
        	// the call a no-op, and the callback is attached only when one is given.
        	Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, PERMISSIONS_PUBLISH)
                    								.setDefaultAudience(SessionDefaultAudience.FRIENDS)
                    								.setRequestCode(REAUTH_ACTIVITY_CODE);    		
        	if (callback != null)
        		newPermissionsRequest.setCallback(callback);
        	s.requestNewPublishPermissions(newPermissionsRequest);
        }
	}
	
	public static void requestAnnounce(String _msg, String _url, String _caption, String _description ){
		// toString is called on each argument, so all four must be non-null; the final copies are
		// captured by the retry callback and by the task.
		final String msg = _msg.toString();
		final String url = _url.toString();
		final String caption = _caption.toString();
		final String description = _description.toString();
		
		Session s = Session.getActiveSession();
		// Without an open session nothing is posted and nothing is queued for later.
		if (s!=null && s.isClosed() ==false){
			List<String> permissions = s.getPermissions();
            if (!permissions.containsAll(PERMISSIONS_PUBLISH)) {
            	// Once the permission request returns, the callback removes itself and, if the
            	// permission was granted, repeats the whole call with the same arguments.
            	Session.StatusCallback callback = new Session.StatusCallback(){
            		@Override
            		public void call(Session s, SessionState state, Exception exception){
            			s.removeCallback(this);
            			if (s.isOpened() && s.getPermissions().containsAll(PERMISSIONS_PUBLISH))
            				requestAnnounce(msg, url, caption, description);
            		}
            	};
            	requestPublishPermissions(s, callback);
            }
            else{
		    	// Posting runs in an AsyncTask because executeAndWait blocks until the server
		    	// answers.
		    	AsyncTask<Void, Void, Response> task = new AsyncTask<Void, Void, Response>() {
		    		@Override
		    	    protected Response doInBackground(Void... voids) {
						// The post's picture and icon both point at the app's picture by app_id,
						// and its name is app_name.
						OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
						action.setMessage(msg);    
		    			action.setProperty("caption",caption);
		    			action.setProperty("description",description);
		    			action.setProperty("link",url);
		    			action.setProperty("picture","https://graph.facebook.com/"+app_id+"/picture");
		    			action.setProperty("icon","https://graph.facebook.com/"+app_id+"/picture");
		    			action.setProperty("name",app_name);
		
						// Uses the session that is active when the task runs, not the one checked
						// above.
						Request request = new Request(Session.getActiveSession(),POST_FEED_ACTION_PATH,null, HttpMethod.POST);
						request.setGraphObject(action);
						
						return request.executeAndWait();
		            }
		            private void onPostActionResponse(Response response) {
		            	if (activity == null || response==null)
	                		return;
		            	PostResponse postResponse = response.getGraphObjectAs(PostResponse.class);
	                    if (postResponse != null && postResponse.getId()!=null ){
	                    }
		            }
		            @Override
		    	    protected void onPostExecute(Response response) {
		            	onPostActionResponse(response);
		            }
		        };
		        task.execute();
            }
		}
	}

	public static void requestFriends(){
		Session s = Session.getActiveSession();
		if (s!=null && s.isClosed() ==false){
			Request.executeMyFriendsRequestAsync(s,new Request.GraphUserListCallback() {

		    @Override
		    public void onCompleted(List<GraphUser> users, Response response) {
				// the friend list is null when the request failed
				if (users == null)
					return;
				// Each listener receives a full sequence: onFriendBegin with the count, one
				// onFriend per user, then onFriendEnd. For example, 3 friends and 2 listeners give
				// 2 begin calls, 6 friend calls and 2 end calls.
				for(SimpleAuthSessionCallback cb : callbacks){
					cb.onFriendBegin(users.size());
					
					for (GraphUser u : users){
						// Unlike login, the name and id are passed on as the SDK returns them,
						// with no empty-string substitution.
						cb.onFriend(u.getName(), u.getId(), "http://graph.facebook.com/" + u.getId() + "/picture?width=70&height=70");				
					}
					cb.onFriendEnd();
				}
		    }
		});
		}		
	}
	
	/**
	 * Arguments must be non-null. img is a file path decoded in the background, and an empty tag
	 * sends no tags parameter.
	 */
	public static void requestPhoto(String _img, String _msg, String _url, String _tag){
		final String msg = _msg.toString();
		final String url = _url.toString();
		final String img = _img.toString();
		final String tag = _tag.toString();
		
		Session s = Session.getActiveSession();
		if (s!=null && s.isClosed() ==false){
			List<String> permissions = s.getPermissions();
            if (!permissions.containsAll(PERMISSIONS_PUBLISH)) {
            	Session.StatusCallback callback = new Session.StatusCallback(){
            		@Override
            		public void call(Session s, SessionState state, Exception exception){
            			s.removeCallback(this);
            			if (s.isOpened() && s.getPermissions().containsAll(PERMISSIONS_PUBLISH))
            				requestPhoto(img, msg, url, tag);
            		}
            	};
            	requestPublishPermissions(s, callback);
            }
            else{
            	
		    	AsyncTask<Void, Void, Response> task = new AsyncTask<Void, Void, Response>() {
		    		@Override
		    	    protected Response doInBackground(Void... voids) {
						// BitmapFactory.decodeFile returns null when the file cannot be read or
						// decoded.
						Bitmap image = BitmapFactory.decodeFile(img);
				
						Bundle parameters = new Bundle();
						
						parameters.putParcelable("source",image);
						parameters.putString("link", url);
						parameters.putString("name", msg);
						if (tag.length()>0)
							parameters.putString("tags", tag);
						// Sent to me/photos with the bitmap as source and msg as the name.
						Request request = new Request(Session.getActiveSession(),POST_PHOTO_ACTION_PATH,parameters, HttpMethod.POST);
						
						return request.executeAndWait();
		            }
		            private void onPostActionResponse(Response response) {
		            	if (activity == null || response==null)
	                		return;
		            	PostResponse postResponse = response.getGraphObjectAs(PostResponse.class);
	                    if (postResponse != null && postResponse.getId()!=null ){
	                    }
		            }
		            @Override
		    	    protected void onPostExecute(Response response) {
		            	onPostActionResponse(response);
		            }
		        };
		        task.execute();
            }
		}
	}
	
	/**
	 * True only for an active, opened session; a session that is still opening counts as logged
	 * out.
	 */
	public static boolean isLogin(){
		Session s = Session.getActiveSession();
		if (s==null)
			return false;
		return s.isOpened();
	}
	
	/**
	 * Closes without clearing the cached token, unlike requestLogout.
	 */
	public static void closeSession(){
		Session s = Session.getActiveSession();
		if (s!=null)
			s.close();
	}

	private static void showDialogWithoutNotificationBar(String action, Bundle params) {
		
	}
	
	/**
	 * Must run on the UI thread because it builds and shows a dialog, which is why callers post it
	 * with runOnUiThread.
	 */
	private static void doRequestsDialog(){	
		Bundle params = new Bundle();
		// Only values longer than one character are sent. An empty or single-character message or
		// id is left out, so the dialog gets no preset recipient.
		if (target_message.length()> 1)
		    params.putString("message", target_message);
		if (target_userId.length()>1)
		    params.putString("to", target_userId);

		showDialogWithoutNotificationBar("apprequests", params);
		WebDialog requestsDialog = (
		    new WebDialog.RequestsDialogBuilder(activity,
		    		Session.getActiveSession(),
		        params))
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		            @Override
		            public void onComplete(Bundle values,
		                FacebookException error) {
		            	if (error != null) {
		            	    if (error instanceof FacebookOperationCanceledException) {
		            	    }
		            	} else {
		            	    // Success is recognised by a request id; without one, no listener is
		            	    // notified.
		            	    final String requestId = values.getString("request");
		            	    if (requestId != null) {
		            	    	// count the invited users, returned as "to[0]", "to[1]", ...
		            	    	boolean bRet = true;
		            	    	// Counts consecutive keys from to[0] upward and stops at the first
		            	    	// one missing. With to[0] and to[1] present and to[2] absent, the
		            	    	// count is 2.
		            	    	int invitedCount = 0;
		            	    	while(bRet){
		            	    		String key = "to[" + Integer.toString(invitedCount) + "]";
		            	    		String invitedId = values.getString(key);
		            	    		if (invitedId != null){		            	    			
		            	    			invitedCount++;
		            	    			
		            	    		}
		            	    		else
		            	    			bRet = false;
		            	    	}
		            	    	for(SimpleAuthSessionCallback cb : callbacks){
		            	    		cb.onInvite(invitedCount);		            	    		
		            	    	}		            	       
		            	                        
		            	    }
		            	}   
		            }
		        })
		        .build();
		// The fullscreen flag is set on the built dialog's window before show.
		Window dialog_window = requestsDialog.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestsDialog.show();
	}

	/**
	 * Needs publish_actions like the posting calls. Once it is granted, the target user is cleared
	 * and a fixed message is set before the dialog opens.
	 */
	public static void requestInvite(){
		Session s = Session.getActiveSession();
		if (s!=null && s.isClosed() ==false){
			List<String> permissions = s.getPermissions();
            if (!permissions.containsAll(PERMISSIONS_PUBLISH)) {
            	Session.StatusCallback callback = new Session.StatusCallback(){
            		@Override
            		public void call(Session s, SessionState state, Exception exception){
            			s.removeCallback(this);
            			if (s.isOpened() && s.getPermissions().containsAll(PERMISSIONS_PUBLISH))
            				requestInvite();
            		}
            	};
            	requestPublishPermissions(s, callback);
            }
            else{
		    	// An empty id means no "to" parameter is sent.
		    	target_userId = "";
		    	target_message = "Let's play with me";
		        
		    	activity.runOnUiThread(new Runnable(){
		    		public void run(){
		    			doRequestsDialog();
		    		}
		    	});
				        
            }
		}
	}
	
	/**
	 * Same flow as requestInvite but aimed at usrID with usrMsg. Both must be non-null, because
	 * doRequestsDialog calls length on them.
	 */
	public static void requestSendNotification(final String usrID, final String usrMsg){
		Session s = Session.getActiveSession();
		if (s!=null && s.isClosed() ==false){
			List<String> permissions = s.getPermissions();
            if (!permissions.containsAll(PERMISSIONS_PUBLISH)) {
            	Session.StatusCallback callback = new Session.StatusCallback(){
            		@Override
            		public void call(Session s, SessionState state, Exception exception){
            			s.removeCallback(this);
            			if (s.isOpened() && s.getPermissions().containsAll(PERMISSIONS_PUBLISH))
            				requestSendNotification(usrID, usrMsg);
            		}
            	};
            	requestPublishPermissions(s, callback);
            }
            else{
		    	target_userId = usrID;
		    	target_message = usrMsg;
		        
		    	activity.runOnUiThread(new Runnable(){
		    		public void run(){
		    			
		    			doRequestsDialog();
		    			
		    		}
		    	});		
				
            }
		}
	}

	private static Context getActivity() {
		return null;
	}
	/**
	 * The host activity must forward its results here so that login and permission requests can
	 * complete; when there is no active session, the result is dropped.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
		Session s = Session.getActiveSession ();
		if (s!=null){
			s.onActivityResult(activity,requestCode,resultCode,data);
		}
	}
}
