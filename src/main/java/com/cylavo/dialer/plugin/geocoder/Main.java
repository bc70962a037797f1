/*
 * Settings screen of the plugin, plus static helpers that the service shares. getPref reads single
 * values from a separate content provider at baseUri and falls back to a default when the query
 * fails or returns null. applyLocale uses the "ui_lang" value to switch the application's resource
 * locale. onCreate applies the locale first, then builds the screen in code: two checkbox toggles
 * whose keys match those PopupPrefs reads, and an about entry showing the version name.
 */
package com.cylavo.dialer.plugin.geocoder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import java.util.Locale;

public class Main extends PreferenceActivity {
    /**
     * Each preference is fetched from this base with its name appended as the last path segment.
     */
    final static Uri baseUri = Uri.parse("content://com.cylavo.provider.prefs");

    /**
     * Any exception from the query is swallowed and becomes a null result, which callers must
     * check for.
     */
    static Cursor queryPrefs(Context context, String name) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(baseUri, name), null, null, null, null);
        } catch (Exception ignored) {
        }

        return cursor;
    }

    static String getPref(Context context, String name, String def) {
        String value = def;
        Cursor cursor = queryPrefs(context, name);
        if (cursor != null) {
            // Only the first column of the first row is read.
            cursor.moveToFirst();
            String ret = cursor.getString(0);
            cursor.close();
            if (ret != null) {
                value = ret;
            }
        }

        return value;
    }

    /**
     * Splits on underscores into up to three parts; e.g. "zh_CN" gives language zh and country CN.
     * An empty code, or one with more than three parts, yields the default locale.
     */
    static Locale parseLocale(String code) {
        if (TextUtils.isEmpty(code)) {
            return Locale.getDefault();
        }

        String[] segs = code.split("_");
        Locale loc = Locale.getDefault();
        if (segs.length == 3) {
            loc = new Locale(segs[0], segs[1], segs[2]);
        } else if (segs.length == 2) {
            loc = new Locale(segs[0], segs[1]);
        } else if (segs.length == 1) {
            loc = new Locale(segs[0]);
        }
        return loc;
    }

    static void applyLocale(Context context) {
        // An unset ui_lang reaches parseLocale as "" and so keeps the device default.
        Locale newLoc = parseLocale(getPref(context, "ui_lang", ""));
        Resources resources = context.getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        // The configuration is copied and updated only when the locale differs, so an unchanged
        // locale leaves the resources alone.
        if (!newLoc.equals(config.locale)) {
            config = new Configuration(config);
            config.locale = newLoc;
            resources.updateConfiguration(config,
                    context.getApplicationContext().getResources().getDisplayMetrics());
        }
    }

    PreferenceScreen buildScreen() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        root.setTitle(R.string.p_title);

        {
            CheckBoxPreference popOnIncomingCall = new CheckBoxPreference(this);
            // The key and the default of true match what PopupPrefs reads, so an untouched box and
            // the receiver agree.
            popOnIncomingCall.setDefaultValue(true);
            popOnIncomingCall.setKey("pop_on_incoming_call");
            popOnIncomingCall.setTitle(R.string.pref_title_incoming_calls);
            popOnIncomingCall.setSummary(R.string.pref_summary_incoming_calls);
            root.addPreference(popOnIncomingCall);
        }

        {
            CheckBoxPreference popOnOutgoingCall = new CheckBoxPreference(this);
            popOnOutgoingCall.setDefaultValue(true);
            popOnOutgoingCall.setKey("pop_on_outgoing_call");
            popOnOutgoingCall.setTitle(R.string.pref_title_outgoing_calls);
            popOnOutgoingCall.setSummary(R.string.pref_summary_outgoing_calls);
            root.addPreference(popOnOutgoingCall);

        }

        {
            // The untitled category sets the about entry apart from the two toggles.
            PreferenceCategory category = new PreferenceCategory(this);
            root.addPreference(category);

            Preference aboutPreference = new Preference(this);
            aboutPreference.setTitle(R.string.pref_title_about);
            // If the package lookup fails, the about entry just shows no version summary.
            try {
                PackageInfo info = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                aboutPreference.setSummary(getString(R.string.pref_summary_about, info.versionName));
            } catch (Exception ignored) {

            }
            category.addPreference(aboutPreference);
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale must be applied before buildScreen resolves its string resources, or the
        // titles would stay in the old language.
        applyLocale(this);
        setPreferenceScreen(buildScreen());
    }


}
