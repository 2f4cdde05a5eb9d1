/*
 * Robolectric tests that drive MainActivity and FileDialog through clicks. They check the empty
 * start screen and its buttons, and the Convert button's jump to the settings screen. They follow
 * a file picked in the dialog back into MainActivity's static fileAdapter and the saved
 * preferences, and they check how the dialog handles a start folder that does not exist.
 */
package com.torsaria.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// AppSettings keeps a static instance and counter that would carry values such as
		// lastImportPath from an earlier test into this one.
		Fixtures.resetSettings();
	}

	@Test
	public void startsWithFileListAndButtons() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(0, ((ListView) main.findViewById(R.id.lstFiles)).getCount());
		assertEquals("Add", ((Button) main.findViewById(R.id.btnAdd)).getText().toString());
		assertEquals("Convert", ((Button) main.findViewById(R.id.btnConvert)).getText().toString());

		// Convert still opens the settings screen when the file list is empty.
		main.findViewById(R.id.btnConvert).performClick();
		assertEquals(ConversionSettingsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void picksFileThroughFileDialog() throws Exception {
		File music = tmp.newFolder("music");
		new File(music, "song.wav").createNewFile();
		Context app = RuntimeEnvironment.getApplication();
		// This is set on the singleton before MainActivity is created, so that Add hands it to the
		// dialog as START_PATH.
		AppSettings.getInstance(app).lastImportPath = tmp.getRoot().getPath();

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btnAdd).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(tmp.getRoot().getPath(), started.intent.getStringExtra("START_PATH"));

		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, started.intent).setup().get();
		ListView entries = (ListView) dialog.findViewById(R.id.lstFolder);
		// The dialog lists ".." first, then entries, with a trailing slash on each folder.
		assertEquals("..", entries.getItemAtPosition(0));
		assertEquals("music/", entries.getItemAtPosition(1));
		// The arguments are a null view, the position and the id, so position 1 is the first entry
		// after "..".
		entries.performItemClick(null, 1, 1);      // into music/
		assertEquals("song.wav", entries.getItemAtPosition(1));
		entries.performItemClick(null, 0, 0);      // ".." goes up again
		assertEquals("music/", entries.getItemAtPosition(1));
		entries.performItemClick(null, 1, 1);
		// Clicking a file, rather than a folder, finishes the dialog with RESULT_OK.
		entries.performItemClick(null, 1, 1);      // the file
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

		// This hands the dialog's result intent back to MainActivity as if the system had
		// delivered the result for the request it started.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		assertEquals(1, MainActivity.fileAdapter.getCount());
		assertEquals("song.wav", ((ListView) main.findViewById(R.id.lstFiles)).getItemAtPosition(0).toString());
		assertEquals(new File(music, "song.wav").getPath(), MainActivity.fileAdapter.getItem(0).filePath);
		// The saved import path is the picked file's folder, not the folder the dialog started in.
		// It is stored under "lastImportPath" in the "MediaConverter" preferences.
		assertEquals(music.getPath(), app.getSharedPreferences("MediaConverter", Context.MODE_PRIVATE).getString("lastImportPath", null));
	}

	@Test
	public void unreadableFolderListsOnlyParent() {
		// The start folder does not exist, so the dialog can list nothing in it and shows only
		// "..".
		Intent intent = new Intent().putExtra("START_PATH", new File(tmp.getRoot(), "missing").getPath());
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
		assertEquals(1, ((ListView) dialog.findViewById(R.id.lstFolder)).getCount());
	}
}
