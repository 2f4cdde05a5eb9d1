package com.torsaria.audioconverter;

import java.io.File;

/**
 * A queue entry: profile settings plus the input path, the log and the run status.
 */
public final class ConversionJob extends ConversionProfile implements Cloneable {
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_RUNNING = 3;
	
	public String inputPath; // Input file path
	public String log; // Execution log or failure reason
	public int status;
	
	private String cachedFileName; // File name of inputPath, computed once
	
	public ConversionJob() {
		super();
		
		inputPath = null;
		log = null;
		// -1 matches none of the STATUS_ constants.
		status = -1;
		
		cachedFileName = null;
	}

	public ConversionJob(ConversionProfile profile) {
		super();
		
		// Copies the profile fields one by one, so a field added to the profile needs a line here
		// too.
		id = profile.id;
		name = profile.name;
		outputPath = profile.outputPath;
		frameRate = profile.frameRate;
		videoBitrate = profile.videoBitrate;
		videoWidth = profile.videoWidth;
		videoHeight = profile.videoHeight;
		sampleRate = profile.sampleRate;
		audioBitrate = profile.audioBitrate;
		commandLine = profile.commandLine;
		format = profile.format;
		videoCodec = profile.videoCodec;
		rotation = profile.rotation;
		audioChannels = profile.audioChannels;
		videoEnabled = profile.videoEnabled;
		audioEnabled = profile.audioEnabled;
		keepFrameRate = profile.keepFrameRate;
		keepVideoBitrate = profile.keepVideoBitrate;
		keepVideoSize = profile.keepVideoSize;
		keepSampleRate = profile.keepSampleRate;
		keepAudioBitrate = profile.keepAudioBitrate;
		useCustomCommand = profile.useCustomCommand;
		startHours = profile.startHours;
		startMinutes = profile.startMinutes;
		startSeconds = profile.startSeconds;
		endHours = profile.endHours;
		endMinutes = profile.endMinutes;
		endSeconds = profile.endSeconds;
		rawOutput = profile.rawOutput;
		
		// Job-only fields always start empty, whatever the profile holds.
		inputPath = null;
		log = null;
		status = -1;
		
		cachedFileName = null;
	}
	
	public final String getFileName() {
		// Cache the result so the name is computed only once.
		if (cachedFileName == null) {
			cachedFileName = new File(inputPath).getName();
		}
		return cachedFileName;
	}

	@Override
	public final String toString() {
		return "TODO";
	}
}
