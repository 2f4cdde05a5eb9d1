/*
 * Stores profiles and jobs through DatabaseHelper under Robolectric and reads them back, checking
 * list order, that each column survives the round trip, updates and deletes, and that every query
 * closes its cursor.
 */
package com.torsaria.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

	/**
	 * Each value set here differs from the default, so a column that is not stored shows up.
	 */
	private ConversionProfile profile(String name, boolean builtIn) {
		ConversionProfile p = new ConversionProfile();
		p.profileName = name;
		p.builtIn = builtIn;
		p.container = "ogg";
		p.videoFps = 29.97f;
		p.keepAudioBitrate = false;
		p.endTimeSecond = 9;
		db.insertProfile(p);
		return p;
	}

	private ConversionJob job(String input, int state) {
		// Each job gets its own stored profile and takes its settings from it.
		ConversionJob job = new ConversionJob(profile("for " + input, false));
		job.inputPath = input;
		job.status = state;
		job.logRawOutput = true;
		db.insertJob(job);
		return job;
	}

	@Test
	public void profilesListBuiltInFirstThenByNameAndDelete() {
		ConversionProfile b = profile("b", false);
		profile("a", false);
		profile("z", true);
		List<ConversionProfile> profiles = db.getProfiles();
		// Built-in profiles come first, then the rest by name, whatever the insert order.
		assertEquals("z", profiles.get(0).profileName);
		assertTrue(profiles.get(0).builtIn);
		assertEquals("a", profiles.get(1).profileName);
		// insertProfile is expected to write the new row id back into b.
		assertEquals(b.id, profiles.get(2).id);
		assertEquals("ogg", profiles.get(2).container);
		assertEquals(29.97f, profiles.get(2).videoFps, 0.001);
		assertFalse(profiles.get(2).keepAudioBitrate);
		assertTrue(profiles.get(2).keepAudioSamplingRate);
		assertEquals(9, profiles.get(2).endTimeSecond);

		db.deleteProfile(b);
		assertEquals(2, db.getProfiles().size());
		assertEquals(0, ShadowCloseGuard.getErrors().size()); // every cursor closed
	}

	@Test
	public void jobsQueueUpdateAndDelete() {
		ConversionJob done = job("/a.wav", ConversionJob.STATUS_COMPLETED);
		ConversionJob first = job("/b.wav", -1);
		job("/c.wav", -1);
		job("/d.wav", ConversionJob.STATUS_FAILED);

		// Queued-only with a limit of 1 gives the earliest stored job with state -1.
		List<ConversionJob> next = db.getJobs(true, 1);
		assertEquals(1, next.size());
		assertEquals("/b.wav", next.get(0).inputPath);
		assertTrue(next.get(0).logRawOutput);
		assertEquals(4, db.getJobs(false, 0).size());

		first.status = ConversionJob.STATUS_RUNNING;
		first.log = "ffmpeg said hello";
		// updateJob returns the number of rows changed.
		assertEquals(1, db.updateJob(first));
		ConversionJob stored = db.getJobs(false, 0).get(1);
		assertEquals(ConversionJob.STATUS_RUNNING, stored.status);
		assertEquals("ffmpeg said hello", stored.log);
		// The container copied from the profile survives the update.
		assertEquals("ogg", stored.container);

		db.deleteJob(done);
		db.deleteJobsByState(-1);
		// Of four jobs, the completed one is deleted by id and c by state -1; first is now running
		// and stays, as does the failed d.
		assertEquals(2, db.getJobs(false, 0).size());
		db.clearJobs();
		assertEquals(0, db.getJobs(false, 0).size());
		assertEquals(0, ShadowCloseGuard.getErrors().size());
	}
}
