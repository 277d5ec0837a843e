/*
 * Tests the RunAndDish activity's own behaviour: launch, alerts, restart, memory figures, focus
 * changes and the routing of activity results. Native game calls appear as lines on stderr, which
 * is how pause and resume are checked. Every test except the first builds the activity through
 * HostTest.start.
 */
package com.cyledex.rnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyledex.android.mmauth.SimpleFacebookSession;
import com.facebook.Session;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

public class RunAndDishTest extends HostTest {

    /** Also the README's start command: launches the manifest's launcher activity and prints it. */
    @Test
    public void startShowsTheGlViewAndStartsFacebookAndBilling() throws Exception {
        // The launcher is resolved from the manifest rather than named, so the manifest entry is
        // checked as well.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();
        System.out.println("Started " + launcher.getName() + " \"" + shown.getTitle() + "\", showing:");
        // Prints the view tree one view per line, indented by depth, with TextView text in quotes.
        print(shown.getWindow().getDecorView(), "  ");

        // RunAndDish keeps the created activity in a static field.
        assertSame(shown, RunAndDish.activity);
        View content = ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // The content view is the GL surface singleton.
        assertSame(Cocos2dxGLSurfaceView.getInstance(), content);
        assertEquals("CookingStar", shown.getTitle().toString());
        // The single bound connection is the billing service.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        SimpleFacebookSession.requestLogin();
        assertEquals(Session.ACTION_LOGIN,
                shadowOf(shown).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Recurses into each ViewGroup child, adding two spaces per level.
     */
    static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void showMessageShowsAnAlertWithOk() throws Exception {
        start();
        RunAndDish.showMessage("hello");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(alert).getMessage().toString());
        // OK dismisses the alert once the looper has run.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(alert.isShowing());

        // This call comes from a non-UI thread, so the alert appears only after the main looper
        // runs the posted work.
        Thread caller = new Thread(() -> RunAndDish.showMessageOnUIThread("from the game"));
        caller.start();
        caller.join();
        idle();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("from the game", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void doRestartSetsAnAlarmForRunAndDishAndKillsTheProcess() {
        start();
        ShadowProcess.clearKilledProcesses();
        long before = System.currentTimeMillis();
        RunAndDish.doRestart();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger time lies between 100 ms and 1100 ms after the call. For example, a call at
        // t0 must fire no earlier than t0+100 and before t0+1100.
        assertTrue(alarm.getTriggerAtMs() - before >= 100 && alarm.getTriggerAtMs() - before < 1100);
        assertEquals(RunAndDish.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The process is killed after the alarm is set, so the alarm's RunAndDish intent is what
        // follows the kill.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void memoryFiguresAreWholeMegabytesAndLowIsUnder100() {
        start();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // One byte under 100 MiB: integer division by 1048576 gives 99, and 99 counts as low.
        info.availMem = 100L * 1048576 - 1;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals(99, activity.getAvailableMemory());
        assertEquals(99, RunAndDish.getFreeMemoryMB());
        assertTrue(RunAndDish.isLowerMemory());
        // Exactly 100 MiB gives 100, which is not low, so low means strictly under 100.
        info.availMem = 100L * 1048576;
        // The changed field is seen without calling setMemoryInfo again, so the figure is read
        // fresh on each call.
        assertEquals(100, RunAndDish.getFreeMemoryMB());
        assertFalse(RunAndDish.isLowerMemory());
    }

    @Test
    public void googlePlayServicesAreMissingOnThisHost() {
        start();
        // Google Play services are not installed on the Robolectric host, so the check reports
        // false.
        assertFalse(RunAndDish.isGooglePlayServicesAvailable());
    }

    @Test
    public void focusLostAndRegainedPausesAndResumesTheNativeGame() {
        start();
        activity.onWindowFocusChanged(false);
        // Losing focus only pauses, and the resume call waits until focus returns.
        assertTrue(stderr().contains("native onPressPowerPauseGame()"));
        assertFalse(stderr().contains("native onPressPowerResumeGame()"));
        activity.onWindowFocusChanged(true);
        assertTrue(stderr().contains("native onPressPowerResumeGame()"));
    }

    @Test
    public void resultCode1001GoesToBillingAndOthersToFacebook() {
        start();
        SimpleFacebookSession.requestLogin();
        // A minimal profile is enough to complete the login.
        Intent login = new Intent().putExtra("me", "{\"id\":\"7\",\"name\":\"Ann\"}");
        Intent purchase = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"gem\",\"purchaseToken\":\"t\",\"orderId\":\"o\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig");

        // Code 1001 goes to billing: the purchase is posted, and the pending Facebook login stays
        // incomplete.
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase);
        Map<String, String> posted = nextRequest(server);
        assertEquals("ADD_LOG", posted.get("sc"));
        assertFalse(SimpleFacebookSession.isLogin());

        // Any other code goes to Facebook, which completes the login without posting anything to
        // the server.
        activity.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, login);
        assertTrue(SimpleFacebookSession.isLogin());
        assertNull(server.requests.poll());
    }
}
