/*
 * Checks DeviceInfo's language codes, its encrypted device id, its version name and its Play
 * Services flag, and two helpers: ImageUtils.stripNonDigits and GenParamEncoder. The @Before step
 * clears DeviceInfo's cached instance and cached id, so each test starts without state from an
 * earlier one.
 */
package com.welnorex.utills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import com.welnorex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	@Before
	public void forgetCachedDevice() {
		ReflectionHelpers.setStaticField(DeviceInfo.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceInfo.class, "cachedAndroidId", "");
	}

	@Test
	public void languageDeviceIdVersionAndPlayServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceInfo info = DeviceInfo.getInstance(app);
		// Codes pair with locales by index. Japanese gives jp. Chinese with CN, or with the Hans
		// script even in region TW, gives cn. TW without a script gives zh, and US gives en.
		Locale[] locales = {Locale.JAPAN, Locale.CHINA, new Locale.Builder().setLanguage("zh").setRegion("TW").setScript("Hans").build(),
				Locale.TAIWAN, Locale.US, Locale.forLanguageTag("ja")};
		String[] codes = {"jp", "cn", "cn", "zh", "en", "jp"};
		// The JVM default locale is global, so it is restored in finally even when an assert
		// fails.
		Locale saved = Locale.getDefault();
		try {
			for (int i = 0; i < locales.length; i++) {
				Locale.setDefault(locales[i]);
				assertEquals(locales[i].toString(), codes[i], info.getLanguage());
			}
		} finally {
			Locale.setDefault(saved);
		}

		// Before any Android id or permission is set, the id is the empty string.
		assertEquals("", info.getDeviceId());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12ab4d67");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		String id = info.getDeviceId();
		// The id is "1_", then the encrypted Android id, then "_NULL"; substring(2, length - 5)
		// cuts off those two leading and five trailing characters.
		assertTrue(id, id.startsWith("1_") && id.endsWith("_NULL"));
		assertEquals("5f3a9c0e12ab4d67", TestAes.decrypt(id.substring(2, id.length() - 5), app.getString(R.string.aes256key)));

		// The cached id is cleared again so the null Android id is read, and the middle part then
		// becomes NULL as well.
		ReflectionHelpers.setStaticField(DeviceInfo.class, "cachedAndroidId", "");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("1_NULL_NULL", info.getDeviceId());

		assertEquals("04.03.04", info.getVersionName());
		assertFalse(info.isGooglePlayAvailable());
	}

	@Test
	public void stripNonDigitsKeepsEveryDigit() {
		// Both results are joined with a space so one assert covers both inputs.
		assertEquals("123456 42", ImageUtils.stripNonDigits("12-3456") + " " + ImageUtils.stripNonDigits("42"));
	}

	@Test
	public void genParamIsEncryptedPayload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String gen = GenParamEncoder.encryptParam(app, "type=0&x=1");
		assertTrue(gen, gen.startsWith("gen="));
		assertEquals("type=0&x=1", TestAes.decrypt(gen.substring(4), app.getString(R.string.aes256key2)));
	}
}
