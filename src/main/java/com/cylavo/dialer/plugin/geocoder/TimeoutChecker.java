/*
 * Polls the monitor every 100 ms on its Handler and stops the service once timeoutSeconds have
 * passed since lastActiveTime; e.g. 2 s after an answered call.
 */
package com.cylavo.dialer.plugin.geocoder;

class TimeoutChecker implements Runnable {
    final StateMonitor service;

    TimeoutChecker(StateMonitor service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Polling goes on while either value is unset, so nothing closes until a timeout is armed.
        if (service.lastActiveTime <= 0 || service.timeoutSeconds <= 0
                || System.currentTimeMillis()
                <= (service.lastActiveTime + service.timeoutSeconds * 1000)) {

            service.handler.postDelayed(this, 100);
        } else {
            service.stopSelf();
        }
    }
}
