// Stand-in for the Facebook SDK's Session (Facebook's sign-in reaches only Facebook's servers).
// Login and new permissions go through a screen started for result; its result data carries the
// signed-in user's Graph data ("me", "friends": JSON), which becomes the session's token. The token
// is kept for the next session until closeAndClearTokenInformation. A declined login closes the
// session; declined permissions leave it open and tell the callbacks with an exception. No network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;
    private static Bundle cachedToken;

    private SessionState state = SessionState.CREATED;
    private Bundle token;
    private final List<StatusCallback> callbacks = new ArrayList<>();
    private AuthorizationRequest pending;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public Session(Context context) {
        // The context is ignored, and the token from an earlier login is reused from memory only,
        // where the SDK loads it from its token cache.
        token = cachedToken;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    /** The token: "me", "friends" and "permissions"; null before login and after a clear. */
    public Bundle getAuthorizationBundle() {
        return token;
    }

    public List<String> getPermissions() {
        return token == null ? new ArrayList<String>() : token.getStringArrayList("permissions");
    }

    /** Opens at once with a kept token, else starts the login screen. */
    public void openForRead(OpenRequest request) {
        // The state is never checked, so this stub reopens a session that is already open or
        // closed, where the SDK throws UnsupportedOperationException.
        addCallback(request.callback);
        if (token != null) {
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.OPENING, null);
            start(request);
        }
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        // This stub never checks that the session is open, so it still starts the screen for a
        // session that is closed or not yet opened, where the SDK throws
        // UnsupportedOperationException.
        addCallback(request.callback);
        start(request);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (pending == null || requestCode != pending.requestCode) {
            return false;
        }
        List<String> asked = pending.permissions;
        pending = null;
        if (resultCode != Activity.RESULT_OK) {
            setState(state == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : state,
                    new FacebookOperationCanceledException("login canceled"));
            return true;
        }
        if (state == SessionState.OPENING) {
            token = cachedToken = new Bundle(data.getExtras());
            token.putStringArrayList("permissions", new ArrayList<>(asked));
            setState(SessionState.OPENED, null);
        } else {
            token.getStringArrayList("permissions").addAll(asked);
            setState(SessionState.OPENED_TOKEN_UPDATED, null);
        }
        return true;
    }

    public void close() {
        if (!isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }

    public void closeAndClearTokenInformation() {
        token = cachedToken = null;
        close();
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void addCallback(StatusCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    private void start(AuthorizationRequest request) {
        pending = request;
        Intent login = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(request.permissions));
        request.activity.startActivityForResult(login, request.requestCode);
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : new ArrayList<>(callbacks)) {
            callback.call(this, newState, exception);
        }
    }

    static class AuthorizationRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<>();
        StatusCallback callback;
        int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

        AuthorizationRequest(Activity activity) {
            this.activity = activity;
        }
    }

    public static class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            this.permissions = permissions;
        }

        /** The audience is not kept: the stand-in posts nowhere. */
        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
