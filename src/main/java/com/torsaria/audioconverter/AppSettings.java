/*
 * Keeps app preferences in one lazily created object: getInstance reads the private MediaConverter
 * preferences once, callers change the public fields, and save writes them back.
 * getOutputDirectory picks an output folder on external storage and creates it.
 */
package com.torsaria.audioconverter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public final class AppSettings {
	
	private static AppSettings instance = null;
	public static int counter = 0;
	public boolean firstStart = true;
	public String lastImportPath = null;
	public String lastProfileName = null;
	public int ffmpegVersion;

	/**
	 * Loads the private "MediaConverter" preferences.
	 */
	private AppSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MediaConverter", Context.MODE_PRIVATE);
		firstStart = settings.getBoolean("firstStart", true);
		lastImportPath = settings.getString("lastImportPath", null);
		
		if(null==lastImportPath) {
			String importFolder;
			// getExternalStoragePublicDirectory exists from API 8 (Froyo) on, so older devices
			// fall back to the storage root.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO)
			importFolder = Environment.getExternalStorageDirectory().toString()+"/";
			else importFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString()+"/";
			
			(new File(importFolder)).mkdirs();
			// The default folder is created on disk but only stored in preferences once save is
			// called.
			lastImportPath = importFolder;
		}
		
		lastProfileName = settings.getString("lastProfileName", null);
		ffmpegVersion= settings.getInt("installedFFMPEGVersion", 0);
	}

	public final static AppSettings getInstance(Context context) {
		// A null context before the first successful call returns null; after that the context is
		// ignored.
		if (instance == null && context!=null) {
			instance = new AppSettings(context);
		}
		
		return instance;
	}

	public final void save(Context context) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MediaConverter", Context.MODE_PRIVATE).edit();
		settings.putBoolean("firstStart", firstStart);
		settings.putString("lastImportPath", lastImportPath);
		settings.putString("lastProfileName", lastProfileName);
		settings.putInt("installedFFMPEGVersion", ffmpegVersion);
		// Android applies clear before the puts at commit, so these four keys survive and every
		// other key is dropped; commit writes synchronously.
		settings.clear().commit();
	}
	
	public final static String getOutputDirectory() {
		String outputFolder;
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO)
			outputFolder = Environment.getExternalStorageDirectory().toString() + "/MediaConverter/";
		else outputFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/MediaConverter/";
		
		(new File(outputFolder)).mkdirs();
		return outputFolder;
	}

}
