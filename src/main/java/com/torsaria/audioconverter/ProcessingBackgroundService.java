/*
 * Runs queued conversions one after another on a background thread owned by an Android service.
 * The worker repeatedly takes the next job from DatabaseHelper, marks it running and starts the
 * ffmpeg binary from the app's data directory. It reads ffmpeg's error stream either raw or for
 * progress shown in a notification, then stores the exit result and log. Bound clients reach the
 * service through LocalBinder and steer the worker through the shared stopped and skipRequested
 * flags, which it reads between steps. The loop ends when the queue is empty or stopped is set; a
 * later start command launches a new worker.
 */
package com.torsaria.audioconverter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Pattern;

public class ProcessingBackgroundService extends Service {
	/**
	 * Set by requestSkip or stopAll. The worker reads it while ffmpeg runs and destroys the
	 * process when it is true.
	 */
	private boolean skipRequested;
	/**
	 * Checked before each job. It is set by stop, by stopAll, or by the worker itself when the
	 * queue runs dry.
	 */
	private boolean stopped;
	private DatabaseHelper queue;
	
	/**
	 * Receives onStart when a job begins, and onStart then onFinish after each job ends.
	 */
	private TaskCallback listener;
	private ProcessingThread worker;
	
	private NotificationManager notificationManager;
	private Notification.Builder notificationBuilder;
	private final IBinder binder = new LocalBinder();
	
