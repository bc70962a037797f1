/*
 * Queries the plug-in's geocoder ContentProvider through the application's ContentResolver,
 * passing number, country and language as selectionArgs, and calls PhoneGeocoder directly for its
 * own carrier table. ask reduces each cursor to the first row's column G, or null when the cursor
 * has no row.
 */
package com.cylavo.dialer.plugin.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import com.cylavo.dialer.plugin.geocoder.data.PhoneGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class TheProviderTest {
    static String ask(String... selectionArgs) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.cylavo.provider.geocoder"), null, null, selectionArgs, null);
        return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("G")) : null;
    }

    @Test
    public void answersTheDialerInColumnG() {
        assertEquals("Beijing", ask("+861062345678", "CN", "en"));
    }

    @Test
    public void missingArgumentsGiveNoRowButANullFlagStillAnswers() {
        // Fewer than three arguments, an empty number or an empty country all give an empty
        // cursor; a fourth, null argument is ignored.
        assertNull(ask("+861062345678", "CN"));
        assertNull(ask("", "CN", "en"));
        assertNull(ask("+861062345678", "", "en"));
        assertEquals("Beijing", ask("+861062345678", "CN", "en", null));
    }

    @Test
    public void parallelQueriesEachGetTheirOwnNumbersAnswer() throws Exception {
        // Two threads mimic concurrent binder calls; 400 interleaved queries for two numbers must
        // each return their own number's place, which fails if queries share lookup state.
        ExecutorService binderThreads = Executors.newFixedThreadPool(2);
        List<Future<String>> answers = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            answers.add(binderThreads.submit(() -> ask("+861062345678", "CN", "en")));
            answers.add(binderThreads.submit(() -> ask("+16502530000", "CN", "en")));
        }
        for (int i = 0; i < answers.size(); i += 2) {
            assertEquals("Beijing", answers.get(i).get());
            assertEquals("United States", answers.get(i + 1).get());
        }
        binderThreads.shutdown();
    }

    // PhoneGeocoder's own carrier table, before libphonenumber

    @Test
    public void chineseMobilesTakeTheCarrierFromThreeOrFourDigits() {
        PhoneGeocoder geocoder = new PhoneGeocoder();
        assertEquals("中国 联通", geocoder.geocode("13012345678", "CN", Locale.ENGLISH, true));
        // Prefix 1349 gives a different carrier than 134, so the four-digit entry is matched
        // before the three-digit one; the answer is in Chinese even with Locale.ENGLISH.
        assertEquals("中国 电信", geocoder.geocode("13491234567", "CN", Locale.ENGLISH, true));
        assertEquals("中国 移动", geocoder.geocode("13401234567", "CN", Locale.ENGLISH, false));
    }
}
