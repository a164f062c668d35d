/*
 * Checks DBProfile's static number and prefix validators and how the default country and prefix
 * are picked: the SIM's country first, then the default locale's, then Italy. A profile's own
 * prefix is used when it is set.
 */
package com.fenmeren.shared.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DBProfileTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, so restoreLocale can undo the Locale.setDefault calls
     * below.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Sets the country that Robolectric's TelephonyManager reports for the SIM.
     */
    private void sim(String iso) {
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    @Test
    public void numberIsValidOnlyInInternationalForm() {
        assertTrue(DBProfile.isValidNumber("+393331234567"));
        assertTrue(DBProfile.isValidNumber("+1 650 253 0000"));
        assertFalse(DBProfile.isValidNumber("3331234567"));
        // The 00 international form is rejected; only the leading + form passes.
        assertFalse(DBProfile.isValidNumber("0039 333 1234567"));
        assertFalse(DBProfile.isValidNumber(""));
        assertFalse(DBProfile.isValidNumber(null));
    }

    @Test
    public void prefixIsValidOnlyForACountryCodeInUse() {
        assertTrue(DBProfile.isValidPrefix("+39"));
        assertTrue(DBProfile.isValidPrefix("+1"));
        assertFalse(DBProfile.isValidPrefix("39"));
        // Well-formed, but not a country code in use.
        assertFalse(DBProfile.isValidPrefix("+999"));
        assertFalse(DBProfile.isValidPrefix("+"));
        assertFalse(DBProfile.isValidPrefix("+3a"));
        assertFalse(DBProfile.isValidPrefix(""));
        assertFalse(DBProfile.isValidPrefix(null));
    }

    @Test
    public void defaultPrefixComesFromTheSimThenTheLocaleThenItaly() {
        Locale.setDefault(Locale.FRANCE);
        // Spaces and lower case in the SIM value are tolerated: " de " still gives DE and +49.
        sim(" de ");
        assertEquals("DE", DBProfile.getDefaultCountry(context));
        assertEquals("+49", DBProfile.getDefaultPrefix(context));
        sim("");
        assertEquals("FR", DBProfile.getDefaultCountry(context));
        assertEquals("+33", DBProfile.getDefaultPrefix(context));
        // A three-letter SIM value is not taken as a country, so the locale's +33 wins.
        sim("deu");
        assertEquals("+33", DBProfile.getDefaultPrefix(context));
        // Locale.ENGLISH has no country, so with the SIM value still unusable the fallback is
        // Italy.
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("IT", DBProfile.getDefaultCountry(context));
        assertEquals("+39", DBProfile.getDefaultPrefix(context));

        sim("gb");
        DBProfile profile = new DBProfile();
        assertEquals("+44", profile.getPrefixOrDefault(context));
        // An empty prefix counts as unset, like the null of a new profile, so the SIM's +44 is
        // used.
        profile.setPrefix("");
        assertEquals("+44", profile.getPrefixOrDefault(context));
        profile.setPrefix("+41");
        assertEquals("+41", profile.getPrefixOrDefault(context));
    }
}
