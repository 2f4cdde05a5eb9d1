/*
 * Drives ConversionSettingsActivity, opened from a real MainActivity through
 * Fixtures.openSettings, and checks its effects in DatabaseHelper and the "MediaConverter"
 * preferences. The tests cover the built-in profiles stored on first open, the form filled from a
 * profile, the pickers and keep boxes, and the time dialogs. They also cover the target folder
 * picked through FileDialog, saving and deleting profiles with and without premium, and the jobs
 * and ffmpeg commands that Add to queue stores. Each test starts from reset settings and a fresh
 * MainActivity, whose empty file list the queue tests fill before opening the screen.
 */
package com.torsaria.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversionSettingsActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainActivity main;
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		Fixtures.resetSettings();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// openSettings starts from this activity, and its onCreate also gives
		// MainActivity.fileAdapter a new empty list.
		main = Robolectric.setupActivity(MainActivity.class);
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the latest dialog after the click, or null when no dialog has been shown, as the
	 * unpaid save test expects.
	 */
	private static AlertDialog click(Activity a, int id) {
		a.findViewById(id).performClick();
		Fixtures.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void firstOpenStoresBuiltInsAndReselectsLastProfile() {
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		Spinner profiles = spinner(settings, R.id.spnProfile);
		// The three built-in profiles are stored on first open and listed by name.
		assertEquals(3, db.getProfiles().size());
		assertEquals("Audio only (m4a)", profiles.getItemAtPosition(0).toString());
		assertEquals("Audio only (mp3)", profiles.getItemAtPosition(1).toString());
		assertEquals("Video (mp4)", profiles.getItemAtPosition(2).toString());

		Fixtures.selectProfile(settings, "Audio only (mp3)");
		settings.finish();
		// Reopening reselects the profile last chosen, position 1, and does not store the
		// built-ins again.
		assertEquals(1, spinner(Fixtures.openSettings(main), R.id.spnProfile).getSelectedItemPosition());
		assertEquals(3, db.getProfiles().size());
	}

	@Test
	public void selectingProfileFillsForm() {
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		Fixtures.selectProfile(settings, "Video (mp4)");
		assertEquals(AppSettings.getOutputDirectory(), text(settings, R.id.edtTargetPath));
		assertEquals("44100", text(settings, R.id.edtSamplingRate));
		assertEquals("192", text(settings, R.id.edtAudioBitrate));
		assertEquals("mp4", spinner(settings, R.id.spnContainer).getSelectedItem().toString());
		assertEquals("Keep", spinner(settings, R.id.spnChannels).getSelectedItem().toString());
		// Video (mp4) sets its own sampling rate, so the keep box is off and the field shows
		// 44100.
		assertFalse(((CheckBox) settings.findViewById(R.id.cbxKeepSamplingRate)).isChecked());
		assertEquals("00:00:00", text(settings, R.id.btnStartTime));
		// With no end time set, the button reads "media end" instead of a time.
		assertEquals("media end", text(settings, R.id.btnEndTime));
		// Built-in profiles cannot be deleted, so the button is disabled.
		assertFalse(settings.findViewById(R.id.btnDeleteProfile).isEnabled());
		// Choosing a profile saves its name at once for the next open.
		assertEquals("Video (mp4)", RuntimeEnvironment.getApplication()
				.getSharedPreferences("MediaConverter", Context.MODE_PRIVATE).getString("lastProfileName", null));
	}

	@Test
	public void pickersFillFieldsAndKeepBoxesDisableThem() {
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		// Item 3 of the sampling-rate list is expected to be 22050, and item 1 of the bitrate list
		// 64.
		shadowOf(click(settings, R.id.btnSelectSamplingRate)).clickOnItem(3);
		assertEquals("22050", text(settings, R.id.edtSamplingRate));
		shadowOf(click(settings, R.id.btnSelectAudioBitrate)).clickOnItem(1);
		assertEquals("64", text(settings, R.id.edtAudioBitrate));

		((CheckBox) settings.findViewById(R.id.cbxKeepAudioBitrate)).setChecked(true);
		assertFalse(settings.findViewById(R.id.edtAudioBitrate).isEnabled());
		assertFalse(settings.findViewById(R.id.btnSelectAudioBitrate).isEnabled());
		// Each keep box disables only its own field and picker button.
		assertTrue(settings.findViewById(R.id.edtSamplingRate).isEnabled());
	}

	@Test
	public void timeDialogSetsAndResetsLabels() {
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		AlertDialog dialog = click(settings, R.id.btnStartTime);
		((Spinner) dialog.findViewById(R.id.spinnerHour)).setSelection(1);
		((Spinner) dialog.findViewById(R.id.spinnerMinute)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.spinnerSecond)).setSelection(3);
		// Spinner positions 1, 2 and 3 give hour 1, minute 2 and second 3, labelled 01:02:03.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
		assertEquals("01:02:03", text(settings, R.id.btnStartTime));

		dialog = click(settings, R.id.btnEndTime);
		((Spinner) dialog.findViewById(R.id.spinnerSecond)).setSelection(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
		assertEquals("00:00:30", text(settings, R.id.btnEndTime));
		// The neutral button clears the end time back to the media end.
		click(settings, R.id.btnEndTime).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Fixtures.idle();
		assertEquals("media end", text(settings, R.id.btnEndTime));
	}

	@Test
	public void targetFolderComesFromFileDialog() throws Exception {
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		settings.findViewById(R.id.btnChangeTargetPath).performClick();
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		// The folder picker uses request code 4 and opens at the current target field.
		assertEquals(4, started.requestCode);
		assertEquals(text(settings, R.id.edtTargetPath), started.intent.getStringExtra("START_PATH"));

		Intent intent = new Intent(started.intent).putExtra("START_PATH", tmp.getRoot().getPath());
		// The test stands in for the picker, starting it at the temporary folder; Select returns
		// the shown folder, and feeding that result back sets the target field.
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
		dialog.findViewById(R.id.btnSelect).performClick();
		shadowOf(settings).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals(tmp.getRoot().getPath(), text(settings, R.id.edtTargetPath));
	}

	@Test
	public void saveProfileUnpaidStoresNothing() {
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		// Without premium the save button shows no name dialog and stores nothing.
		assertNull(click(settings, R.id.btnSaveProfile));
		assertEquals(3, db.getProfiles().size());
		assertFalse(settings.isPremium);
	}

	@Test
	public void saveProfilePaidStoresAndSelectsIt() {
		// With AppSettings.counter at 1 the screen reports isPremium, as the ad test also shows.
		AppSettings.counter = 1;
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		AlertDialog dialog = click(settings, R.id.btnSaveProfile);
		((EditText) shadowOf(dialog).getView()).setText("Mine");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
		assertEquals(4, db.getProfiles().size());
		// The new profile is stored, selected and, as a user profile, deletable.
		assertEquals("Mine", spinner(settings, R.id.spnProfile).getSelectedItem().toString());
		assertTrue(settings.findViewById(R.id.btnDeleteProfile).isEnabled());
	}

	@Test
	public void deleteRefusesBuiltInAndDeletesOwnProfile() {
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		AlertDialog dialog = click(settings, R.id.btnDeleteProfile);
		// Delete on a built-in only shows this refusal, whose button just closes it.
		assertEquals("Built-in profiles cannot be deleted.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(3, db.getProfiles().size());

		ConversionProfile own = new ConversionProfile();
		own.profileName = "Own";
		own.container = "wav";
		own.targetPath = "/music/own/";
		db.insertProfile(own);
		// A profile stored directly shows up only after loadProfiles reads the table again.
		settings.loadProfiles();
		Fixtures.selectProfile(settings, "Own");
		assertEquals("/music/own/", text(settings, R.id.edtTargetPath));
		click(settings, R.id.btnDeleteProfile).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
		assertEquals(3, db.getProfiles().size());
		// Deleting removes the row and reloads the spinner to the three built-ins.
		assertEquals(3, spinner(settings, R.id.spnProfile).getCount());
	}

	@Test
	public void addToQueueStoresOneJobPerFile() {
		MainActivity.fileAdapter.add(new MediaFile("/music/a.wav"));
		MainActivity.fileAdapter.add(new MediaFile("/music/b.song.wav"));
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		Fixtures.selectProfile(settings, "Audio only (mp3)");
		String target = new File(tmp.getRoot(), "out").getPath() + "/";
		((EditText) settings.findViewById(R.id.edtTargetPath)).setText(target);
		settings.findViewById(R.id.btnAddToQueue).performClick();

		List<ConversionJob> jobs = db.getJobs(true, 0);
		assertEquals(2, jobs.size());
		// The target is the chosen folder plus the input name with only its last extension swapped
		// for the container: b.song.wav becomes b.song.mp3.
		assertEquals(target + "b.song.mp3", jobs.get(1).targetPath);
		// The mp3 profile's command reads the input with -nostdin, sets 44100 Hz and 192k, and
		// writes mp3 with libmp3lame and no video.
		assertEquals(" -y -nostdin -i /music/b.song.wav -ar 44100 -ab 192k -f mp3 -acodec libmp3lame -vn "
				+ target + "b.song.mp3", jobs.get(1).ffmpegCommand);
		// Jobs come back in the order of the picked files.
		assertEquals("/music/a.wav", jobs.get(0).inputPath);
		// The target folder is created when the jobs are queued, and the screen then closes and
		// opens the queue.
		assertTrue(new File(target).isDirectory());
		assertTrue(settings.isFinishing());
		assertEquals(ConversionQueueActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void formRulesForEmptyRateBareTargetAndNoTimes() {
		MainActivity.fileAdapter.add(new MediaFile("/music/a.wav"));
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		Fixtures.selectProfile(settings, "Audio only (m4a)");
		String target = new File(tmp.getRoot(), "out").getPath();
		((EditText) settings.findViewById(R.id.edtTargetPath)).setText(target);
		((EditText) settings.findViewById(R.id.edtSamplingRate)).setText("");
		((EditText) settings.findViewById(R.id.edtAudioBitrate)).setText("fast");
		// Text that is no number reads as 0, like the empty field.
		settings.findViewById(R.id.btnAddToQueue).performClick();

		ConversionJob job = db.getJobs(true, 0).get(0);
		// The empty sampling rate is stored as 0 and leaves -ar out of the command, while the
		// unparsable bitrate still gives -ab 0k.
		assertEquals(0, job.audioSamplingRate);
		assertEquals(0, job.audioBitrate);
		// A target without a trailing slash gets one before the file name.
		assertEquals(target + "/a.m4a", job.targetPath);
		// m4a is written with the mp4 format, -strict experimental and the aac encoder; no time
		// options appear, as both times are unset.
		assertEquals(" -y -nostdin -i /music/a.wav -ab 0k -f mp4 -strict experimental -acodec aac -vn "
				+ target + "/a.m4a", job.ffmpegCommand);
	}

	@Test
	public void adShowsUnpaidAndHidesForPremium() {
		ConversionSettingsActivity settings = Fixtures.openSettings(main);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.adView).getVisibility());
		assertFalse(settings.isPremium);

		AppSettings.counter = 1;
		settings = Fixtures.openSettings(main);
		assertTrue(settings.isPremium);
		// Premium hides the ad view entirely.
		assertEquals(View.GONE, settings.findViewById(R.id.adView).getVisibility());
	}
}
