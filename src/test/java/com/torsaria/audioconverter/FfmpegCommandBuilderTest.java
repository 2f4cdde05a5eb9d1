/*
 * Checks the ffmpeg argument list that FfmpegCommandBuilder.buildArguments makes from a
 * ConversionProfile by joining it with single spaces and comparing it against a whole expected
 * command. Each test starts from a profile where only the container is set, changes some fields,
 * and pins both which options appear and their order.
 */
package com.torsaria.audioconverter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FfmpegCommandBuilderTest {

	/**
	 * The expected strings show that this default profile adds no -ss, -to, -ac, -ar or -ab, so
	 * the tests change only the fields they mean to check.
	 */
	private static ConversionProfile profile(String container) {
		ConversionProfile p = new ConversionProfile();
		p.container = container;
		return p;
	}

	private static String build(ConversionProfile p) {
		return String.join(" ", FfmpegCommandBuilder.buildArguments(p, "in", "out"));
	}

	@Test
	public void nullInputGivesTemplateWithPlaceholders() {
		// With null paths the builder puts in the placeholders @file_in and @file_out, and it
		// appends "." plus the container to the output placeholder. A real path such as "out" gets
		// no extension.
		assertEquals("-y -nostdin -i @file_in -f mp3 -acodec libmp3lame -vn @file_out.mp3",
				String.join(" ", FfmpegCommandBuilder.buildArguments(profile("mp3"), null, null)));
	}

	@Test
	public void audioOptions() {
		ConversionProfile p = profile("mp3");
		p.startTimeSecond = 5;
		p.endTimeHour = 1;
		p.audioChannels = 1;
		p.keepAudioSamplingRate = false;
		p.audioSamplingRate = 22050;
		p.keepAudioBitrate = false;
		p.audioBitrate = 128;
		// Traced: startTimeSecond 5 gives 00:00:05 and endTimeHour 1 gives 01:00:00. The bitrate
		// 128 becomes "128k". All of these come after -i and before -f.
		assertEquals("-y -nostdin -i in -ss 00:00:05 -to 01:00:00 -ac 1 -ar 22050 -ab 128k -f mp3 -acodec libmp3lame -vn out",
				build(p));

		p.enableAudio = false;
		p.audioSamplingRate = 0; // a rate of 0 is left out
		p.startTimeSecond = 0;
		p.endTimeHour = 0;
		// Disabling audio adds -an, but -ab is still written because keepAudioBitrate stays false.
		// The zeroed times drop -ss and -to.
		assertEquals("-y -nostdin -i in -an -ab 128k -f mp3 -acodec libmp3lame -vn out", build(p));
	}

	@Test
	public void eachAudioFormat() {
		ConversionProfile wav = profile("wav");
		wav.keepAudioBitrate = false; // wav takes no bitrate
		wav.audioChannels = 2;
		// For wav the codec comes before -f, while mp3 puts -f first.
		assertEquals("-y -nostdin -i in -ac 2 -acodec pcm_s16le -f wav -vn out", build(wav));
		// The m4a profile is muxed as mp4 and needs -strict experimental for the aac encoder.
		assertEquals("-y -nostdin -i in -f mp4 -strict experimental -acodec aac -vn out", build(profile("m4a")));
		assertEquals("-y -nostdin -i in -f ogg -strict experimental -acodec vorbis -vn out", build(profile("ogg")));
		assertEquals("-y -nostdin -i in -sample_fmt s16 -f flac -acodec flac -vn out", build(profile("flac")));
	}

	@Test
	public void videoOptions() {
		ConversionProfile mp4 = profile("mp4");
		mp4.videoCodec = "mpeg4";
		mp4.keepVideoFps = false;
		mp4.videoFps = 25;
		mp4.keepVideoFrameSize = false;
		mp4.videoWidth = 640;
		mp4.videoHeight = 480;
		mp4.keepVideoBitrate = false;
		mp4.videoBitrate = 4000;
		mp4.videoRotate = 90;
		// Traced: the fps of 25 prints as "25.0", the frame size becomes WxH, and the video
		// bitrate takes a "k". A rotation of 90 becomes the filter rotate=PI/2.
		assertEquals("-y -nostdin -i in -f mp4 -strict experimental -vcodec mpeg4 -r 25.0 -s 640x480 -b:v 4000k -vf rotate=PI/2 out",
				build(mp4));

		ConversionProfile avi = profile("avi");
		avi.videoCodec = "mpeg4";
		avi.videoRotate = 45; // no filter for other angles
		// Unlike mp4, avi gets no -strict experimental.
		assertEquals("-y -nostdin -i in -f avi -vcodec mpeg4 out", build(avi));
		avi.enableVideo = false;
		// With video disabled, -vn is added after the codec, and the codec itself stays.
		assertEquals("-y -nostdin -i in -f avi -vcodec mpeg4 -vn out", build(avi));
	}
}
