package net.telrovex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The edition and version rules. */
@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

	@Test
	public void versionsCompareByNumberNotByText() {
		assertEquals(1, VersionUtils.compareVersions("2.10", "2.9"));
		assertEquals(2, VersionUtils.compareVersions("1.9", "2.0"));
		assertEquals(0, VersionUtils.compareVersions("2", "2.0"));
		assertEquals(1, VersionUtils.compareVersions("2.0", ""));
		assertTrue(VersionUtils.atLeastVersion("2.3", "2.3"));
		assertFalse(VersionUtils.atLeastVersion("2.3", "2.2.9"));
	}

	@Test
	public void thisBuildIsTheEssentialEditionFromTheStore() {
		Context app = RuntimeEnvironment.getApplication();
		assertFalse(VersionUtils.notFromStore(app));
		assertFalse(VersionUtils.isProVersion(app));
		assertFalse(VersionUtils.isGoVersion(app));
		Context other = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.example.copy";
			}
		};
		assertTrue(VersionUtils.notFromStore(other));
	}
}
