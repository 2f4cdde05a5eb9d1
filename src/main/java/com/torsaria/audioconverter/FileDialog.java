package com.torsaria.audioconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Browses folders from the START_PATH extra. A tapped file, or the folder on screen after Select,
 * goes back to the caller as RESULT_PATH.
 */
public class FileDialog extends Activity {
	
	private ArrayAdapter<String> entryAdapter = null;
	private File currentFolder = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_dialog);
		
		entryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		
		ListView folderList = (ListView) findViewById(R.id.lstFolder);
		folderList.setAdapter(entryAdapter);
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String entry = entryAdapter.getItem(position);
				File file = entry.equals("..") ? currentFolder.getParentFile() : new File(currentFolder, entry);
				
				if (file == null) {
					return; // ".." at the root
				}
				
				if (file.isDirectory()) {
					showFolder(file);
				} else {
					returnPath(file);
				}
			}
		});
		
		((Button) findViewById(R.id.btnSelect)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnPath(currentFolder);
			}
		});
		
		showFolder(new File(getIntent().getStringExtra("START_PATH")));
	}
	
	/**
	 * Lists "..", then the subfolders (ending with "/") and then the files, each by name. A
	 * folder that cannot be read lists as empty.
	 */
	private void showFolder(File folder) {
		currentFolder = folder;
		setTitle(folder.getPath());
		
		entryAdapter.clear();
		entryAdapter.add("..");
		
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				entryAdapter.add(file.getName() + "/");
			}
		}
		for (File file : files) {
			if (!file.isDirectory()) {
				entryAdapter.add(file.getName());
			}
		}
	}
	
	private void returnPath(File file) {
		Intent result = new Intent();
		result.putExtra("RESULT_PATH", file.getPath());
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
