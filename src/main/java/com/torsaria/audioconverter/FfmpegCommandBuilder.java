/*
 * Turns a conversion profile into the ffmpeg argument list, leaving out the executable itself.
 * Arguments are added in a fixed order: the overwrite and no-stdin switches, the input, an
 * optional start and end time, the audio channel, rate and bitrate options, the output format and
 * codec for the container, then either video options or -vn, and last the output. The container
 * string picks the format, the codec and whether video options apply; only mp4, avi and 3gp count
 * as video. Passing a null input yields a template with @file_in and @file_out in place of the
 * paths.
 */
package com.torsaria.audioconverter;

import java.util.Locale;
import java.util.Vector;

public final class FfmpegCommandBuilder {
	
	/***
	 * If the input file is null, input and output are replaced by placeholders (@file_in and @file_out)
	 */
	public static Vector<String> buildArguments(ConversionProfile profile, String file_in, String file_out) {
		/* Marks whether the output format is a video format. */		
		boolean is_video = false;
		
		// The caller may insert further elements before running it, such as the executable at
		// index 0.
		final Vector<String> pars = new Vector<String>();
		
		pars.addElement("-y");
		
		pars.addElement("-nostdin");
		
		pars.addElement("-i");
		
		if (file_in == null) {
			pars.addElement("@file_in");
		} else {
			pars.addElement(file_in);
		}
		
		// Time seek
		if (profile.startTimeHour != 0 || profile.startTimeMinute != 0 || profile.startTimeSecond != 0) {
			// Emitted only when some part of the start time is non-zero, and because it follows
			// -i, ffmpeg applies it to the output. Hours 0, minutes 5 and seconds 7 give
			// "00:05:07".
			pars.addElement("-ss");
			pars.addElement(String.format(Locale.US, "%02d:%02d:%02d",
					profile.startTimeHour,
					profile.startTimeMinute,
					profile.startTimeSecond));
		}
		
		// Time to
		if (profile.endTimeHour != 0 || profile.endTimeMinute != 0 || profile.endTimeSecond != 0) {
			// Same rule for the end time: an all-zero end time adds no -to.
			pars.addElement("-to");
			pars.addElement(String.format(Locale.US, "%02d:%02d:%02d",
					profile.endTimeHour,
					profile.endTimeMinute,
					profile.endTimeSecond));
		}
		
		if (! profile.enableAudio) {
			pars.addElement("-an"); // no audio
		} else {
			// Channel counts other than 1 or 2 add no -ac, so ffmpeg chooses the channel count
			// itself.
			if (profile.audioChannels == 1) {
				// mono
				pars.addElement("-ac");
				pars.addElement("1");
				
			} else if (profile.audioChannels == 2) {
				// stereo
				pars.addElement("-ac");
				pars.addElement("2");
			}
		}

		// A rate of 0 or less is treated as unset, just like keepAudioSamplingRate.
		if (! profile.keepAudioSamplingRate && profile.audioSamplingRate > 0) {
			pars.addElement("-ar");
			pars.addElement(String.valueOf(profile.audioSamplingRate));
		}

		// wav gets no -ab. The bitrate is a number of kilobits, so 192 becomes "192k". container
		// must be non-null, since equals is first called on it here.
		if (! profile.keepAudioBitrate && ! profile.container.equals("wav")) {
			pars.addElement("-ab");
			pars.addElement(String.valueOf(profile.audioBitrate) + "k");	
		}
		
		if (profile.container.equals("wav")) {
			pars.addElement("-acodec");
			pars.addElement("pcm_s16le");
		} else if (profile.container.equals("flac")) {
			// Limits flac output to 16-bit signed samples.
			pars.addElement("-sample_fmt");
			pars.addElement("s16");
		}
		
		pars.addElement("-f");
		
		// m4a requires a -f mp4 tag
		if (profile.container.equals("m4a")) {
			pars.addElement("mp4");
		} else {
			pars.addElement(profile.container);	
		}
		
		if (profile.container.equals("mp3")) {
			pars.addElement("-acodec");
			pars.addElement("libmp3lame");
		
		} else if (profile.container.equals("flac")) {
			pars.addElement("-acodec");
			pars.addElement("flac");
			
		} else if (profile.container.equals("m4a")) {
			pars.addElement("-strict");
			pars.addElement("experimental");
			pars.addElement("-acodec");
			pars.addElement("aac");

		} else if (profile.container.equals("ogg")) {
			pars.addElement("-strict");
			pars.addElement("experimental");
			pars.addElement("-acodec");
			pars.addElement("vorbis");

		} else if (profile.container.equals("wav")) {
			// No arguments required
			
		} else if (profile.container.equals("wma")) {
			pars.addElement("-acodec");
			pars.addElement("wma");
			
		} else if (profile.container.equals("mp4")) {
			is_video = true;
			pars.addElement("-strict");
			pars.addElement("experimental");

		} else if (profile.container.equals("avi")) {
			is_video = true;

		} else if (profile.container.equals("3gp")) {
			is_video = true;
		}
		
		// For video containers -vcodec is always given, even when enableVideo is false and -vn
		// follows. Every other container, including any not listed above, gets -vn only.
		if (is_video) {
			pars.addElement("-vcodec");
			pars.addElement(profile.videoCodec);
			
			if (profile.enableVideo) {
				// Each video setting is added only when its keep flag is off and its values are
				// positive, so 0 leaves the choice to ffmpeg.
				if (! profile.keepVideoFps && profile.videoFps > 0) {
					// Set frame rate
					pars.addElement("-r");
					pars.addElement(String.valueOf(profile.videoFps));
				}
				if (! profile.keepVideoFrameSize && profile.videoWidth > 0 && profile.videoHeight > 0) {
					// Set output size
					pars.addElement("-s");
					pars.addElement(String.valueOf(profile.videoWidth) + "x" + String.valueOf(profile.videoHeight));
				}
				if (! profile.keepVideoBitrate && profile.videoBitrate > 0) {
					// Set video bitrate
					pars.addElement("-b:v");
					pars.addElement(String.valueOf(profile.videoBitrate) + "k");
				}
				// Only 90, 180 and 270 degrees add a rotate filter, with the angle given in
				// radians. Any other value adds no filter.
				switch (profile.videoRotate) {
					case 90:
						pars.addElement("-vf");
						pars.addElement("rotate=PI/2");
						break;
					case 180:
						pars.addElement("-vf");
						pars.addElement("rotate=PI");
						break;
					case 270:
						pars.addElement("-vf");
						pars.addElement("rotate=-PI/2");
						break;
					default:
						break;
				}
				
			} else {
				// No video
				pars.addElement("-vn");
			}
		} else {
			pars.addElement("-vn"); // is only audio
		}
		
		if (file_in == null) {
			// With a null input the output placeholder takes the container as its extension, so
			// mp3 gives "@file_out.mp3", and file_out is ignored.
			pars.addElement("@file_out" + "." + profile.container);
		} else {
			pars.addElement(file_out);
		}
		
		return pars;
	}
}
