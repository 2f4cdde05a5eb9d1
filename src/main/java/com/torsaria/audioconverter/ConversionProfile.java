package com.torsaria.audioconverter;

/**
 * The conversion settings of a profile, one field for each column of the profiles table. A new
 * profile, such as one filled from the settings form, has audio and video enabled, every keep flag
 * set, and mpeg4 as the video codec that a video container needs.
 */
public class ConversionProfile {
	
	public long id = -1;
	public String profileName = null;
	public boolean builtIn = false;
	public String targetPath = null;
	public float videoFps = 0;
	public int videoBitrate = 0;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int audioSamplingRate = 0;
	public int audioBitrate = 0;
	public String ffmpegCommand = null;
	public String container = null;
	public String videoCodec = "mpeg4";
	public int videoRotate = 0;
	public int audioChannels = 0;
	public boolean enableVideo = true;
	public boolean enableAudio = true;
	public boolean keepVideoFps = true;
	public boolean keepVideoBitrate = true;
	public boolean keepVideoFrameSize = true;
	public boolean keepAudioSamplingRate = true;
	public boolean keepAudioBitrate = true;
	public boolean customizedCommand = false;
	public int startTimeHour = 0;
	public int startTimeMinute = 0;
	public int startTimeSecond = 0;
	public int endTimeHour = 0;
	public int endTimeMinute = 0;
	public int endTimeSecond = 0;
	public boolean logRawOutput = false;
	
	/**
	 * The profile spinner lists profiles by this name.
	 */
	@Override
	public String toString() {
		return profileName;
	}
}
