package jp.privavio.tracking.sp.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void encoderRoundTripsAndTakesAMissingValueAsEmpty() {
		String referrer = "utm_source=ad&utm_term=日本 語#tok#";
		String encoded = Encoder.encode(referrer);
		assertFalse(encoded.contains("&") || encoded.contains("#") || encoded.contains(" "));
		assertEquals(referrer, Encoder.decode(encoded));
		assertEquals("", Encoder.decode(null));
	}

	@Test
	public void diffDaysIsTrueOnlyForTheSameDay() {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(DiffDays.isSameday(context));
		assertTrue(DiffDays.isSameday(context));

		MetaDataProxy.getPreferences(context).edit().putString("trackDay", "20000101").commit();
		assertFalse(DiffDays.isSameday(context));
		assertTrue(DiffDays.isSameday(context));
	}
}
