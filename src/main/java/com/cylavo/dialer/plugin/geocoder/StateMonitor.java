/*
 * Short-lived service that runs for the length of one call. StateReceiver starts it, and it
 * registers CallStateListener for call-state changes and starts TimeoutChecker polling on its
 * Handler. A lookup runs through GeocodeTask and ends in showPopup, which adds an overlay window
 * with the text and a DragTouchListener. The service stops itself when the call goes idle, when
 * there is no number or no result, or when the timeout passes. onDestroy unregisters the listener,
 * cancels polling, removes the window and sets released so that a late lookup result is dropped.
 */
package com.cylavo.dialer.plugin.geocoder;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class StateMonitor extends Service {
    final static String CLASS_NAME = StateMonitor.class.getName();

    TelephonyManager telephonyManager;
    View popupView;

    PopupPrefs prefs;
    /**
     * Set in onDestroy; showPopup checks it because a GeocodeTask may finish after the service has
     * stopped.
     */
    boolean released;

    /**
     * Milliseconds of the last popup show or touch release; 0 or less pauses the timeout.
     */
    long lastActiveTime;
    /**
     * Seconds after lastActiveTime before the service stops; 0 means no timeout is armed.
     */
    int timeoutSeconds;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    PhoneStateListener phoneListener = new CallStateListener(this);
    /**
     * -1 matches none of the call states, so the first reported state always counts as a change.
     */
    int lastCallState = -1;
    /**
     * The Handler binds to the looper of the thread that constructs the service, so the timeout
     * checks run there.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        Main.applyLocale(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(1, new Notification());
        }

        prefs = new PopupPrefs(this);
        telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service there is nothing to listen to, so the service ends at once.
        if (telephonyManager == null) {
            stopSelf();
            return;
        }
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        handler.post(new TimeoutChecker(this));
    }

    /**
     * Picks the region used to parse numbers. Up to four sources are tried in order, each only if
     * the previous one gave an empty or unsupported region: the "sim_country_iso" preference, the
     * SIM's country, the default locale's country, and finally "US". E.g. an empty preference and
     * a SIM reporting "de" give "DE".
     */
    String getCountryIso() {
        String countryIso = Main.getPref(this, "sim_country_iso", "").toUpperCase();
        if (TextUtils.isEmpty(countryIso)
                || !PhoneNumberUtil.getInstance().getSupportedRegions().contains(countryIso)) {
            try {
                TelephonyManager telephony =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Any failure reading the SIM leaves the earlier value in place for the next
                // check.
                countryIso = telephony.getSimCountryIso().toUpperCase();
            } catch (Exception ignored) {
            }
        }
        if (TextUtils.isEmpty(countryIso)
                || !PhoneNumberUtil.getInstance().getSupportedRegions().contains(countryIso)) {
            countryIso = Locale.getDefault().getCountry().toUpperCase();
        }
        if (TextUtils.isEmpty(countryIso)
                || !PhoneNumberUtil.getInstance().getSupportedRegions().contains(countryIso)) {
            countryIso = "US";
        }
        return countryIso;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system does not restart the service after killing it; the next phone-state broadcast
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        // Ends TimeoutChecker's polling, which runs on until a timeout passes.
        handler.removeCallbacksAndMessages(null);
        if (popupView != null) {
            WindowManager windowManager =
                    (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(popupView);
            popupView = null;
        }
        released = true;
        super.onDestroy();
    }

    void lookupGeocode(String phoneNumber) {
        // An empty number, such as a hidden caller ID or no saved outgoing number, ends the
        // service at once because there is nothing to show.
        if (TextUtils.isEmpty(phoneNumber)) {
            stopSelf();
        } else {
            new GeocodeTask(this).execute(phoneNumber);
        }
    }

    void showPopup(String text) {
        if (released) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            stopSelf();
            return;
        }

        View view = View.inflate(this, R.layout.pop, null);
        TextView tv = view.findViewById(R.id.geo);
        tv.setText(text);
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // TYPE_SYSTEM_ALERT draws above other apps, including the call screen, and
        // FLAG_NOT_FOCUSABLE leaves key input to the windows below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.TOP;

        int y = prefs.getPopY();
        if (y < 0) {
            // With no saved position the popup sits about a third of the way down; e.g. a 1920 px
            // screen and a 60 px line height give y = 620.
            y = (getResources().getDisplayMetrics().heightPixels - tv.getLineHeight()) / 3;
        }
        params.y = y;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // A call waiting during an active call replaces the earlier popup.
        if (popupView != null) {
            windowManager.removeView(popupView);
        }
        windowManager.addView(view, params);
        popupView = view;

        // Starts the timeout countdown from the moment the popup appears.
        lastActiveTime = System.currentTimeMillis();

        // The listener shares these params and windowManager, so dragging moves this exact window.
        view.setOnTouchListener(new DragTouchListener(this, view, params, windowManager));
    }
}
