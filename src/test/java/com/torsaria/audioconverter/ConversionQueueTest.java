/*
 * Runs whole conversions under Robolectric with ffmpeg. Jobs reach the database through the
 * settings screen or directly, then openQueue opens ConversionQueueActivity while the test plays
 * the host that creates, starts and binds ProcessingBackgroundService. Each test waits until the
 * worker is done, then checks job states, logs, output files, the notification and the list on
 * screen. Because the worker runs on its own thread, the checks poll with Fixtures.waitUntil
 * rather than assert at once.
 */
package com.torsaria.audioconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversionQueueTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private DatabaseHelper db;
	private ServiceController<ProcessingBackgroundService> controller;
	private ProcessingBackgroundService service;

	@Before
	public void setUp() throws Exception {
		Fixtures.resetSettings();
		app = RuntimeEnvironment.getApplication();
		db = new DatabaseHelper(app);
		// Opening and closing the database once makes its tables exist before any test stores
		// jobs.
		db.getWritableDatabase().close();
		Fixtures.linkFfmpeg(app);
	}

	/** Queues the files as the settings screen does, with the given built-in profile and target. */
	private void queue(String profileName, File target, File... files) {
		// MainActivity.onCreate replaces the static file list, so the files are added after the
		// activity is set up and each call queues only its own files.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		for (File file : files) {
			MainActivity.fileAdapter.add(new MediaFile(file.getPath()));
		}
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		Fixtures.selectProfile(settings, profileName);
		((EditText) settings.findViewById(R.id.edtTargetPath)).setText(target.getPath());
		settings.findViewById(R.id.btnAddToQueue).performClick();
	}

	/** The queue screen; the test plays the host, which creates the service that it starts and binds. */
	private ConversionQueueActivity openQueue() {
		Intent intent = new Intent(app, ProcessingBackgroundService.class);
		controller = Robolectric.buildService(ProcessingBackgroundService.class, intent);
		service = controller.get();
		// Robolectric does not bind on its own: the activity's bindService is answered with this
		// service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		ConversionQueueActivity screen = Robolectric.buildActivity(ConversionQueueActivity.class).create().get();
		// The screen must have started the service, not only bound it.
		assertEquals(intent.getComponent(), shadowOf(app).getNextStartedService().getComponent());
		// Robolectric does not run started services, so the test creates the service and delivers
		// the start command itself.
		controller.create().startCommand(0, 1);
		Fixtures.idle();
		return screen;
	}

	private List<ConversionJob> jobs() {
		return db.getJobs(false, 0);
	}

	private boolean allDone() {
		for (ConversionJob job : jobs()) {
			// Status -1 is a job still waiting; either that or a running job means the queue is
			// not done.
			if (job.status == -1 || job.status == ConversionJob.STATUS_RUNNING) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void convertsQueuedFilesWithFfmpeg() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		queue("Audio only (mp3)", out, Fixtures.makeAudio(tmp.newFile("one.wav"), 1));
		queue("Audio only (m4a)", out, Fixtures.makeAudio(tmp.newFile("two.wav"), 1));
		// Each file goes through its own settings screen, so the three jobs use three profiles
		// writing into one folder.
		queue("Video (mp4)", out, Fixtures.makeAudio(tmp.newFile("three.wav"), 1));
		ConversionQueueActivity screen = openQueue();
		Fixtures.waitUntil(this::allDone);

		for (ConversionJob job : jobs()) {
			assertEquals(job.log, ConversionJob.STATUS_COMPLETED, job.status);
		}
		byte[] mp3 = Files.readAllBytes(new File(out, "one.mp3").toPath());
		// The mp3 is expected to open with an ID3 tag, while the m4a and mp4 files carry the ftyp
		// box type at bytes 4 to 7, after the four-byte box size.
		assertArrayEquals("ID3".getBytes(), Arrays.copyOf(mp3, 3));
		byte[] m4a = Files.readAllBytes(new File(out, "two.m4a").toPath());
		assertArrayEquals("ftyp".getBytes(), Arrays.copyOfRange(m4a, 4, 8));
		byte[] mp4 = Files.readAllBytes(new File(out, "three.mp4").toPath());
		assertArrayEquals("ftyp".getBytes(), Arrays.copyOfRange(mp4, 4, 8));

		ListView list = (ListView) screen.findViewById(R.id.lstJobs);
		// The list is reloaded through the service callback on the UI thread, so it can lag behind
		// the database.
		Fixtures.waitUntil(() -> list.getCount() == 3 && list.getItemAtPosition(2).toString().equals("three.wav - completed"));
		Notification note = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(ConversionQueueActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void customCommandRunsAndMissingInputFailsWithRawLog() throws Exception {
		File in = Fixtures.makeAudio(tmp.newFile("in.wav"), 1);
		File out = new File(tmp.getRoot(), "custom.wav");
		ConversionJob custom = new ConversionJob(new ConversionProfile());
		custom.inputPath = in.getPath();
		custom.customizedCommand = true;
		// Like the built commands, a custom command starts with a space and holds only ffmpeg's
		// arguments; -t 0.5 keeps the run short.
		custom.ffmpegCommand = " -y -i " + in.getPath() + " -t 0.5 -f wav " + out.getPath();
		db.insertJob(custom);
		ConversionProfile raw = new ConversionProfile();
		raw.container = "mp3";
		raw.logRawOutput = true;
		ConversionJob missing = new ConversionJob(raw);
		missing.inputPath = new File(tmp.getRoot(), "gone.wav").getPath();
		missing.targetPath = new File(tmp.getRoot(), "gone.mp3").getPath();
		// This job has no command of its own and an input that does not exist; with logRawOutput
		// set, its log must keep ffmpeg's own error text.
		db.insertJob(missing);

		openQueue();
		Fixtures.waitUntil(this::allDone);
		// Jobs come back in the order they were stored.
		assertEquals(ConversionJob.STATUS_COMPLETED, jobs().get(0).status);
		assertTrue(out.length() > 0);
		assertEquals(ConversionJob.STATUS_FAILED, jobs().get(1).status);
		assertTrue(jobs().get(1).log, jobs().get(1).log.contains("No such file or directory"));
	}

	@Test
	public void skipEndsRunningJobAndStopEndsQueue() throws Exception {
		File in = Fixtures.makeAudio(tmp.newFile("long.wav"), 60);
		for (int i = 0; i < 3; ++i) {
			ConversionJob slow = new ConversionJob(new ConversionProfile());
			slow.inputPath = in.getPath();
			slow.customizedCommand = true;
			// -re reads the input at its own pace: a minute of sound takes a minute.
			slow.ffmpegCommand = " -y -re -i " + in.getPath() + " -f wav " + new File(tmp.getRoot(), "slow" + i + ".wav").getPath();
			db.insertJob(slow);
		}

		ConversionQueueActivity screen = openQueue();
		Fixtures.waitUntil(() -> jobs().get(0).status == ConversionJob.STATUS_RUNNING);
		long start = System.currentTimeMillis();
		screen.findViewById(R.id.btnSkip).performClick();
		Fixtures.waitUntil(() -> jobs().get(1).status == ConversionJob.STATUS_RUNNING);
		assertEquals(ConversionJob.STATUS_FAILED, jobs().get(0).status);
		// Ending well inside the minute shows that skip stopped the running ffmpeg instead of
		// waiting for it, and the skipped job is marked failed.
		assertTrue(System.currentTimeMillis() - start < 30000);

		// Stop, then Start while the stopped job is still ending: no second worker takes the next job.
		screen.findViewById(R.id.btnStartStop).performClick();
		screen.findViewById(R.id.btnStartStop).performClick();
		// Delivers the start command while the stopped job may still be ending.
		controller.startCommand(0, 2);
		Fixtures.waitUntil(() -> jobs().get(1).status != ConversionJob.STATUS_RUNNING);
		assertEquals(ConversionJob.STATUS_FAILED, jobs().get(1).status);
		// Job 1 fails because it was stopped, and job 2 keeps state -1 because no worker took it.
		assertEquals(-1, jobs().get(2).status);
	}

	@Test
	public void queueScreenListsDeletesRemovesRestartsAndClears() throws Exception {
		store("a.wav", ConversionJob.STATUS_COMPLETED);
		store("b.wav", ConversionJob.STATUS_FAILED);
		ConversionQueueActivity screen = openQueue();
		Fixtures.waitUntil(service::isStopped); // no queued job: the worker stopped
		ListView list = (ListView) screen.findViewById(R.id.lstJobs);
		// Each entry reads as the input's file name, a dash and the state.
		assertEquals("a.wav - completed", list.getItemAtPosition(0).toString());
		assertEquals("b.wav - failed", list.getItemAtPosition(1).toString());

		list.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("log of a.wav", shadowOf(dialog).getMessage().toString());
		// The positive button deletes the job shown in the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
		assertEquals(1, list.getCount());

		store("c.wav", -1);
		screen.findViewById(R.id.btnRemoveQueued).performClick();
		assertEquals(1, jobs().size());

		store("d.wav", -1);
		screen.findViewById(R.id.btnStartStop).performClick();
		assertEquals(ProcessingBackgroundService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The click only asked Robolectric to start the service; the start command is delivered
		// here so the worker runs d.
		controller.startCommand(0, 2);
		// d fails because its input under /nowhere does not exist.
		Fixtures.waitUntil(() -> list.getCount() == 2 && list.getItemAtPosition(1).toString().equals("d.wav - failed"));

		screen.findViewById(R.id.btnClear).performClick();
		// Clear empties the table for every state and reloads the list.
		assertEquals(0, list.getCount());
		assertEquals(0, jobs().size());
	}

	private void store(String name, int state) {
		ConversionJob job = new ConversionJob(new ConversionProfile());
		job.container = "wav";
		// Paths under /nowhere cannot exist, so any job stored here that runs ends as failed.
		job.inputPath = "/nowhere/" + name;
		job.targetPath = "/nowhere/out/" + name;
		job.status = state;
		job.log = "log of " + name;
		db.insertJob(job);
	}
}
