/*
 * Exercises SimpleFacebookSession end to end inside RunAndDish: login, close and logout, publish
 * permission, feed and photo posts, the friends list, and the invite and notification dialogs.
 * Each test starts signed out, with a callback that records every event as a string so that whole
 * sequences compare with one equals. The tests act as the Facebook screens themselves, answering
 * onActivityResult with an intent carrying the ME and FRIENDS JSON. Graph posts collect in
 * Request.posts, which the tests clear and inspect.
 */
package com.cyledex.rnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyledex.android.mmauth.SimpleAuthSessionCallback;
import com.cyledex.android.mmauth.SimpleFacebookSession;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class FacebookTest extends HostTest {

    /**
     * The profile has no gender field, so onLogin receives an empty gender between the picture and
     * the birthday.
     */
    static final String ME = "{\"id\":\"7\",\"name\":\"Ann\",\"email\":\"ann@example.com\",\"birthday\":\"01/02/1990\"}";
    /**
     * There are two friends, which is why a full invite reports 2.
     */
    static final String FRIENDS = "[{\"id\":\"81\",\"name\":\"Bo\"},{\"id\":\"92\",\"name\":\"Cy\"}]";
    /**
     * This list holds the callback events in the order they arrived.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void startSignedOut() {
        start();
        // Request.posts is static and survives across tests, so it is emptied before each one.
        Request.posts.clear();
        SimpleFacebookSession.addCallback(new SimpleAuthSessionCallback() {
            public void onLogin(String user, String id, String email, String pic, String gender, String birthday) {
                events.add("login " + String.join("|", user, id, email, pic, gender, birthday));
            }
            public void onInvite(int count) {
                events.add("invite " + count);
            }
            public void onFriendBegin(int count) {
                events.add("begin " + count);
            }
            public void onFriend(String user, String id, String pic) {
                events.add("friend " + user + " " + id + " " + pic);
            }
            public void onFriendEnd() {
                events.add("end");
            }
        });
    }

    /** Answers the screen the session started (login or permissions) as the user would. */
    void answerScreen(int resultCode) {
        // Login and added-permission requests both arrive as Session.ACTION_LOGIN, so one helper
        // answers either kind of screen.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Session.ACTION_LOGIN, screen.intent.getAction());
        activity.onActivityResult(screen.requestCode, resultCode,
                new Intent().putExtra("me", ME).putExtra("friends", FRIENDS));
        // Runs the session's posted callbacks so that their effects can be checked right away.
        idle();
    }

    /**
     * Leaves the session logged in with publish permission granted and nothing recorded. The empty
     * announce is what triggers the permission request, and it still makes one post.
     */
    void logInWithPublish() {
        SimpleFacebookSession.requestLogin();
        answerScreen(Activity.RESULT_OK);
        SimpleFacebookSession.requestAnnounce("", "", "", "");
        answerScreen(Activity.RESULT_OK);
        await("the first post", () -> Request.posts.size() == 1);
        Request.posts.clear();
        events.clear();
    }

    @Test
    public void loginGivesTheUsersProfile() {
        SimpleFacebookSession.requestLogin();
        // peek leaves the screen queued so that answerScreen can still take it.
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult().intent
                .getStringArrayListExtra("permissions").containsAll(List.of("email", "user_birthday")));
        answerScreen(Activity.RESULT_OK);
        assertTrue(SimpleFacebookSession.isLogin());
        // The picture URL is built from the user id with a 70 by 70 size.
        assertEquals(List.of("login Ann|7|ann@example.com|http://graph.facebook.com/7/picture?width=70&height=70||01/02/1990"), events);
        // RunAndDish also forwards the login to native code, which prints it on stderr.
        assertTrue(stderr().contains("native onLogin(Ann, 7, ann@example.com,"));
    }

    @Test
    public void aCanceledLoginGivesNothing() {
        SimpleFacebookSession.requestLogin();
        answerScreen(Activity.RESULT_CANCELED);
        assertFalse(SimpleFacebookSession.isLogin());
        assertTrue(events.isEmpty());
    }

    @Test
    public void logoutForgetsTheTokenAndCloseKeepsIt() {
        SimpleFacebookSession.requestLogin();
        answerScreen(Activity.RESULT_OK);
        // closeSession keeps the cached token, so the next login reopens with no screen and
        // returns true at once.
        SimpleFacebookSession.closeSession();
        assertFalse(SimpleFacebookSession.isLogin());
        SimpleFacebookSession.requestLogin();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(SimpleFacebookSession.isLogin());

        // requestLogout clears the token, so login stays false until a fresh login screen is
        // answered.
        SimpleFacebookSession.requestLogout();
        assertFalse(SimpleFacebookSession.isLogin());
        SimpleFacebookSession.requestLogin();
        assertFalse(SimpleFacebookSession.isLogin());
        answerScreen(Activity.RESULT_OK);
        assertTrue(SimpleFacebookSession.isLogin());
    }

    @Test
    public void announceAsksForPublishThenPostsToTheFeed() {
        SimpleFacebookSession.requestLogin();
        answerScreen(Activity.RESULT_OK);
        SimpleFacebookSession.requestAnnounce("Cooked!", "http://game.example/", "cap", "desc");
        ShadowActivity.IntentForResult ask = shadowOf(activity).peekNextStartedActivityForResult();
        // Request code 100 marks the publish permission request, and only publish_actions is asked
        // for.
        assertEquals(100, ask.requestCode);
        assertEquals(List.of("publish_actions"), ask.intent.getStringArrayListExtra("permissions"));
        // Nothing is posted until the permission is granted.
        assertTrue(Request.posts.isEmpty());
        answerScreen(Activity.RESULT_OK);
        await("the feed post", () -> Request.posts.size() == 1);
        GraphObject post = Request.posts.get(0);
        assertEquals("me/feed", post.getProperty("graph_path"));
        assertEquals("Cooked!", post.getProperty("message"));
        assertEquals("cap", post.getProperty("caption"));
        assertEquals("desc", post.getProperty("description"));
        assertEquals("http://game.example/", post.getProperty("link"));
        // The picture and name come from the session's own settings, not from the arguments.
        assertEquals("https://graph.facebook.com/000000000000000/picture", post.getProperty("picture"));
        assertEquals("CookingStar", post.getProperty("name"));
    }

    @Test
    public void aDeclinedPublishPermissionIsNeitherAskedAgainNorActedOnLater() {
        SimpleFacebookSession.requestLogin();
        answerScreen(Activity.RESULT_OK);
        // Each publishing action first asks for publish_actions. Declining keeps the login and
        // starts no second screen.
        for (Runnable publish : List.<Runnable>of(() -> SimpleFacebookSession.requestAnnounce("Cooked!", "", "", ""),
                () -> SimpleFacebookSession.requestPhoto("dish.png", "My dish", "", ""),
                SimpleFacebookSession::requestInvite, () -> SimpleFacebookSession.requestSendNotification("81", "Come cook"))) {
            publish.run();
            answerScreen(Activity.RESULT_CANCELED);
            assertTrue(SimpleFacebookSession.isLogin());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
        // A fresh announce still asks again, and once it is granted exactly one feed post appears.
        // None of the declined actions runs and no dialog opens.
        SimpleFacebookSession.requestAnnounce("Cooked!", "", "", "");
        answerScreen(Activity.RESULT_OK);
        await("the feed post", () -> Request.posts.size() == 1);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void photoIsPostedWithTagsOnlyWhenGiven() throws Exception {
        logInWithPublish();
        File image = new File(app.getCacheDir(), "dish.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4 by 4 PNG is written so that requestPhoto has a decodable file to turn into
            // a Bitmap.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SimpleFacebookSession.requestPhoto(image.getPath(), "My dish", "http://game.example/", "");
        await("the photo post", () -> Request.posts.size() == 1);
        GraphObject post = Request.posts.get(0);
        assertEquals("me/photos", post.getProperty("graph_path"));
        assertTrue(post.getProperty("source") instanceof Bitmap);
        assertEquals("My dish", post.getProperty("name"));
        assertEquals("http://game.example/", post.getProperty("link"));
        // An empty tag argument leaves out the tags property entirely.
        assertNull(post.getProperty("tags"));
        SimpleFacebookSession.requestPhoto(image.getPath(), "Again", "http://game.example/", "81");
        await("the tagged post", () -> Request.posts.size() == 2);
        // A non-empty tag string is passed through as the tags property.
        assertEquals("81", Request.posts.get(1).getProperty("tags"));
    }

    @Test
    public void friendsArriveBetweenBeginAndEnd() {
        SimpleFacebookSession.requestLogin();
        answerScreen(Activity.RESULT_OK);
        events.clear();
        SimpleFacebookSession.requestFriends();
        idle();
        // begin carries the friend count before any friend, and end follows the last one.
        assertEquals(List.of("begin 2", "friend Bo 81 http://graph.facebook.com/81/picture?width=70&height=70",
                "friend Cy 92 http://graph.facebook.com/92/picture?width=70&height=70", "end"), events);
    }

    /**
     * Runs the looper, then checks that the latest dialog is a full-screen WebDialog that is
     * showing.
     */
    WebDialog shownDialog() {
        idle();
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        return dialog;
    }

    static String message(WebDialog dialog) {
        // The message TextView is the first child of the layout that holds the send button.
        ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.button1).getParent();
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    @Test
    public void inviteSentGivesTheNumberInvitedAndCancelGivesNothing() {
        logInWithPublish();
        SimpleFacebookSession.requestInvite();
        // The cancel button records no invite event.
        shownDialog().findViewById(android.R.id.button2).performClick();
        idle();
        assertTrue(events.isEmpty());
        SimpleFacebookSession.requestInvite();
        WebDialog dialog = shownDialog();
        // Sending closes the dialog and reports both friends from FRIENDS.
        dialog.findViewById(android.R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("invite 2"), events);
    }

    @Test
    public void notificationGoesToTheGivenIdUnlessItIsOneCharacter() {
        logInWithPublish();
        SimpleFacebookSession.requestSendNotification("81", "Come cook");
        WebDialog dialog = shownDialog();
        assertEquals("Come cook", message(dialog));
        dialog.findViewById(android.R.id.button1).performClick();
        // With a one-character id the dialog shows an empty message and sending reports 2 invited,
        // while the two-character id "81" kept the message and reported 1.
        SimpleFacebookSession.requestSendNotification("8", "x");
        dialog = shownDialog();
        assertEquals("", message(dialog));
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(List.of("invite 1", "invite 2"), events);
    }
}
