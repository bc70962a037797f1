/*
 * Broadcast entry point that does nothing when both popup toggles are off. Any phone-state change
 * other than idle starts StateMonitor. A new outgoing call stores its number so the monitor can
 * look it up once the call goes off-hook.
 */
package com.cylavo.dialer.plugin.geocoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class StateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PopupPrefs prefs = new PopupPrefs(context);
        if (!prefs.isPopOnIncomingCall() && !prefs.isPopOnOutgoingCall()) {
            return;
        }
        if (TextUtils.equals(intent.getAction(), TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (!TextUtils.equals(state, TelephonyManager.EXTRA_STATE_IDLE)) {
                // Starting a service that is already running only delivers another start command,
                // so repeated broadcasts keep a single monitor.
                context.startService(new Intent(context, StateMonitor.class));
            }
        } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_NEW_OUTGOING_CALL)) {
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            prefs.saveOutgoingNumber(number);
        }
    }
}
