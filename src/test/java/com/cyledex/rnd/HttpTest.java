/*
 * Checks RunAndDish's posts to the game server and the two HTTP helpers: AsyncConnection, whose
 * onCompleted receives the body and cookie, and Connection's blocking post and postCmd. The server
 * answers "OK" followed by the c and sc fields, sets a PHPSESSID cookie and queues every request
 * it receives for the assertions.
 */
package com.cyledex.rnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyledex.http.AsyncConnection;
import com.cyledex.http.Connection;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;

public class HttpTest extends HostTest {

    @Test
    public void laterPostsGoToTheNewHostWithTheNewUser() throws Exception {
        start();
        // A second server runs on 8082 and is stopped in finally, so its port is freed even when
        // an assertion fails.
        GameServer other = new GameServer(8082);
        try {
            RunAndDish.setUserInfo("id2", "fb", "uid2");
            RunAndDish.setNetworkInfo("http://localhost:8082/index.php", "sender-2");
            // The new host and user take effect for later posts without restarting the activity,
            // including the billing receipt below.
            RunAndDish.testRequestPush("x");
            assertEquals("REQUEST_PUSH", nextRequest(other).get("sc"));
            activity.onActivityResult(1001, Activity.RESULT_OK, new Intent()
                    .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem\"}")
                    .putExtra("INAPP_DATA_SIGNATURE", "sig"));
            Map<String, String> receipt = nextRequest(other);
            assertEquals("ADD_LOG", receipt.get("sc"));
            assertEquals("uid2", receipt.get("uid"));
            // Nothing reached the default server, so both posts followed the new host.
            assertTrue(server.requests.isEmpty());
        } finally {
            other.stop();
        }
    }

    @Test
    public void testRequestPushCountsUp() {
        start();
        // The counter is static and appended to the message, so it is reset to make the suffixes 0
        // and then 1.
        RunAndDish.testRequestCount = 0;
        RunAndDish.testRequestPush("hi");
        RunAndDish.testRequestPush("hi");
        Map<String, String> first = nextRequest(server);
        assertEquals("DEV", first.get("c"));
        assertEquals("REQUEST_PUSH", first.get("sc"));
        assertEquals("hi0", first.get("msg"));
        assertEquals("hi1", nextRequest(server).get("msg"));
    }

    static class Recorder extends AsyncConnection {
        /**
         * Set from onCompleted and null until the answer arrives, which is what await polls.
         */
        String[] result;
        boolean onMainThread;

        @Override
        public void onCompleted(String[] dataResponse) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            result = dataResponse;
        }
    }

    @Test
    public void asyncPostAnswersBodyAndCookieOnTheMainThread() {
        Recorder post = new Recorder();
        // The third argument goes out as the Cookie header, and result[1] is the session cookie
        // the server sent back.
        post.post(HOST, "c=A&sc=B", "PHPSESSID=s0");
        await("the post's answer", () -> post.result != null);
        assertTrue(post.onMainThread);
        assertEquals("OK A B", post.result[0]);
        assertTrue(post.result[1].matches("PHPSESSID=s\\d+"));
        Map<String, String> got = server.requests.poll();
        assertEquals("POST", got.get("method"));
        assertEquals("PHPSESSID=s0", got.get("cookie"));

        Recorder get = new Recorder();
        // An empty body is sent as a GET, so c arrives from the query string and sc is absent,
        // giving "OK G null".
        get.post(HOST + "?c=G", "", "");
        await("the get's answer", () -> get.result != null);
        assertEquals("OK G null", get.result[0]);
        assertEquals("GET", server.requests.poll().get("method"));
        // Exactly one request was queued for each call.
        assertNull(server.requests.poll());
    }

    @Test
    public void asyncPostGivesEmptyResultWhenNothingAnswers() {
        Recorder post = new Recorder();
        post.post("http://localhost:1/index.php", "c=A", "");
        await("the failed post", () -> post.result != null);
        // A failed connection yields two empty strings, not null or an exception.
        assertArrayEquals(new String[] {"", ""}, post.result);
    }

    @Test
    public void blockingPostAndPostCmdAnswerTheServersReply() {
        String[] reply = Connection.post(HOST, "c=B&sc=C", "");
        assertEquals("OK B C", reply[0]);
        assertTrue(reply[1].startsWith("PHPSESSID="));

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // postCmd prints its request and reply on stdout, so stdout is captured here and restored
        // in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            // postCmd needs no URL: it posts to the host set through setNetworkInfo, which is HOST
            // here.
            reply = Connection.postCmd("c=CMD&sc=X", "k=v");
        } finally {
            System.setOut(stdout);
        }
        assertEquals("OK CMD X", reply[0]);
        // The first queued request belongs to the earlier Connection.post and is discarded.
        server.requests.poll();
        assertEquals("k=v", server.requests.poll().get("cookie"));
        assertTrue(printed.toString().contains(HOST + "  c=CMD&sc=X  k=v"));
        assertTrue(printed.toString().contains("OK CMD X  " + reply[1]));
    }
}
