/*
 * Launches the plug-in's Main settings activity under Robolectric and checks its defaults, then
 * exercises Main.parseLocale on its own; the first test finds preferences both by key and by
 * position, while the second calls parseLocale statically and needs no activity.
 */
package com.cylavo.dialer.plugin.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void showsBothPopupSwitchesOnAndTheVersion() {
        Main main = Robolectric.setupActivity(Main.class);
        PreferenceScreen screen = main.getPreferenceScreen();
        CheckBoxPreference incoming = (CheckBoxPreference) screen.findPreference("pop_on_incoming_call");
        CheckBoxPreference outgoing = (CheckBoxPreference) screen.findPreference("pop_on_outgoing_call");
        assertTrue(incoming.isChecked());
        assertTrue(outgoing.isChecked());
        // Position 2 is the third top-level entry, so reordering the screen's top level breaks
        // this cast and the version assertion.
        PreferenceCategory about = (PreferenceCategory) screen.getPreference(2);
        assertEquals("Version 1.0", about.getPreference(0).getSummary().toString());
    }

    @Test
    public void parsesUiLangIntoLanguageCountryAndVariant() {
        assertEquals(new Locale("de", "DE", "x"), Main.parseLocale("de_DE_x"));
        assertEquals(new Locale("zh", "CN"), Main.parseLocale("zh_CN"));
        assertEquals(new Locale("fr"), Main.parseLocale("fr"));
        assertEquals(Locale.getDefault(), Main.parseLocale(""));
        // An empty string and four underscore-separated parts both give the default locale, so
        // parseLocale accepts only one to three parts.
        assertEquals(Locale.getDefault(), Main.parseLocale("a_b_c_d"));
    }
}
