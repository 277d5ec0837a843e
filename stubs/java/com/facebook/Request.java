// Stand-in for the Facebook SDK's Graph requests. "me" and "me/friends" answer from the session's
// token (the Graph data its login returned); posts are kept in `posts` with their fields, their
// graph path and a new id. No network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Request {

    public static final List<GraphObject> posts = new CopyOnWriteArrayList<>();
    private static int lastId = 0;

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private GraphObject graphObject;

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod;
    }

    public void setGraphObject(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    /** Answers on the main thread, as the SDK's async requests do. */
    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // The user is read from the session token's "me" JSON rather than fetched from
                    // the Graph API. A missing or unreadable token answers with a null user and a
                    // response that carries no error, where the SDK's response would carry a
                    // FacebookRequestError.
                    GraphUser user = toGraphObject(new JSONObject(tokenData(session, "me")), GraphUser.class);
                    callback.onCompleted(user, new Response(user));
                } catch (JSONException | FacebookException e) {
                    callback.onCompleted(null, new Response(null));
                }
            }
        });
    }

    public static void executeMyFriendsRequestAsync(final Session session, final GraphUserListCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    JSONArray friends = new JSONArray(tokenData(session, "friends"));
                    List<GraphUser> users = new ArrayList<>();
                    for (int i = 0; i < friends.length(); i++) {
                        users.add(toGraphObject(friends.getJSONObject(i), GraphUser.class));
                    }
                    callback.onCompleted(users, new Response(null));
                } catch (JSONException | FacebookException e) {
                    callback.onCompleted(null, new Response(null));
                }
            }
        });
    }

    /** Posts need an open session with publish_actions; GET is not served by the stand-in. */
    public Response executeAndWait() {
        // Any GET, or a post without an open session that holds publish_actions, gets an empty
        // response with no error detail, where the SDK would send the request and report the
        // server's error.
        if (session == null || !session.isOpened() || httpMethod != HttpMethod.POST
                || !session.getPermissions().contains("publish_actions")) {
            return new Response(null);
        }
        Map<String, Object> fields = new HashMap<>();
        for (String key : parameters.keySet()) {
            fields.put(key, parameters.get(key));
        }
        if (graphObject != null) {
            fields.putAll(graphObject.asMap());
        }
        fields.put("graph_path", graphPath);
        fields.put("id", String.valueOf(++lastId));
        GraphObject post = GraphObject.Factory.create(fields, GraphObject.class);
        posts.add(post);
        return new Response(post);
    }

    private static String tokenData(Session session, String key) {
        Bundle token = session == null || !session.isOpened() ? null : session.getAuthorizationBundle();
        if (token == null || token.getString(key) == null) {
            throw new FacebookException("no " + key + " in the session");
        }
        return token.getString(key);
    }

    private static <T extends GraphObject> T toGraphObject(JSONObject json, Class<T> type) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return GraphObject.Factory.create(map, type);
    }
}
