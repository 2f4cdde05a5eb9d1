/*
 * Shows every stored job in a list and lets the user delete one, clear all, drop the waiting ones,
 * skip the running one, or stop and restart the queue. onCreate both starts and binds
 * ProcessingBackgroundService. Once connected, the activity registers its callback, so each job
 * start or finish reloads the list from DatabaseHelper on the UI thread. Button and dialog
 * handlers change the database and then call loadJobs, so the list follows each change at once.
 */
package com.torsaria.audioconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The conversion queue: every stored job with its state, refreshed whenever the
 * ProcessingBackgroundService starts or finishes one.
 */
public class ConversionQueueActivity extends Activity {
	
	private ArrayAdapter<ConversionJob> jobAdapter = null;
	private DatabaseHelper queue = null;
	/**
	 * Set only while bound; the Start/Stop and Skip buttons reach the worker through it.
	 */
	private ProcessingBackgroundService service = null;
	
	// The service calls back from its worker thread, so the list is reloaded on the UI thread.
	private final TaskCallback callback = new TaskCallback() {
		@Override
		public void onStart() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadJobs();
				}
			});
		}
		
		@Override
		public void onFinish() {
			onStart();
		}
	};
	
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((ProcessingBackgroundService.LocalBinder) binder).getService();
			// From here on the service reports each job start and finish to this screen.
			service.setListener(callback);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversion_queue);
		
		queue = new DatabaseHelper(this);
		jobAdapter = new ArrayAdapter<ConversionJob>(this, android.R.layout.simple_list_item_1, new ArrayList<ConversionJob>());
		
		ListView jobList = (ListView) findViewById(R.id.lstJobs);
		jobList.setAdapter(jobAdapter);
		jobList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showJobDialog(jobAdapter.getItem(position));
			}
		});
		
		((Button) findViewById(R.id.btnStartStop)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stopped worker is started again through startService, which delivers a new
				// start command; a running one is told to end the whole queue.
				if (service.isStopped()) {
					startService(new Intent(ConversionQueueActivity.this, ProcessingBackgroundService.class));
				} else {
					service.stopAll();
				}
			}
		});
		
		((Button) findViewById(R.id.btnSkip)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				service.requestSkip();
			}
		});
		
		((Button) findViewById(R.id.btnClear)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queue.clearJobs();
				loadJobs();
			}
		});
		
		((Button) findViewById(R.id.btnRemoveQueued)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// State -1 marks jobs not yet started, so finished and running jobs stay listed.
				queue.deleteJobsByState(-1);
				loadJobs();
			}
		});
		
		Intent intent = new Intent(this, ProcessingBackgroundService.class);
		// Starting as well as binding lets the service keep working after this screen unbinds in
		// onDestroy; the bind gives the direct reference the buttons use.
		startService(intent);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}
	
	/**
	 * Rebuilds the list from every stored job in the order the database returns them, so deletions
	 * and state changes show up.
	 */
	final void loadJobs() {
		jobAdapter.clear();
		jobAdapter.addAll(queue.getJobs(false, 0));
	}
	
	private void showJobDialog(final ConversionJob job) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The title is the job's list label, such as "a.wav - completed", and the message is its
		// ffmpeg log.
		builder.setTitle(job.toString());
		builder.setMessage(job.log);
		builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				queue.deleteJob(job);
				loadJobs();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.ok), null);
		builder.create().show();
	}
}
