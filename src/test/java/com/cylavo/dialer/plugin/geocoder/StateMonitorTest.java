/*
 * Drives calls through the plug-in under Robolectric: broadcasts reach the receiver, StateMonitor
 * reads the call state, geocodes the number into a popup window, and later times out or stops on
 * hang-up. Broadcasts, posted results and timeout polls all wait on the paused main looper until a
 * test advances it, so most steps are followed by idleFor. Tests poke StateMonitor's fields
 * (popupView, phoneListener, lastActiveTime, timeoutSeconds) to trigger and observe each stage,
 * and PopupPrefs reads the same application preferences as the code under test.
 */
package com.cylavo.dialer.plugin.geocoder;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cylavo.dialer.PrefsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Locale;

/** The call's path: StateReceiver, StateMonitor, CallStateListener, TimeoutChecker, DragTouchListener. */
@RunWith(RobolectricTestRunner.class)
public class StateMonitorTest {
    /**
     * Country code 86 and Beijing's area code 10, so in English it geocodes to Beijing.
     */
    static final String BEIJING = "+861062345678";
    Application app = RuntimeEnvironment.getApplication();
    TelephonyManager phone = app.getSystemService(TelephonyManager.class);
    PopupPrefs prefs = new PopupPrefs(app);

    @Before
    public void setUp() {
        // AsyncTask background work runs inline on the calling thread, but its result is still
        // posted to the main looper, so a popup appears only after idling.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        shadowOf(phone).setSimCountryIso("cn");
    }

    static void idleFor(long millis) {
        // Moves the paused looper's clock forward and runs every task due by then; idleFor(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idleFor(0);
    }

    static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    /** Sets the phone's call state, then creates StateMonitor as Android does. */
    StateMonitor start(int state, String number) {
        shadowOf(phone).setCallState(state, number);
        // Only onCreate runs, with no start intent, so StateMonitor must take state and number
        // from TelephonyManager; that is why the call state is set first.
        StateMonitor monitor = Robolectric.buildService(StateMonitor.class).create().get();
        idleFor(0);
        return monitor;
    }

    static String popup(StateMonitor monitor) {
        return monitor.popupView == null ? null
                : ((TextView) monitor.popupView.findViewById(R.id.geo)).getText().toString();
    }

