package com.torsaria.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/** Test helpers: fresh statics, Debian's ffmpeg in the data folder, short audio files. */
final class Fixtures {

	/** AppSettings' instance and counter outlive a test in Robolectric's sandbox. */
	static void resetSettings() throws Exception {
		Field instance = AppSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppSettings.counter = 0;
	}

	/** The service runs dataDir/ffmpeg: link Debian's ffmpeg there, as on a device it is installed. */
	static void linkFfmpeg(Context context) throws Exception {
		Files.createSymbolicLink(Paths.get(context.getApplicationInfo().dataDir, "ffmpeg"), Paths.get("/usr/bin/ffmpeg"));
	}

	/** Writes a sine tone of the given length as WAV. */
	static File makeAudio(File file, int seconds) throws Exception {
		Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
				"sine=frequency=440:duration=" + seconds, file.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return file;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Convert on the start screen, and the settings screen that it opens. */
	static ConversionSettingsActivity openSettings(MainActivity main) {
		main.findViewById(R.id.btnConvert).performClick();
		ConversionSettingsActivity settings = Robolectric.buildActivity(ConversionSettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return settings;
	}

	static void selectProfile(ConversionSettingsActivity settings, String profileName) {
		Spinner profiles = (Spinner) settings.findViewById(R.id.spnProfile);
		for (int i = 0; i < profiles.getCount(); ++i) {
			if (profiles.getItemAtPosition(i).toString().equals(profileName)) {
				profiles.setSelection(i);
			}
		}
		idle();
	}

	/** Polls, running the main looper between tries, until the condition holds (60 s at most). */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; ++i) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out");
	}
}
