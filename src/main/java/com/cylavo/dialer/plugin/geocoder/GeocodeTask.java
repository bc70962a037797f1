/*
 * Runs the phone-number geocode lookup off the main thread and passes the resulting text to
 * StateMonitor.showPopup back on the main thread. The first execute argument is the number. The
 * region comes from the monitor's getCountryIso, and the language comes from the current resource
 * locale.
 */
package com.cylavo.dialer.plugin.geocoder;

import android.os.AsyncTask;

import com.cylavo.dialer.plugin.geocoder.data.PhoneGeocoder;

import java.util.Locale;

class GeocodeTask extends AsyncTask<String, Integer, String> {
    final StateMonitor service;

    GeocodeTask(StateMonitor service) {
        this.service = service;
    }

    protected String geocode(String... params) {
        PhoneGeocoder geoLookup = new PhoneGeocoder();
        String number = params[0];
        String countryIso = service.getCountryIso();
        Locale locale = service.getResources().getConfiguration().locale;
        // The final true keeps the number-validity checks on.
        return geoLookup.geocode(number, countryIso, locale, true);
    }

    protected void showResult(String text) {
        service.showPopup(text);
        super.onPostExecute(text);
    }

    @Override
    protected String doInBackground(String... params) {
        return geocode(params);
    }

    @Override
    protected void onPostExecute(String s) {
        showResult(s);
    }
}
