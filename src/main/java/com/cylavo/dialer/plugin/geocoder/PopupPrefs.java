/*
 * Wraps the app's default SharedPreferences with typed accessors for the popup toggles, the saved
 * popup y position and the last outgoing number. StateReceiver writes the number and
 * DragTouchListener writes the position, while the monitor and the listeners read them.
 */
package com.cylavo.dialer.plugin.geocoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PopupPrefs {
    SharedPreferences prefs;

    PopupPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getOutgoingNumber() {
        return prefs.getString("outgoing_number", "");
    }

    public void savePopY(int y) {
        // commit writes synchronously, so the value is stored before the call returns.
        prefs.edit().putInt("pop_y", y).commit();
    }

    public void saveOutgoingNumber(String number) {
        prefs.edit().putString("outgoing_number", number).commit();
    }

    public boolean isPopOnIncomingCall() {
        return prefs.getBoolean("pop_on_incoming_call", true);
    }

    public boolean isPopOnOutgoingCall() {
        return prefs.getBoolean("pop_on_outgoing_call", true);
    }

    public int getPopY() {
        // -1 means no position has been saved; showPopup then computes a default.
        return prefs.getInt("pop_y", -1);
    }
}
