/*
 * The start: does the phone's and the dialer's part around the plug-in, under Robolectric, which
 * stands in for the phone. Run it with the command in the README ("Run it"). It prints the
 * settings screen, the popup of an incoming and an outgoing call for each number, and
 * TheProvider's answer for it; every result comes from the plug-in's own classes.
 */
package com.cylavo.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cylavo.dialer.plugin.geocoder.Main;
import com.cylavo.dialer.plugin.geocoder.R;
import com.cylavo.dialer.plugin.geocoder.StateMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DialerHost {
    Application app;
    TelephonyManager phone;
    ServiceController<StateMonitor> monitor;

    @Test
    public void run() {
        app = RuntimeEnvironment.getApplication();
        phone = app.getSystemService(TelephonyManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // GeocodeTask runs at once on the calling thread; its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Robolectric.setupContentProvider(PrefsProvider.class, "com.cylavo.provider.prefs");
        String lang = System.getProperty("ui_lang", "");
        String country = System.getProperty("sim_country_iso", "");
        PrefsProvider.put(app, "ui_lang", lang);
        PrefsProvider.put(app, "sim_country_iso", country);

        print(Robolectric.setupActivity(Main.class).getPreferenceScreen());
        for (String number : System.getProperty("numbers", "").split(",", -1)) {
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
            System.out.println("incoming " + number + ": " + popup());
            setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            setCallState(TelephonyManager.CALL_STATE_IDLE);

            Intent dial = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
            app.sendBroadcast(dial.putExtra(Intent.EXTRA_PHONE_NUMBER, number));
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
            System.out.println("outgoing " + number + ": " + popup());
            setCallState(TelephonyManager.CALL_STATE_IDLE);

            Cursor cursor = app.getContentResolver().query(
                    Uri.parse("content://com.cylavo.provider.geocoder"), null, null,
                    new String[]{number, country, lang}, null);
            System.out.println("provider " + number + ": "
                    + (cursor.moveToFirst() ? cursor.getString(0) : "(no row)"));
        }
    }

    static void print(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p);
            } else {
                System.out.println(p.getTitle() + " | " + p.getSummary() + (p instanceof CheckBoxPreference
                        ? " | checked=" + ((CheckBoxPreference) p).isChecked() : ""));
            }
        }
    }

    /** Broadcasts PHONE_STATE and starts the StateMonitor that the plug-in's receiver asks for. */
    void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        settle();
        Intent start = shadowOf(app).getNextStartedService();
        // When a StateMonitor is already running, the new start intent is dropped here, whereas
        // Android delivers it to the running service's onStartCommand.
        if (start != null && monitor == null) {
            monitor = Robolectric.buildService(StateMonitor.class, start).create().startCommand(0, 1);
            settle();
        }
    }

    void setCallState(int state) {
        shadowOf(phone).setCallState(state);
        settle();
    }

    /** Runs what is due on the main looper, and ends the service once it stopped itself. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (monitor != null && shadowOf(monitor.get()).isStoppedBySelf()) {
            monitor.destroy();
            monitor = null;
        }
    }

    String popup() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            TextView geo = view.findViewById(R.id.geo);
            if (geo != null) {
                return geo.getText().toString();
            }
        }
        return "no popup";
    }
}
