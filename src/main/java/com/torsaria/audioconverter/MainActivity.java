package com.torsaria.audioconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * The start screen: the list of picked files, with Add to pick one more through FileDialog and
 * Convert to open the conversion settings for them.
 */
public class MainActivity extends Activity {
	
	// Read by ConversionSettingsActivity when the files are queued.
	public static ArrayAdapter<MediaFile> fileAdapter = null;
	
	private AppSettings settings = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		settings = AppSettings.getInstance(this);
		
		fileAdapter = new ArrayAdapter<MediaFile>(this, android.R.layout.simple_list_item_1, new ArrayList<MediaFile>());
		((ListView) findViewById(R.id.lstFiles)).setAdapter(fileAdapter);
		
		((Button) findViewById(R.id.btnAdd)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, FileDialog.class);
				intent.putExtra("START_PATH", settings.lastImportPath);
				startActivityForResult(intent, 1);
			}
		});
		
		((Button) findViewById(R.id.btnConvert)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ConversionSettingsActivity.class));
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			String path = data.getStringExtra("RESULT_PATH");
			fileAdapter.add(new MediaFile(path));
			
			// The next pick starts in the folder of this file.
			settings.lastImportPath = new File(path).getParent();
			settings.save(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
