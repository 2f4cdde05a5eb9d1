/*
 * Stores conversion profiles and conversion jobs in a version-1 SQLite database named
 * mediaconverter, with two tables that share most settings columns. Read methods run a
 * fixed-column SELECT and copy each row into a new object by column position, turning 0/1 integers
 * into booleans; insert methods do the reverse and write the generated row id back into the
 * object. Each data method opens its own database handle and closes it before returning, so no
 * connection is held between calls. Jobs carry a state column, where -1 is what the queued-only
 * query selects, and a result column mapped to the job's log.
 */
package com.torsaria.audioconverter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseHelper extends SQLiteOpenHelper {
	
	private static DatabaseHelper instance = null;
	
	/**
	 * Names the database mediaconverter at version 1; the file is opened lazily on the first
	 * getReadableDatabase or getWritableDatabase call, and onCreate runs only when it does not
	 * exist yet.
	 */
	public DatabaseHelper(Context context) {
		super(context, "mediaconverter", null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Booleans go in INTEGER columns as 0/1, and trim start and end times are split into hour,
		// minute and second columns; the column order here does not matter to the reads, which
		// name their columns explicitly.
		db.execSQL("CREATE TABLE jobs(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"sourcefilename TEXT," +
				"targetpath TEXT, " +
				"videofps REAL, " +
				"videobitrate INTEGER, " +
				"videowidth INTEGER, " +
				"videoheight INTEGER, " +
				"audiosamplingrate INTEGER, " +
				"audiobitrate INTEGER, " +
				"ffmpegcommand TEXT, " +
				"container TEXT, " +
				"videocodec TEXT, " +
				"videorotate INTEGER, " +
				"audiochannels INTEGER, " +
				"enablevideo INTEGER, " +
				"enableaudio INTEGER, " +
				"keepvideofps INTEGER, " +
				"keepvideobitrate INTEGER, " +
				"keepvideoframesize INTEGER, " +
				"keepaudiosamplingrate INTEGER, " +
				"keepaudiobitrate INTEGER, " +
				"customizedcommand INTEGER, " +
				"starttime_hour INTEGER, starttime_minute INTEGER, starttime_second INTEGER, " +
				"endtime_hour INTEGER, endtime_minute INTEGER, endtime_second INTEGER, " +
				"jobstate INTEGER, " +
				"jobresult INTEGER, " +
				"lograwoutput INTEGER" +
				" )");
		
		// Holds the same settings columns as jobs, with profilename and builtinprofile in place of
		// sourcefilename, jobstate and jobresult.
		db.execSQL("CREATE TABLE profiles(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"profilename TEXT," +
				"builtinprofile INTEGER, " +
				"targetpath TEXT, " +
				"videofps REAL, " +
				"videobitrate INTEGER, " +
				"videowidth INTEGER, " +
				"videoheight INTEGER, " +
				"audiosamplingrate INTEGER, " +
				"audiobitrate INTEGER, " +
				"ffmpegcommand TEXT, " +
				"container TEXT, " +
				"videocodec TEXT, " +
				"videorotate INTEGER, " +
				"audiochannels INTEGER, " +
				"enablevideo INTEGER, " +
				"enableaudio INTEGER, " +
				"keepvideofps INTEGER, " +
				"keepvideobitrate INTEGER, " +
				"keepvideoframesize INTEGER, " +
				"keepaudiosamplingrate INTEGER, " +
				"keepaudiobitrate INTEGER, " +
				"customizedcommand INTEGER, " +
				"starttime_hour INTEGER, starttime_minute INTEGER, starttime_second INTEGER, " +
				"endtime_hour INTEGER, endtime_minute INTEGER, endtime_second INTEGER, " +
				"lograwoutput INTEGER" +
				" )");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	

	/**
	 * Loads every stored profile into new ConversionProfile objects, returning an empty list when
	 * the table has no rows.
	 */
	public final List<ConversionProfile> getProfiles() {
		List<ConversionProfile> results = new ArrayList<ConversionProfile>();
		// builtinprofile DESC puts built-in rows (1) ahead of user rows (0), each group then
		// sorted by name; the cursor indices below follow this column list, so inserting a column
		// here shifts every later index.
		String select = "SELECT id,profilename,builtinprofile, targetpath, videofps, videobitrate, "
				+ "videowidth, videoheight, audiosamplingrate, audiobitrate, ffmpegcommand, container, videocodec, "
				+ "videorotate, audiochannels, enablevideo, enableaudio, keepvideofps, keepvideobitrate, "
				+ "keepvideoframesize, keepaudiosamplingrate, keepaudiobitrate, customizedcommand, "
				+ "starttime_hour, starttime_minute, starttime_second, endtime_hour, endtime_minute, "
				+ "endtime_second, lograwoutput "
				+ " FROM profiles ORDER BY builtinprofile DESC, profilename ASC ";
		
		// Each call opens the database through the helper and closes it below, so calls do not
		// share a handle.
		SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(select, null);
        
        // moveToFirst returns false on an empty result, so the loop is skipped and the list stays
        // empty.
        if(cursor.moveToFirst()) {
            do {
            	ConversionProfile profile = new ConversionProfile();
            	profile.id = cursor.getLong(0);
            	profile.profileName = cursor.getString(1);
            	// Any stored value other than 1, including 0, reads as false.
            	profile.builtIn = cursor.getInt(2)==1;
            	profile.targetPath = cursor.getString(3);
            	profile.videoFps = cursor.getFloat(4);
            	profile.videoBitrate = cursor.getInt(5);
            	profile.videoWidth = cursor.getInt(6);
            	profile.videoHeight = cursor.getInt(7);
            	profile.audioSamplingRate = cursor.getInt(8);
            	profile.audioBitrate = cursor.getInt(9);
            	profile.ffmpegCommand = cursor.getString(10);
            	profile.container = cursor.getString(11);
            	profile.videoCodec = cursor.getString(12);
            	profile.videoRotate = cursor.getInt(13);
            	profile.audioChannels = cursor.getInt(14);
            	profile.enableVideo = cursor.getInt(15)==1;
            	profile.enableAudio = cursor.getInt(16)==1;
            	profile.keepVideoFps = cursor.getInt(17)==1;
            	profile.keepVideoBitrate = cursor.getInt(18)==1;
            	profile.keepVideoFrameSize = cursor.getInt(19)==1;
            	profile.keepAudioSamplingRate = cursor.getInt(20)==1;
            	profile.keepAudioBitrate = cursor.getInt(21)==1;
            	profile.customizedCommand = cursor.getInt(22)==1;
            	profile.startTimeHour = cursor.getInt(23);
            	profile.startTimeMinute = cursor.getInt(24);
            	profile.startTimeSecond = cursor.getInt(25);
            	profile.endTimeHour = cursor.getInt(26);
            	profile.endTimeMinute = cursor.getInt(27);
            	profile.endTimeSecond = cursor.getInt(28);
            	profile.logRawOutput = cursor.getInt(29)==1;

                results.add(profile);
            } while (cursor.moveToNext());
        }
        
        // The cursor is closed before the database; the returned objects no longer depend on
        // either.
        cursor.close();
        db.close();
		return results;
	}

	/**
	 * Returns jobs in id order; checkQueuedJobsOnly keeps only rows with jobstate -1, and a limit
	 * of 0 or less means no LIMIT clause.
	 */
	public final List<ConversionJob> getJobs(boolean checkQueuedJobsOnly, int limit) {
		List<ConversionJob> results = new ArrayList<ConversionJob>();
		
		StringBuilder select = new StringBuilder();
		select.append("SELECT id,sourcefilename, targetpath, videofps, videobitrate, "
				+ "videowidth, videoheight, audiosamplingrate, audiobitrate, ffmpegcommand, container, videocodec, "
				+ "videorotate, audiochannels, enablevideo, enableaudio, keepvideofps, keepvideobitrate, "
				+ "keepvideoframesize, keepaudiosamplingrate, keepaudiobitrate, customizedcommand, "
				+ "starttime_hour, starttime_minute, starttime_second, endtime_hour, endtime_minute, "
				+ "endtime_second, jobstate, jobresult, lograwoutput "
				+ " FROM jobs");
		select.append(checkQueuedJobsOnly ? " WHERE jobstate=-1 " : "");
		select.append(" ORDER BY id");
		// For example getJobs(true, 1) builds ...FROM jobs WHERE jobstate=-1  ORDER BY id LIMIT 1,
		// the queued job with the lowest id, which under AUTOINCREMENT is the earliest inserted.
		select.append(limit > 0 ? " LIMIT " + limit : "");
		
		SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(select.toString(), null);
        
        if(cursor.moveToFirst()) {
            do {
            	ConversionJob job = new ConversionJob();
            	// Settings indices run one lower than in getProfiles, because this SELECT has
            	// sourcefilename where that one has profilename and builtinprofile.
            	job.id = cursor.getLong(0);
            	job.inputPath = cursor.getString(1);
            	job.targetPath = cursor.getString(2);
            	job.videoFps = cursor.getFloat(3);
            	job.videoBitrate = cursor.getInt(4);
            	job.videoWidth = cursor.getInt(5);
            	job.videoHeight = cursor.getInt(6);
            	job.audioSamplingRate = cursor.getInt(7);
            	job.audioBitrate = cursor.getInt(8);
            	job.ffmpegCommand = cursor.getString(9);
            	job.container = cursor.getString(10);
            	job.videoCodec = cursor.getString(11);
            	job.videoRotate = cursor.getInt(12);
            	job.audioChannels = cursor.getInt(13);
            	job.enableVideo = cursor.getInt(14)==1;
            	job.enableAudio = cursor.getInt(15)==1;
            	job.keepVideoFps = cursor.getInt(16)==1;
            	job.keepVideoBitrate = cursor.getInt(17)==1;
            	job.keepVideoFrameSize = cursor.getInt(18)==1;
            	job.keepAudioSamplingRate = cursor.getInt(19)==1;
            	job.keepAudioBitrate = cursor.getInt(20)==1;
            	job.customizedCommand = cursor.getInt(21)==1;
            	job.startTimeHour = cursor.getInt(22);
            	job.startTimeMinute = cursor.getInt(23);
            	job.startTimeSecond = cursor.getInt(24);
            	job.endTimeHour = cursor.getInt(25);
            	job.endTimeMinute = cursor.getInt(26);
            	job.endTimeSecond = cursor.getInt(27);
            	// jobstate feeds status, and the jobresult text column feeds log, the same pairing
            	// updateJob and insertJob write back.
            	job.status = cursor.getInt(28);
            	job.log = cursor.getString(29);
            	job.logRawOutput = cursor.getInt(30)==1;

                results.add(job);
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        db.close();
		return results;
	}

	/**
	 * Deletes the row whose id matches the profile's id; if no row has that id, nothing is removed
	 * and no error is raised.
	 */
	public final void deleteProfile(ConversionProfile profile) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("profiles", "id = ?", new String[] { String.valueOf(profile.id) });
		db.close();
	}

	/**
	 * Removes the job row by id only; the job object itself is left unchanged, including its id.
	 */
	public final void deleteJob(ConversionJob job) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("jobs", "id = ?", new String[] { String.valueOf(job.id) });
		db.close();
	}

	public final void clearJobs() {
		SQLiteDatabase db = getWritableDatabase();
		// Rows only get ids from AUTOINCREMENT, which starts at 1, so id > -1 matches and deletes
		// every job.
		db.delete("jobs", "id > ?", new String[] { "-1" });
		db.close();
	}

	/**
	 * Removes every job whose jobstate equals status, for example all queued jobs when status is
	 * -1.
	 */
	public final void deleteJobsByState(int status) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("jobs", "jobstate = ?", new String[] { String.valueOf(status) });
		db.close();
	}

	/**
	 * Writes back only a job's state and log; all other settings stay as inserted. Returns the
	 * number of rows changed, 1 when the id exists and 0 when it does not.
	 */
	public final int updateJob(ConversionJob job) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("jobstate", job.status);
		values.put("jobresult", job.log);
		
		int result = db.update("jobs", values, "id = ?",  new String[] { String.valueOf(job.id) });
		db.close();
		return result;
	}
	
	/**
	 * Inserts the profile as a new row whatever its current id, so calling it twice stores two
	 * rows; the table has no unique name constraint.
	 */
	public final void insertProfile(ConversionProfile profile) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("profilename", profile.profileName);
		values.put("builtinprofile", profile.builtIn?1:0);
		values.put("targetpath", profile.targetPath);
		values.put("videofps", profile.videoFps);
		values.put("videobitrate", profile.videoBitrate);
		values.put("videowidth", profile.videoWidth);
		values.put("videoheight", profile.videoHeight);
		values.put("audiosamplingrate", profile.audioSamplingRate);
		values.put("audiobitrate", profile.audioBitrate);
		values.put("ffmpegcommand", profile.ffmpegCommand);
		values.put("container", profile.container);
		values.put("videocodec", profile.videoCodec);
		values.put("videorotate", profile.videoRotate);
		values.put("audiochannels", profile.audioChannels);
		values.put("enablevideo", profile.enableVideo?1:0);
		values.put("enableaudio", profile.enableAudio?1:0);
		values.put("keepvideofps", profile.keepVideoFps?1:0);
		values.put("keepvideobitrate", profile.keepVideoBitrate?1:0);
		values.put("keepvideoframesize", profile.keepVideoFrameSize?1:0);
		values.put("keepaudiosamplingrate", profile.keepAudioSamplingRate?1:0);
		values.put("keepaudiobitrate", profile.keepAudioBitrate?1:0);
		values.put("customizedcommand", profile.customizedCommand?1:0);
		values.put("starttime_hour", profile.startTimeHour);
		values.put("starttime_minute", profile.startTimeMinute);
		values.put("starttime_second", profile.startTimeSecond);
		values.put("endtime_hour", profile.endTimeHour);
		values.put("endtime_minute", profile.endTimeMinute);
		values.put("endtime_second", profile.endTimeSecond);
		values.put("lograwoutput", profile.logRawOutput?1:0);
		
		// SQLiteDatabase.insert returns the generated row id or -1 on failure, and either value
		// replaces the profile's id, which later deletes use.
		profile.id = db.insert("profiles", null, values);
		db.close();
	}

	/**
	 * Stores the job as a new row with its status and log as given; only a status of -1 makes it
	 * visible to getJobs with checkQueuedJobsOnly.
	 */
	public final void insertJob(ConversionJob job) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("sourcefilename", job.inputPath);
		values.put("targetpath", job.targetPath);
		values.put("videofps", job.videoFps);
		values.put("videobitrate", job.videoBitrate);
		values.put("videowidth", job.videoWidth);
		values.put("videoheight", job.videoHeight);
		values.put("audiosamplingrate", job.audioSamplingRate);
		values.put("audiobitrate", job.audioBitrate);
		values.put("ffmpegcommand", job.ffmpegCommand);
		values.put("container", job.container);
		values.put("videocodec", job.videoCodec);
		values.put("videorotate", job.videoRotate);
		values.put("audiochannels", job.audioChannels);
		values.put("enablevideo", job.enableVideo?1:0);
		values.put("enableaudio", job.enableAudio?1:0);
		values.put("keepvideofps", job.keepVideoFps?1:0);
		values.put("keepvideobitrate", job.keepVideoBitrate?1:0);
		values.put("keepvideoframesize", job.keepVideoFrameSize?1:0);
		values.put("keepaudiosamplingrate", job.keepAudioSamplingRate?1:0);
		values.put("keepaudiobitrate", job.keepAudioBitrate?1:0);
		values.put("customizedcommand", job.customizedCommand?1:0);
		values.put("starttime_hour", job.startTimeHour);
		values.put("starttime_minute", job.startTimeMinute);
		values.put("starttime_second", job.startTimeSecond);
		values.put("endtime_hour", job.endTimeHour);
		values.put("endtime_minute", job.endTimeMinute);
		values.put("endtime_second", job.endTimeSecond);
		values.put("jobstate", job.status);
		values.put("jobresult", job.log);
		values.put("lograwoutput", job.logRawOutput?1:0);

		// The new id, or -1 on failure, is what updateJob and deleteJob later match against.
		job.id = db.insert("jobs", null, values);
		db.close();
	}
	
}
