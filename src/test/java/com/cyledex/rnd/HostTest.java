/*
 * Shared setup for the Robolectric tests. One GameServer on port 8081 serves the whole run, and
 * stderr is copied into a buffer so tests can search what native calls printed. Facebook token
 * state is cleared and RunAndDish gets a default user and host before every test. After start
 * builds the activity, idle, await and nextRequest pump the main looper until asynchronous work
 * lands.
 */
package com.cyledex.rnd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.Session;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs RunAndDish in the Robolectric host, with the stand-in game server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    public static final String HOST = "http://localhost:8081/index.php";
    /**
     * The process's original stderr is kept so that each test's new tee wraps this stream, not the
     * previous tee.
     */
    static final PrintStream STDERR = System.err;
    static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * The server is created on first use and reused by every test, and only its request queue is
     * reset.
     */
    public static GameServer server;

    protected Application app;
    protected ActivityController<RunAndDish> controller;
    protected RunAndDish activity;

    @Before
    public void setUpHost() throws IOException {
        if (server == null) {
            server = new GameServer(8081);
        }
        server.requests.clear();
        app = RuntimeEnvironment.getApplication();
        // The buffer is emptied per test, so stderr() holds only this test's output.
        err.reset();
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                STDERR.write(b);
            }
        }, true));
        // Drops any cached token from an earlier test so every test starts logged out.
        new Session(app).closeAndClearTokenInformation();
        Session.setActiveSession(null);
        RunAndDish.setUserInfo("id1", "utype1", "uid1");
        RunAndDish.setNetworkInfo(HOST, "sender-1");
    }

    protected RunAndDish start() {
        // setup runs the activity through create, start and resume, so the billing bind and the
        // other startup work happen here.
        controller = Robolectric.buildActivity(RunAndDish.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** What the native library stand-in and the code printed on stderr in this test. */
    protected static String stderr() {
        return err.toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds: background tasks post their results to it. */
    protected static void await(String what, BooleanSupplier done) {
        // The deadline is ten seconds, expressed in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            idle();
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A short sleep lets background threads make progress between looper passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Map<String, String> nextRequest(GameServer server) {
        // A one-element array lets the lambda store the polled map. poll also removes it, so the
        // next call gets the following request.
        Map<String, String>[] got = new Map[1];
        await("a request to the game server", () -> (got[0] = server.requests.poll()) != null);
        return got[0];
    }
}
