/*
 * Checks that the launcher splash shows one content view, starts the scan screen no sooner than
 * one second, and finishes itself, and that the scan screen then stays open.
 */
package com.welnorex.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.welnorex.scan.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
	@Test
	public void splashOpensScanScreenAfterDelay() throws Exception {
		long start = System.nanoTime();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
		assertEquals(1, ((ViewGroup) intro.findViewById(android.R.id.content)).getChildCount());
		Intent next = null;
		// Sleeps in real time, up to 30 tries of 100 ms, because the started intent can only be
		// polled for.
		for (int i = 0; i < 30 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(intro).getNextStartedActivity();
		}
		assertNotNull(next);
		// 1000_000_000 ns is one second since the test began.
		assertTrue(System.nanoTime() - start >= 1000_000_000L);
		assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.isFinishing());

		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next).setup().get();
		assertFalse(scan.isFinishing());
	}
}
