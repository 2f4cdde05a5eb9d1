/*
 * Holds one queued conversion: a copy of a profile's settings plus the input path, the status and
 * the log of the run. A job starts with status -1, which toString shows as queued. The worker then
 * sets it to running, and finally to completed or failed. getFileName derives the display name
 * from inputPath once and keeps it, and toString builds the queue text from that name and the
 * status.
 */
package com.torsaria.audioconverter;

import java.io.File;

public final class ConversionJob extends ConversionProfile implements Cloneable {
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_RUNNING = 3;
	
	public String inputPath; // Input file path
	public String log; // Execution log or failure reason
	public int status;
	
	/**
	 * Filled on the first getFileName call and never cleared, so later changes to inputPath don't
	 * change the name it returns.
	 */
	private String cachedFileName; // File name of inputPath, computed once
	
	public ConversionJob() {
		super();
		
		inputPath = null;
		log = null;
		// -1 matches none of the STATUS constants, so toString reports the job as queued.
		status = -1;
		
		cachedFileName = null;
	}

	public ConversionJob(ConversionProfile profile) {
		super();
		
		// Copies each listed profile field one by one. inputPath, log and status are not taken
		// from the profile and start as null or -1.
		id = profile.id;
		profileName = profile.profileName;
		targetPath = profile.targetPath;
		videoFps = profile.videoFps;
		videoBitrate = profile.videoBitrate;
		videoWidth = profile.videoWidth;
		videoHeight = profile.videoHeight;
		audioSamplingRate = profile.audioSamplingRate;
		audioBitrate = profile.audioBitrate;
		ffmpegCommand = profile.ffmpegCommand;
		container = profile.container;
		videoCodec = profile.videoCodec;
		videoRotate = profile.videoRotate;
		audioChannels = profile.audioChannels;
		enableVideo = profile.enableVideo;
		enableAudio = profile.enableAudio;
		keepVideoFps = profile.keepVideoFps;
		keepVideoBitrate = profile.keepVideoBitrate;
		keepVideoFrameSize = profile.keepVideoFrameSize;
		keepAudioSamplingRate = profile.keepAudioSamplingRate;
		keepAudioBitrate = profile.keepAudioBitrate;
		customizedCommand = profile.customizedCommand;
		startTimeHour = profile.startTimeHour;
		startTimeMinute = profile.startTimeMinute;
		startTimeSecond = profile.startTimeSecond;
		endTimeHour = profile.endTimeHour;
		endTimeMinute = profile.endTimeMinute;
		endTimeSecond = profile.endTimeSecond;
		logRawOutput = profile.logRawOutput;
		
		inputPath = null;
		log = null;
		status = -1;
		
		cachedFileName = null;
	}
	
	public final String getFileName() {
		// Cache the result so the name is computed only once.
		if (cachedFileName == null) {
			// inputPath must be set before the first call, since new File(null) throws
			// NullPointerException. For "/sdcard/Music/song.wav" the name is "song.wav".
			cachedFileName = new File(inputPath).getName();
		}
		return cachedFileName;
	}

	@Override
	public final String toString() {
		// The queue screen lists jobs by this text: the file name and the state.
		switch (status) {
			case STATUS_COMPLETED: return getFileName() + " - completed";
			case STATUS_FAILED: return getFileName() + " - failed";
			case STATUS_RUNNING: return getFileName() + " - running";
			default: return getFileName() + " - queued";
		}
	}
}