    static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0));
    }

    static int y(View view) {
        return ((WindowManager.LayoutParams) view.getLayoutParams()).y;
    }

    void turnPopupsOff() {
        // commit writes synchronously, so the very next broadcast already sees both switches off.
        prefs.prefs.edit().putBoolean("pop_on_incoming_call", false)
                .putBoolean("pop_on_outgoing_call", false).commit();
    }

    @Test
    public void incomingCallPopsWhereTheNumberIsFrom() {
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals(StateMonitor.CLASS_NAME,
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Beijing", popup(start(CALL_STATE_RINGING, BEIJING)));
    }

    @Test
    public void outgoingCallPopsTheDialledNumberForFourSeconds() {
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, BEIJING));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals(StateMonitor.CLASS_NAME,
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // No number comes with OFFHOOK, so the popup text must come from the number the
        // NEW_OUTGOING_CALL broadcast stored.
        StateMonitor monitor = start(CALL_STATE_OFFHOOK, null);
        assertEquals("Beijing", popup(monitor));
        // Backdating by 4100 ms puts the popup just past a four-second timeout; a check must run
        // within the next 100 ms for the service to stop.
        monitor.lastActiveTime -= 4100;
        idleFor(100);
        assertTrue(shadowOf(monitor).isStoppedBySelf());
    }

    @Test
    public void popupUsesTheDialersLanguageAndCountry() {
        Robolectric.setupContentProvider(PrefsProvider.class, "com.cylavo.provider.prefs");
        PrefsProvider.put(app, "ui_lang", "zh_CN");
        PrefsProvider.put(app, "sim_country_iso", "cn");
        // The SIM says us while the dialer's setting says cn, so the dialer's values are the ones
        // StateMonitor must use.
        shadowOf(phone).setSimCountryIso("us");
        assertEquals("北京市", popup(start(CALL_STATE_RINGING, BEIJING)));
    }

    // StateReceiver

    @Test
    public void receiverStartsNothingWhenIdleOrBothPopupsOff() {
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertNull(shadowOf(app).getNextStartedService());
        turnPopupsOff();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, BEIJING));
        assertNull(shadowOf(app).getNextStartedService());
        // With its popup off the outgoing number is not stored either, so PopupPrefs gives its
        // empty default.
        assertEquals("", prefs.getOutgoingNumber());
    }

    // CallStateListener

    @Test
    public void answeringKeepsThePopupTwoSecondsAWaitingCallReplacesItAndHangingUpStops() {
        StateMonitor monitor = start(CALL_STATE_RINGING, BEIJING);
        View shown = monitor.popupView;
        // A second RINGING while a popup shows keeps the same view.
        monitor.phoneListener.onCallStateChanged(CALL_STATE_RINGING, "+16502530000");
        idleFor(0);
        assertSame(shown, monitor.popupView);
        monitor.phoneListener.onCallStateChanged(CALL_STATE_OFFHOOK, "");
        // Answering sets a two-second timeout instead of stopping at once.
        assertEquals(2, monitor.timeoutSeconds);
        assertFalse(shadowOf(monitor).isStoppedBySelf());
        // RINGING after OFFHOOK is a waiting call: its number replaces the popup and the old view
        // leaves the window.
        monitor.phoneListener.onCallStateChanged(CALL_STATE_RINGING, "+16502530000");
        idleFor(0);
        assertEquals("United States", popup(monitor));
        assertFalse(shown.isAttachedToWindow());
        monitor.phoneListener.onCallStateChanged(CALL_STATE_IDLE, "");
        assertTrue(shadowOf(monitor).isStoppedBySelf());
    }

    @Test
    public void popupsThatAreOffLookNothingUp() {
        turnPopupsOff();
        prefs.saveOutgoingNumber(BEIJING);
        assertNull(popup(start(CALL_STATE_RINGING, BEIJING)));
        StateMonitor outgoing = start(CALL_STATE_OFFHOOK, null);
        assertNull(popup(outgoing));
        assertEquals(0, outgoing.timeoutSeconds);
    }

    // TimeoutChecker

    @Test
    public void timeoutWaitsUntilSetAndWhileThePopupIsHeld() {
        StateMonitor monitor = start(CALL_STATE_RINGING, BEIJING);
        // While ringing timeoutSeconds is 0, meaning no timeout at all, so ten idle seconds do not
        // stop the service.
        monitor.lastActiveTime -= 10000;
        idleFor(200);
        assertFalse(shadowOf(monitor).isStoppedBySelf());
        monitor.timeoutSeconds = 2;
        // A lastActiveTime of 0 marks the popup as held, which pauses the timeout however old that
        // time is.
        monitor.lastActiveTime = 0;
        idleFor(200);
        assertFalse(shadowOf(monitor).isStoppedBySelf());
        // 2100 ms ago against a 2 s timeout, so the next check stops the service.
        monitor.lastActiveTime = System.currentTimeMillis() - 2100;
        idleFor(200);
        assertTrue(shadowOf(monitor).isStoppedBySelf());
    }

    @Test
    public void aMissedCallLeavesNoCheckerPollingAfterTheServiceEnds() {
        StateMonitor monitor = start(CALL_STATE_RINGING, BEIJING);
        monitor.phoneListener.onCallStateChanged(CALL_STATE_IDLE, "");
        // Robolectric does not destroy a service that stopped itself, so onDestroy is called
        // directly.
        monitor.onDestroy();
        idleFor(1000);
        // Duration.ZERO as the next scheduled time means nothing is queued, so no timeout poll
        // outlived the service.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // DragTouchListener

    @Test
    public void draggingMovesThePopupAndTheNextOneOpensThere() {
        StateMonitor monitor = start(CALL_STATE_RINGING, BEIJING);
        View view = monitor.popupView;
        int y = y(view);
        touch(view, MotionEvent.ACTION_DOWN, 100);
        // Touching down sets lastActiveTime to 0, the held marker.
        assertEquals(0, monitor.lastActiveTime);
        touch(view, MotionEvent.ACTION_MOVE, 130);
        // The window follows the finger: 130 minus 100 moves it down 30 px.
        assertEquals(y + 30, y(view));
        touch(view, MotionEvent.ACTION_UP, 130);
        assertEquals(y + 30, prefs.getPopY());
        // A newly started monitor reads the saved y and opens its popup at the same place.
        assertEquals(y + 30, y(start(CALL_STATE_RINGING, BEIJING).popupView));
    }

    @Test
    public void dragStaysInsideTheFrameAndSavesOnlyAfterADrag() {
        View view = start(CALL_STATE_RINGING, BEIJING).popupView;
        touch(view, MotionEvent.ACTION_UP, 0);
        // An UP with no MOVE before it saves nothing, so popY keeps its unset value -1.
        assertEquals(-1, prefs.getPopY());
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_MOVE, -1000);
        // A move of -1100 px would leave the frame; y is clamped to 0.
        assertEquals(0, y(view));
        touch(view, MotionEvent.ACTION_MOVE, 5000);
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        // A far move down is clamped so the popup's bottom sits on the visible frame's bottom.
        assertEquals(frame.height() - view.getHeight(), y(view));
    }

    // StateMonitor.getCountryIso: the dialer's setting is taken in popupUsesTheDialersLanguageAndCountry.

    @Test
    public void countryFallsBackFromSimToLocaleToUs() {
        StateMonitor monitor = start(CALL_STATE_IDLE, null);
        assertEquals("CN", monitor.getCountryIso());
        shadowOf(phone).setSimCountryIso("");
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        // With no SIM country the default locale's country is used: FRANCE gives FR.
        assertEquals("FR", monitor.getCountryIso());
        Locale.setDefault(Locale.FRENCH);
        // FRENCH has no country, so the last fallback US is used.
        assertEquals("US", monitor.getCountryIso());
        // The default locale is JVM-wide, so it is put back for the other tests.
        Locale.setDefault(before);
    }
}
