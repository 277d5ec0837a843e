// Stand-in for the Facebook SDK's web dialogs: the requests dialog is a plain dialog with the
// message, Send (android.R.id.button1) and Cancel (android.R.id.button2). Send completes with a new
// request id and to[0], to[1], ... for the recipients: the "to" ids, else the user's friends.
// Cancel, or backing out, completes with FacebookOperationCanceledException. No network.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONException;

public class WebDialog extends Dialog {

    private static int lastRequestId = 0;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    WebDialog(Context context, final Session session, final Bundle params, final OnCompleteListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText(params.getString("message", ""));
        layout.addView(message);
        Button send = new Button(context);
        send.setId(android.R.id.button1);
        send.setText("Send");
        layout.addView(send);
        Button cancel = new Button(context);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        layout.addView(cancel);
        setContentView(layout);

        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                Bundle values = new Bundle();
                values.putString("request", String.valueOf(++lastRequestId));
                String[] to = recipients(session, params);
                for (int i = 0; i < to.length; i++) {
                    values.putString("to[" + i + "]", to[i]);
                }
                if (listener != null) {
                    listener.onComplete(values, null);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onComplete(null, new FacebookOperationCanceledException("request canceled"));
                }
            }
        });
    }

    static String[] recipients(Session session, Bundle params) {
        String to = params.getString("to");
        if (to != null) {
            return to.split(",");
        }
        // Without "to", every friend in the session token becomes a recipient. The SDK's dialog
        // instead lets the user pick friends.
        Bundle token = session == null ? null : session.getAuthorizationBundle();
        if (token == null || token.getString("friends") == null) {
            return new String[0];
        }
        try {
            JSONArray friends = new JSONArray(token.getString("friends"));
            String[] ids = new String[friends.length()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = friends.getJSONObject(i).getString("id");
            }
            return ids;
        } catch (JSONException e) {
            return new String[0];
        }
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            // The session is neither required nor checked here, where the SDK's builder throws
            // FacebookException for a session that is not open.
            this.context = context;
            this.session = session;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, params, listener);
        }
    }
}
