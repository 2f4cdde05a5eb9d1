/*
 * Checks that AppSettings starts with defaults, writes its fields to the "MediaConverter"
 * preferences and reads them back, and that the output folder is created under DCIM.
 */
package com.torsaria.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	@Test
	public void loadsDefaultsSavesAndReloads() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Fixtures.resetSettings();
		AppSettings settings = AppSettings.getInstance(app);
		assertTrue(settings.firstStart);
		// A first start points imports at an existing Movies folder.
		assertTrue(settings.lastImportPath.endsWith("/Movies/"));
		assertTrue(new File(settings.lastImportPath).isDirectory());

		settings.firstStart = false;
		settings.lastImportPath = "/music";
		settings.lastProfileName = "Mine";
		settings.ffmpegVersion = 3;
		settings.save(app);

		// The next getInstance must read back what save wrote.
		Fixtures.resetSettings();
		settings = AppSettings.getInstance(app);
		assertFalse(settings.firstStart);
		assertEquals("/music", settings.lastImportPath);
		assertEquals("Mine", settings.lastProfileName);
		// The ffmpeg version is stored under its own key, read here straight from the preferences.
		assertEquals(3, app.getSharedPreferences("MediaConverter", Context.MODE_PRIVATE).getInt("installedFFMPEGVersion", 0));
	}

	@Test
	public void outputDirectoryIsMadeUnderDcim() {
		String folder = AppSettings.getOutputDirectory();
		assertTrue(folder.endsWith("/DCIM/MediaConverter/"));
		assertTrue(new File(folder).isDirectory());
	}
}