	public ProcessingBackgroundService() {
		skipRequested = false;
		stopped = false;
		queue = null;
		
		listener = null;
		worker = null;
		
		notificationManager = null;
		notificationBuilder = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onCreate already starts a worker. A later start command starts another worker only after
		// the previous loop has set stopped. START_NOT_STICKY means the system does not recreate
		// the service after it is killed.
		// While the stopped worker is still ending, no second worker starts beside it.
		if (stopped && !worker.isAlive()) {
			startProcessing();
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The queue must exist before startProcessing, because the new worker reads it at once.
		queue = new DatabaseHelper(this);
		
		startProcessing();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Lets clients bound in the same process call the service's methods directly.
	 */
	public final class LocalBinder extends Binder {
		final ProcessingBackgroundService getService() {
			return ProcessingBackgroundService.this;
		}
	}
	
	public final boolean isStopped() {
		return stopped;
	}
	
	/**
	 * Lets the current job finish and stops before the next one; stopAll also kills the running
	 * job.
	 */
	public final void stop() {
		this.stopped = true;
	}
	
	/**
	 * Resets both flags, builds a fresh notification that opens ConversionQueueActivity when
	 * tapped, and starts a new worker. It does not check whether a worker is already running.
	 */
	public final void startProcessing() {
		stopped = false;
		skipRequested = false;
		
		notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		
		final Intent queueActivityIntent = new Intent(this, ConversionQueueActivity.class);
		PendingIntent queuePendingIntent = PendingIntent.getActivity(this,0,queueActivityIntent,0);
		notificationBuilder.setContentIntent(queuePendingIntent);

		worker = new ProcessingThread();
		worker.start();
	}
	
	public final synchronized void requestSkip() {
		skipRequested = true;
	}
	
	public final synchronized void stopAll() {
		skipRequested = true;
		stopped = true;
	}
	
	private final class ProcessingThread extends Thread {
		@Override
		@SuppressWarnings({ "deprecation" })
		public final void run() {
			// The ffmpeg executable is expected directly under the app's data directory.
			String exe_path = getApplicationInfo().dataDir + "/ffmpeg";
			// Counts the jobs taken, so the closing notification is posted only if at least one
			// ran.
			int tasks_processed = 0;
			
			while (! stopped) {
				final List<ConversionJob> jobs = queue.getJobs(true, 1);
				// An empty queue sets stopped, which lets onStartCommand start a new worker later.
				if (jobs.size() == 0) {
					Log.d("Media", ">>>> THREAD JOB SIZE 0");
					this.appStop();
					break; // Queue is empty
				}
				
				tasks_processed++;
				final ConversionJob job = jobs.get(0);
				// Marked running and saved before ffmpeg starts, so the queue shows it as running.
				job.status = ConversionJob.STATUS_RUNNING;
				queue.updateJob(job);
				
				notificationBuilder.setContentText(getResources().getString(R.string.processing_file) + job.getFileName());
				
				if (listener != null) {
					listener.onStart();
				}
				
				int res = -1;
				
				try {
					Process process_ff;
					
					if (job.customizedCommand) {
						// The single-string exec splits on whitespace. ffmpegCommand is joined
						// directly after -hide_banner, so it has to begin with a space.
						process_ff = Runtime.getRuntime().exec(exe_path + " -hide_banner" + job.ffmpegCommand);
					} else {
						Vector<String> options = FfmpegCommandBuilder.buildArguments(job, job.inputPath, job.targetPath);
						// The array form keeps each argument whole, so paths with spaces are not
						// split; -hide_banner follows the executable.
						options.insertElementAt(exe_path, 0);
						options.insertElementAt("-hide_banner", 1);
						process_ff = Runtime.getRuntime().exec(options.toArray(new String[0]));
					}
					
					StringBuffer out = new StringBuffer();
					
					/* collect the raw output instead of parsing the progress */
					if (job.logRawOutput) {
						notificationBuilder.setProgress(0, 0, true);
						notificationManager.notify(1, notificationBuilder.build());
						
						int cc;
						char[] cbuf = new char[4096];
						
						BufferedReader r = new BufferedReader(new InputStreamReader(process_ff.getErrorStream()));
						out.append("\n\n");
						// Reads the error stream in 4096-character chunks until it ends. After a
						// skip the process is destroyed, and the loop keeps reading until the
						// stream closes.
						while ((cc = r.read(cbuf)) > 0) {
							out.append(cbuf, 0, cc);
							if (skipRequested) {
								process_ff.destroy();
								continue;
							}
						}
						r.close();
					}
					else {
						// Parse the output here
						Scanner sc = null;
						try {
							notificationBuilder.setProgress(0, 0, true);
							notificationManager.notify(1, notificationBuilder.build());
							
							sc = new Scanner(process_ff.getErrorStream());
							// Extract Duration from FFMPEG output and parse it to seconds as a double
							final Pattern durPattern = Pattern.compile("(?<=Duration: )[^,]*");
							// A horizon of 0 lets the scan run over the whole stream, blocking
							// until a match or the end. A Duration of "00:01:30.50" gives 0*3600 +
							// 1*60 + 30.5 = 90.5 seconds.
							final String dur = sc.findWithinHorizon(durPattern, 0);
							// Without a Duration no progress is parsed, and the code goes on to
							// waitFor.
							if (dur != null) {
								final String[] d_parts = dur.split(":");
								final double totalDur = Integer.parseInt(d_parts[0])*3600 + Integer.parseInt(d_parts[1])*60 + Double.parseDouble(d_parts[2]);
								Log.e("Media", ">>>> Total duration: " + totalDur + " seconds.");
								
								// Extract time from FFMPEG output and parse it to seconds as a double
								final Pattern timePattern = Pattern.compile("(?<=time=)[\\d:.]*");
								while (true) {
									/* Progress is searched in the whole stream rather than line by line.
									   Expected output: hours:minutes:seconds */
									final String time = sc.findWithinHorizon(timePattern, 0);
									if (time == null) {
										/* No more progress output, the process is finished */
										break; 
									}
									
									final String[] t_parts = time.split(":");
									// A time of "00:00:45.25" gives 45.25 seconds, which against a
									// duration of 90.5 seconds is 50 percent.
									double sec = 	Integer.parseInt(t_parts[0])*3600 +
													Integer.parseInt(t_parts[1])*60 +
													Double.parseDouble(t_parts[2]);
									/* Here is where the progress is calculated */
									double progress = (sec/totalDur) * 100;
									Log.i("Media", ">>>> Progress: " + progress);
									
									notificationBuilder.setProgress(100, (int) progress, false);
									notificationManager.notify(1, notificationBuilder.build());
									
									if (skipRequested) {
										process_ff.destroy();
										continue;
									}
									// The pause holds notification updates to at most one per 10
									// ms.
									Thread.sleep(10);
								}
							}
						} catch (Exception e) {
							// A parse error ends only the progress parsing; waitFor below still
							// runs.
							Log.e("Media", ">>>> Parser exception: " + e.getMessage());
						} finally {
							sc.close();
						}
					}
					
					// Wait for ffmpeg to exit and record the result
					res = process_ff.waitFor();
					Log.e("Media", ">>>> RES: " + res);
					
					// Only the raw branch fills out, so a parsed run logs the command followed by
					// two line breaks. The log starts with ffmpegCommand even when the arguments
					// came from buildArguments.
					job.log = job.ffmpegCommand + "\n\n" + out.toString();
					// Exit code 0 marks the job completed, and any other code marks it failed.
					job.status = (res == 0) ? ConversionJob.STATUS_COMPLETED : ConversionJob.STATUS_FAILED;
				} catch (Exception e) {
					Log.e("AudioConverter", ">>>> " + e.getMessage());
					job.log = job.ffmpegCommand;
					job.status = ConversionJob.STATUS_FAILED;
				}
				
				queue.updateJob(job);
				if (listener != null) {
					listener.onStart();
					listener.onFinish();
				}
				// Cleared here so a skip requested during this job does not carry over to the
				// next.
				skipRequested = false;
				
				notificationBuilder.setProgress(0, 0, false);
				notificationBuilder.setContentText(getResources().getString(R.string.finished_processing));
				notificationManager.notify(1, notificationBuilder.build());
			}
			
			if (tasks_processed > 0) {
				notificationBuilder.setProgress(0, 0, false);
				notificationBuilder.setContentText(getResources().getString(R.string.finished_processing));
				notificationManager.notify(1, notificationBuilder.build());
			}
		}
		
		private void appStop() {
			stopped = true;
		}
	}
	
	public final void setListener(TaskCallback cb) {
		this.listener = cb;
		// cb must be non-null, since onStart is called on it at once, which gives the new listener
		// an onStart right away.
		listener.onStart();
	}
}
