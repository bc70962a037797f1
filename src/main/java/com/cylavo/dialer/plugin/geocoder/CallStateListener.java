/*
 * Turns call-state changes into actions on the shared StateMonitor. Ringing starts a lookup of the
 * incoming number, and going off-hook either marks an answered call or looks up the saved outgoing
 * number. Going idle stops the service. It reads and writes the monitor's lastCallState,
 * lastActiveTime and timeoutSeconds, which TimeoutChecker polls to decide when to stop.
 */
package com.cylavo.dialer.plugin.geocoder;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class CallStateListener extends PhoneStateListener {
    final StateMonitor service;

    CallStateListener(StateMonitor service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Repeated reports of the same state are ignored, so each transition triggers at most one
        // lookup.
        if (state != service.lastCallState) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (service.prefs.isPopOnIncomingCall()) {
                    // No timeout is set while ringing, so the popup stays up until the call is
                    // answered or ends.
                    service.lookupGeocode(incomingNumber);
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // Off-hook straight after ringing means an answered call; any other earlier state,
                // including the initial -1, is treated as an outgoing call.
                if (service.lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                    // answer
                    service.lastActiveTime = System.currentTimeMillis();
                    // Together with the timestamp, this lets TimeoutChecker stop the service about
                    // 2 s after answering.
                    service.timeoutSeconds = 2;
                } else {
                    if (service.prefs.isPopOnOutgoingCall()) {
                        service.lookupGeocode(service.prefs.getOutgoingNumber());
                        // Only the length is set here; the countdown starts when showPopup stamps
                        // lastActiveTime.
                        service.timeoutSeconds = 4;
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                service.stopSelf();
            }

            service.lastCallState = state;
        }

        super.onCallStateChanged(state, incomingNumber);
    }
}
