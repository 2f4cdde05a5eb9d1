/*
 * Lets the user pick or edit an audio conversion profile (output folder, container, channels,
 * sampling rate, bitrate, start and end time) and queues one conversion job per file in
 * MainActivity's file list. onCreate connects the form views to listeners. Choosing a profile
 * copies its fields into the form and into the startTime/endTime arrays, while saving or queueing
 * reads the form back into a new ConversionProfile through fillProfileFromForm. Profiles and jobs
 * go through DatabaseHelper, and loadProfiles rebuilds the profile spinner after each insert or
 * delete. AppSettings.counter decides whether ads and in-app billing are set up, and whether
 * saving a profile opens the name dialog or a purchase flow.
 */
package com.torsaria.audioconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.torsaria.audioconverter.billing.BillingHelper;
import com.torsaria.audioconverter.billing.BillingResult;
import com.torsaria.audioconverter.billing.Inventory;
import com.torsaria.audioconverter.billing.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ConversionSettingsActivity extends Activity {
		
	private Button saveProfileButton = null;
	private Button addToQueueButton = null;
	private Button deleteProfileButton = null;
	private Button changeTargetPathButton = null;
	
	Button startTimeButton = null;
	Button endTimeButton = null;
	
	private Button samplingRateButton = null;
	private Button audioBitrateButton = null;
	
	private EditText targetPathEdit = null;
	private EditText samplingRateEdit = null;
	private EditText audioBitrateEdit = null;
	
	private Spinner profileSpinner = null;
	private Spinner containerSpinner = null;
	
	private Spinner channelsSpinner = null;
	
	private CheckBox keepSamplingRateBox = null;
	private CheckBox keepAudioBitrateBox = null;
	
	private LinearLayout commonSettingsLayout = null;
	private LinearLayout audioSettingsLayout = null;
	
	/**
	 * Start offset as hour, minute, second. The time spinners list 0–23 and 0–59 starting at zero,
	 * so each value here is also that spinner's position.
	 */
	int startTime[] = new int[3];
	/**
	 * End offset, stored the same way as startTime. All zeros is shown as the media-end label by
	 * updateTimeLabels.
	 */
	int endTime[] = new int[3];
	
	private AppSettings settings = null;
	
	/**
	 * Storage for both profiles and jobs. The static dialog helpers reach it through the activity
	 * reference.
	 */
	DatabaseHelper profileStore = null;
	
	/**
	 * Created only when AppSettings.counter is not 1 and otherwise left null, which onDestroy and
	 * onActivityResult check for.
	 */
	BillingHelper billingHelper = null;
    
    /**
     * Set by the inventory query, by a finished purchase, or directly in onCreate when counter is
     * 1. hideAdIfPremium reads it.
     */
    boolean isPremium = false;
    
    BillingHelper.InventoryListener inventoryListener = null;	
	
	private BillingHelper.PurchaseFinishedListener purchaseListener = null;  	
	
	private AdView adView = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversion_settings);
		
		settings = AppSettings.getInstance(this);
		
		profileStore = new DatabaseHelper(this);		
		
		adView = (AdView) findViewById(R.id.adView);
		
		commonSettingsLayout = (LinearLayout) findViewById(R.id.layoutCommonSettings);
		audioSettingsLayout = (LinearLayout) findViewById(R.id.layoutAudioSettings);
		
		saveProfileButton = (Button) findViewById(R.id.btnSaveProfile);
		addToQueueButton = (Button) findViewById(R.id.btnAddToQueue);	
		deleteProfileButton = (Button) findViewById(R.id.btnDeleteProfile);
		changeTargetPathButton = (Button) findViewById(R.id.btnChangeTargetPath);
		startTimeButton = (Button) findViewById(R.id.btnStartTime);
		endTimeButton = (Button) findViewById(R.id.btnEndTime);
		
		samplingRateButton = (Button) findViewById(R.id.btnSelectSamplingRate);
		audioBitrateButton = (Button) findViewById(R.id.btnSelectAudioBitrate);
		
		targetPathEdit = (EditText) findViewById(R.id.edtTargetPath);
		samplingRateEdit = (EditText) findViewById(R.id.edtSamplingRate);
		audioBitrateEdit = (EditText) findViewById(R.id.edtAudioBitrate);
		
		profileSpinner = (Spinner) findViewById(R.id.spnProfile);
		containerSpinner = (Spinner) findViewById(R.id.spnContainer);
		channelsSpinner = (Spinner) findViewById(R.id.spnChannels);
		
		keepSamplingRateBox = (CheckBox) findViewById(R.id.cbxKeepSamplingRate);
		keepAudioBitrateBox = (CheckBox) findViewById(R.id.cbxKeepAudioBitrate);
		
		// fillProfileFromForm reads each entry's second field as the channel count. The first
		// entry carries 0 under the keep label, so a profile storing 0 channels selects it.
		List<Pair> channelsList = new ArrayList<Pair>();
		
		// Initialize channels spinner
		channelsList.add(new Pair(getResources().getString(R.string.txt_keep), Integer.valueOf(0)));
		channelsList.add(new Pair("1", Integer.valueOf(1)));
		channelsList.add(new Pair("2", Integer.valueOf(2)));
		
		ArrayAdapter<Pair> channelsSpinnerAdapter =
				new ArrayAdapter<Pair>(this,
						android.R.layout.simple_spinner_item,
						channelsList);
		channelsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		channelsSpinner.setAdapter(channelsSpinnerAdapter);
		
		List<Pair> containerList = new ArrayList<Pair>();
		
		// Each entry's second field is what findSpinnerIndex matches against a profile's
		// container, what fillProfileFromForm stores, and what addToQueue uses as the output file
		// extension.
		containerList.add(new Pair("mp3", "mp3", (byte) 0));
		containerList.add(new Pair("wav", "wav", (byte) 0));	
		containerList.add(new Pair("ogg", "ogg", (byte) 0));
		containerList.add(new Pair("m4a", "m4a", (byte) 0));
		containerList.add(new Pair("mp4", "mp4", (byte) 0));
		
		ArrayAdapter<Pair> containerAdapter =
			new ArrayAdapter<Pair>(this, android.R.layout.simple_spinner_item, containerList);
		
		containerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		containerSpinner.setAdapter(containerAdapter);
		
		// Load previously created profiles
		loadProfiles();
				
		// Selecting a profile overwrites every form field, both time arrays and the remembered
		// profile name.
		profileSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Fill fields from selected profile
				ConversionProfile cp = (ConversionProfile)profileSpinner.getItemAtPosition(position);
				
				// Built-in profiles cannot be deleted. The button is disabled here, and
				// showDeleteProfileDialog also refuses them.
				deleteProfileButton.setEnabled(!cp.builtIn);
				
				// A profile without a target path falls back to the app's output directory.
				if(cp.targetPath == null) {
					targetPathEdit.setText(AppSettings.getOutputDirectory());
				} else {
					targetPathEdit.setText(cp.targetPath);
				}				
				
				samplingRateEdit.setText(String.valueOf(cp.audioSamplingRate));
				audioBitrateEdit.setText(String.valueOf(cp.audioBitrate));
				
				// A container or channel value that matches no entry falls back to index 0, which
				// is mp3 or the keep entry.
				containerSpinner.setSelection(findSpinnerIndex(cp.container, containerSpinner));
				channelsSpinner.setSelection(findIntegerIndex(cp.audioChannels, channelsSpinner));
				
				// setChecked also triggers the keep-box listeners below, which enable or disable
				// the matching edit field and picker button.
				keepSamplingRateBox.setChecked(cp.keepAudioSamplingRate);
				keepAudioBitrateBox.setChecked(cp.keepAudioBitrate);
				
				startTime[0] = cp.startTimeHour;
				startTime[1] = cp.startTimeMinute;
				startTime[2] = cp.startTimeSecond;
				
				endTime[0] = cp.endTimeHour;
				endTime[1] = cp.endTimeMinute;
				endTime[2] = cp.endTimeSecond;
				
				// Persisted so that onCreate can reselect this profile by name the next time the
				// screen opens.
				settings.lastProfileName = cp.profileName;
				settings.save(ConversionSettingsActivity.this);

				// Both labels are refreshed because both arrays were just replaced.
				updateTimeLabels(ConversionSettingsActivity.this, true);
				updateTimeLabels(ConversionSettingsActivity.this, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}			
		});		
		
		saveProfileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {			

				// When counter is 1 the profile-name dialog opens. Any other value starts the
				// purchase flow for the audioconverter item, and an exception from it is only
				// logged.
				if (AppSettings.counter != 1)
				{
					try {
						
						billingHelper.launchPurchaseFlow(ConversionSettingsActivity.this, 
								"audioconverter", purchaseListener, "");

					} catch (Exception e) {
						Log.e("App", ">>>> " + e.getMessage());
					}					
				}
				else
				{
					ConversionSettingsActivity.this.showAddProfileDialog(ConversionSettingsActivity.this);
				}				
			}			
		});
		
		addToQueueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addToQueue(ConversionSettingsActivity.this);
			}
		});		
		
		deleteProfileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				showDeleteProfileDialog(ConversionSettingsActivity.this);
			}			
		});
		
		changeTargetPathButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// The current field text is the folder picker's starting point. Request code 4 is
				// what onActivityResult matches to take the chosen path.
				Intent intent = new Intent(ConversionSettingsActivity.this, FileDialog.class);
				intent.putExtra("START_PATH", targetPathEdit.getText().toString());				
								
				startActivityForResult(intent, 4);				
			}
		});

		startTimeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showTimeDialog(ConversionSettingsActivity.this, true);
			}
		});
		
		endTimeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showTimeDialog(ConversionSettingsActivity.this, false);
			}
		});
		
		samplingRateButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// knownValues holds the strings written into the field, and fullValues the same
				// strings with a unit for display. For example, picking "44100Hz" writes "44100".
				// The clone keeps the suffixing from changing knownValues.
				String knownValues[] = { "8000", "11025", "16000", "22050", "44100", "48000" };
				String fullValues[] = knownValues.clone();
				
				for(int i=0; i< fullValues.length; ++i) {
					fullValues[i] += "Hz";
				}
								
				showPickerDialog(ConversionSettingsActivity.this, samplingRateEdit, fullValues, knownValues);
			}
		});
		
		audioBitrateButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Same pairing as for sampling rate: the list shows "128kbps", and picking it
				// writes "128" into the bitrate field.
				String knownValues[] = { "24", "64", "96", "128", "192", "256", "384" };
				String fullValues[] = knownValues.clone();
				
				for(int i=0; i< fullValues.length; ++i) {
					fullValues[i] += "kbps";
				}
								
				showPickerDialog(ConversionSettingsActivity.this, audioBitrateEdit, fullValues, knownValues);				
			}
		});	

		keepSamplingRateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked keep box disables manual entry, and unchecking it enables entry again.
				samplingRateEdit.setEnabled(!isChecked);
				samplingRateButton.setEnabled(!isChecked);
			}
		});
		
		keepAudioBitrateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				audioBitrateEdit.setEnabled(!isChecked);
				audioBitrateButton.setEnabled(!isChecked);
			}
		});
		
		// Restores the last chosen profile. If no profile has that name any more, the spinner
		// keeps its default first entry.
		if (settings.lastProfileName != null) {
			selectProfileByName(settings.lastProfileName);
		}
		
		if (AppSettings.counter != 1)
		{	         
			try { 
				
		        // Exceptions from building or loading the ad are swallowed, so the billing setup
		        // below still runs.
		        AdRequest adRequest = new AdRequest.Builder().build();		
		        adView.loadAd(adRequest);
				
	        } catch (Exception e) {
	        }
	        
	        // Built before setup starts because the setup callback passes it to
	        // queryInventoryAsync.
	        inventoryListener = new BillingHelper.InventoryListener() {
            	// Inventory of owned items in response to queryInventory...
	            @Override
	            public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
	                
	        		// On failure only a log line is written, and isPremium and the ad are left as
	        		// they are.
	        		if (result.isFailure()) {
	        			
	                	String strError = 
								result.toString();
	                	
						Log.e(
								"App", ">>>> Failed to query inventory: "
										+ strError);					
						
					} else {
						
						Purchase premiumPurchase = 
				    			inv.getPurchase("audioconverter");

	                	// Owning the audioconverter item marks the user premium and sets counter
	                	// to 1, so later save clicks open the name dialog instead of a purchase.
	                	isPremium = (premiumPurchase != null && verifyPurchase());
	                	
	                	if (isPremium == true)
	                	{
	                		AppSettings.counter = 1;
	                	}			            			        	
			           
			        	// Has no effect unless isPremium was just set to true.
			        	hideAdIfPremium();				        	

					}

	            }
	            
	        };        
	        
			// Callback for when a purchase is finished
			purchaseListener = new BillingHelper.PurchaseFinishedListener() {
				
			    @Override
			    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			    	
			        // Failed or cancelled purchases are ignored. On success, the thank-you dialog,
			        // premium flag, counter change and ad hiding all happen together.
			        if (!result.isFailure()) {
						
			            if (verifyPurchase() && purchase.getSku().equals("audioconverter")) {
			            	
			                AlertDialog.Builder builder1 = new AlertDialog.Builder(ConversionSettingsActivity.this);
			        		builder1.setMessage("Thank you for upgrading to premium!");
			        		builder1.setNeutralButton("OK", null);
			        		builder1.create().show();
			            	
		                	isPremium = true;	
		                	AppSettings.counter = 1;
		                	
		                	hideAdIfPremium();
			            }					 	        
						 
					}
			    }
			};
			
			// Public key of the app used to verify in-app purchases
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			
	        // The helper is tied to this activity; onDestroy disposes it.
	        billingHelper = new BillingHelper (this, base64EncodedPublicKey);
			
	        billingHelper.prepare();			

	        // Setup reports back asynchronously. Inventory is queried only after it succeeds, and
	        // a failed setup is just logged while the ad stays visible.
	        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
	            
	        	@Override
	        	public void onSetupFinished(BillingResult result) {
	        		
	                if (!result.isSuccess()) {
	                    
	                	String strError = "Problem setting up in-app billing: " + result;
	                	Log.e("App", strError);
	                	
	                } else {
	                	
	                	billingHelper.queryInventoryAsync(inventoryListener);
	                	
	                }
	                
	            }
	        });		
        }
		else
		{
			// No billing helper is created in this branch, so the ad is hidden straight away.
			isPremium = true;
			
			hideAdIfPremium();
		}
	
	}
	
	@Override
	protected void onPause() {			
		// The ad is paused before the superclass call here and resumed after it in onResume.
		adView.pause();			
	    super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();			
		adView.resume();			
	}
	
	
	@Override
	public void onDestroy() {		
        // The null check covers the counter-1 path, where no helper exists. Clearing the field
        // also makes onActivityResult skip the helper after disposal.
        if (billingHelper != null) { 
        	billingHelper.dispose();
        	billingHelper = null; 
        }
        
        adView.destroy();
        
		super.onDestroy();		
	}			
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a confirmed folder choice replaces the path. A cancelled picker leaves the field
		// unchanged.
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == 4) {
				
				String path = data.getStringExtra("RESULT_PATH");			
				targetPathEdit.setText(path);
			}
		}
		
        // Every result, including the folder picker's, is offered to the billing helper first.
        // Results it does not handle go on to the superclass.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
        
        	super.onActivityResult(requestCode, resultCode, data);
            
        } 
	}	
	
	/**
	 * Copies the form into cp but leaves the name and other fields to the caller:
	 * showAddProfileDialog sets the name, and addToQueue uses the profile unnamed.
	 */
	private void fillProfileFromForm(ConversionProfile cp) {		
		
		cp.targetPath = targetPathEdit.getText().toString();
		
		// Forces a trailing slash so file names can be appended directly. For example,
		// "/sdcard/out" becomes "/sdcard/out/", and addToQueue then adds "song.mp3".
		if(!cp.targetPath.endsWith("/")) {
			cp.targetPath += "/";
		}
		
		cp.audioSamplingRate = NumberParser.parse(samplingRateEdit.getText().toString());
		cp.audioBitrate = NumberParser.parse(audioBitrateEdit.getText().toString());
		cp.container = (String) ((Pair)containerSpinner.getSelectedItem()).second;
		
		// The keep entry yields 0 here, and the numeric entries yield 1 or 2.
		cp.audioChannels = (Integer) ((Pair)channelsSpinner.getSelectedItem()).second;
		cp.keepAudioSamplingRate = keepSamplingRateBox.isChecked();
		cp.keepAudioBitrate = keepAudioBitrateBox.isChecked();
		
		cp.startTimeHour = startTime[0];
		cp.startTimeMinute = startTime[1];
		cp.startTimeSecond = startTime[2];
		
		cp.endTimeHour = endTime[0];
		cp.endTimeMinute = endTime[1];
		cp.endTimeSecond = endTime[2];		
	}
	
	/**
	 * Serves both time buttons: isStart picks whether startTime or endTime is shown and written
	 * back.
	 */
	private static void showTimeDialog(final ConversionSettingsActivity activity, final boolean isStart) {
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View timeFrame = inflater.inflate(R.layout.dialog_timeselection, null);
		
		final Spinner hourSpinner = (Spinner)timeFrame.findViewById(R.id.spinnerHour);
		final Spinner minuteSpinner = (Spinner)timeFrame.findViewById(R.id.spinnerMinute);
		final Spinner secondSpinner = (Spinner)timeFrame.findViewById(R.id.spinnerSecond);
		
		List<Integer> hours = new ArrayList<Integer>();
		
		// List position equals value, so setSelection below can use the stored numbers directly.
		// This needs stored hours in 0–23 and minutes and seconds in 0–59.
		for(int i=0; i<24; ++i) {
			hours.add(i);
		}
		
		List<Integer> minutes = new ArrayList<Integer>();
		
		for(int i=0; i<60; ++i) {
			minutes.add(i);
		}
		
		List<Integer> seconds = new ArrayList<Integer>();
		
		for(int i=0; i<60; ++i) {
			seconds.add(i);
		}
		
		ArrayAdapter<Integer> hoursAdapter = new ArrayAdapter<Integer>(activity,android.R.layout.simple_spinner_item, hours);
		hoursAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hourSpinner.setAdapter(hoursAdapter);
		
		ArrayAdapter<Integer> minutesAdapter = new ArrayAdapter<Integer>(activity,android.R.layout.simple_spinner_item, minutes);
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		minuteSpinner.setAdapter(minutesAdapter);
		
		ArrayAdapter<Integer> secondsAdapter = new ArrayAdapter<Integer>(activity,android.R.layout.simple_spinner_item, seconds);
		secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		secondSpinner.setAdapter(secondsAdapter);
		
		hourSpinner.setSelection(isStart ? activity.startTime[0] : activity.endTime[0]);
		minuteSpinner.setSelection(isStart ? activity.startTime[1] : activity.endTime[1]);
		secondSpinner.setSelection(isStart ? activity.startTime[2] : activity.endTime[2]);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(null)
    			.setTitle(isStart ? 
    						activity.getResources().getString(R.string.start_time):
    						activity.getResources().getString(R.string.end_time));
		
		builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {			
				
				// Only OK writes the spinner values back. Closing the dialog any other way leaves
				// the array as it was.
				if(isStart) {
					activity.startTime[0] = (Integer)hourSpinner.getSelectedItem();
					activity.startTime[1] = (Integer)minuteSpinner.getSelectedItem();
					activity.startTime[2] = (Integer)secondSpinner.getSelectedItem();
				} else {
					activity.endTime[0] = (Integer)hourSpinner.getSelectedItem();
					activity.endTime[1] = (Integer)minuteSpinner.getSelectedItem();
					activity.endTime[2] = (Integer)secondSpinner.getSelectedItem();
				}
				
				updateTimeLabels(activity, isStart);
			}
		});
		
		builder.setNeutralButton(activity.getResources().getString(R.string.txt_reset), new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Reset zeroes the chosen time. For the end time this makes the label show media
				// end again.
				if(isStart) {
					activity.startTime[0] = 0;
					activity.startTime[1] = 0;
					activity.startTime[2] = 0;		
				} else {
					activity.endTime[0] = 0;
					activity.endTime[1] = 0;
					activity.endTime[2] = 0;
				}
				
				updateTimeLabels(activity, isStart);
			}
		});
		
		builder.setView(timeFrame);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Formats as two-digit fields with Locale.US digits. For example, 1, 5, 9 becomes "01:05:09".
	 * An end time of 0:0:0 shows the media-end text instead.
	 */
	private static void updateTimeLabels(ConversionSettingsActivity activity, boolean start) {
		
		if(start) {
			activity.startTimeButton.setText(String.format(Locale.US, "%02d:%02d:%02d", 
					activity.startTime[0], activity.startTime[1], activity.startTime[2]));
		} else {
			if(activity.endTime[0] == 0 && activity.endTime[1] == 0 && activity.endTime[2] == 0) {
				activity.endTimeButton.setText(activity.getResources().getString(R.string.media_end));
			} else {
				activity.endTimeButton.setText(String.format(Locale.US, "%02d:%02d:%02d", 
						activity.endTime[0], activity.endTime[1], activity.endTime[2]));
			}			
		}
	}
	
	/**
	 * The tapped index selects from both arrays, so displayedValues and values must have the same
	 * length and order.
	 */
	private static void showPickerDialog(final ConversionSettingsActivity activity, final EditText target, 
											final String[] displayedValues, final String[] values) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.txt_select));
		builder.setItems(displayedValues, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				// Writes the plain value without its unit suffix, which is the form
				// fillProfileFromForm hands to NumberParser.
				target.setText(values[which]);
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Seeds three built-in profiles (mp3, m4a, mp4) when the store has none. It then sets a new
	 * adapter, so the spinner's selection starts again from its first entry.
	 */
	final void loadProfiles() {
		
		List<ConversionProfile> profiles = profileStore.getProfiles();
		
		if(profiles.size() == 0) {
			
			ConversionProfile cp0 = new ConversionProfile();
			cp0.builtIn = true;
			cp0.profileName = getResources().getString(R.string.profile_audio_only_mp3);
			cp0.enableVideo = false;
			cp0.container = "mp3";
			cp0.audioBitrate = 192;
			cp0.audioSamplingRate = 44100;
			cp0.keepAudioBitrate = false;
			cp0.keepAudioSamplingRate = false;
			profileStore.insertProfile(cp0);
			
			ConversionProfile cp = new ConversionProfile();
			cp.builtIn = true;
			cp.profileName = getResources().getString(R.string.profile_audio_only_m4a);
			cp.enableVideo = false;
			cp.container = "m4a";
			cp.audioBitrate = 192;
			cp.audioSamplingRate = 44100;
			cp.keepAudioBitrate = false;
			cp.keepAudioSamplingRate = false;
			profileStore.insertProfile(cp);
			
			ConversionProfile cp1 = new ConversionProfile();
			cp1.builtIn = true;
			cp1.profileName = getResources().getString(R.string.profile_video_mp4);
			cp1.container = "mp4";
			cp1.videoCodec = "mpeg4";
			cp1.audioBitrate = 192;
			cp1.videoBitrate = 4000;
			cp1.keepVideoBitrate = false;
			cp1.audioSamplingRate = 44100;
			cp1.keepAudioBitrate = false;
			cp1.keepAudioSamplingRate = false;			
			profileStore.insertProfile(cp1);				

			// Rereads the store so the spinner holds the stored rows rather than the local objects
			// just inserted.
			profiles = profileStore.getProfiles();						
		}
		
		ArrayAdapter<ConversionProfile> adapter = new ArrayAdapter<ConversionProfile>(this, 
				android.R.layout.simple_spinner_item, profiles);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		profileSpinner.setAdapter(adapter);		
	}
	
	private static void showDeleteProfileDialog(final ConversionSettingsActivity activity) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);        		
		// The selection is captured when the dialog is built, and a confirmed delete removes that
		// exact profile.
		final ConversionProfile selectedItem = ((ConversionProfile)activity.profileSpinner.getSelectedItem());
		
		if(selectedItem.builtIn) {
    		
    		builder.setTitle(activity.getResources().getString(R.string.error));
    		builder.setMessage(activity.getResources().getString(R.string.builtin_profile_delete_error));
    		builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
    		
    	} else {
    		
    		builder.setTitle(activity.getResources().getString(R.string.question));
    		builder.setMessage(activity.getResources().getString(R.string.alert_delete_profile));    		
    		builder.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					activity.profileStore.deleteProfile(selectedItem);
					// Rebuilds the spinner so the deleted profile disappears, and selection moves
					// to the first remaining entry.
					activity.loadProfiles();
				}
			});
    		
    		builder.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});  		
    	}    		    		
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Compares names without regard to case and selects the first match. If nothing matches, the
	 * current selection stays.
	 */
	private void selectProfileByName(String name) {
		
		for(int i=0; i<profileSpinner.getCount(); ++i) {
			
			if(((ConversionProfile)profileSpinner.getItemAtPosition(i)).profileName.equalsIgnoreCase(name)) {
				profileSpinner.setSelection(i);
				break;
			}			
		}
	}
	
	/**
	 * Asks for a name and stores the current form as a new profile. Names are not checked for
	 * duplicates, so a repeated name is reselected as its first case-insensitive match.
	 */
	private static void showAddProfileDialog(final ConversionSettingsActivity activity) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(activity.getResources().getString(R.string.add_profile_title));
		alert.setMessage(activity.getResources().getString(R.string.add_profile_message));

		// Set an EditText view to get user input 
		final EditText text = new EditText(activity);
		text.setText("Profile ");
		alert.setView(text);

		alert.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int whichButton) {
				
				ConversionProfile cp = new ConversionProfile();			
				
				// The form is read when OK is pressed, so edits made while the dialog was open are
				// not possible but any earlier edits are included.
				activity.fillProfileFromForm(cp);			
				cp.profileName = text.getText().toString();

				activity.profileStore.insertProfile(cp);
				
				// The reload must come before selection, since the new profile is only in the
				// spinner after loadProfiles sets the new adapter.
				activity.loadProfiles();
				activity.selectProfileByName(cp.profileName);
		  	}
		});

		alert.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		      
			public void onClick(DialogInterface dialog, int which) {
		    
		    		// Canceled.
		    }
		});

		alert.show();
	}
	
	/**
	 * Returns the first position whose entry's second field equals value, or 0 when none does. A
	 * null value matches nothing and also gives 0.
	 */
	private static int findSpinnerIndex(String value, Spinner spinner) {
		for(int index=0; index<spinner.getCount(); ++index) {
			if(((Pair)spinner.getItemAtPosition(index)).second.equals(value)) {
				return index;
			}
		}			
		return 0;
	}
	
	/**
	 * Compares by Integer.equals. For example, 2 gives index 2 and 0 gives the keep entry; a value
	 * with no entry, such as 6, falls back to 0.
	 */
	private static int findIntegerIndex(Integer value, Spinner spinner) {
		for(int index=0; index<spinner.getCount(); ++index) {
			if(((Pair)spinner.getItemAtPosition(index)).second.equals(value)) {
				return index;
			}
		}			
		return 0;
	}
	
	/**
	 * Builds one job per file in MainActivity's file adapter from the current form, then leaves
	 * this screen for the queue screen.
	 */
	private static void addToQueue(ConversionSettingsActivity activity) {
	
		ConversionProfile profile = new ConversionProfile();
		activity.fillProfileFromForm(profile);
		
		String baseCmd = null;
		
		// The argument list is built unless the profile has a customized command and counter is 1.
		// Each argument gets a leading space, so arguments a and b join to " a b".
		if(!profile.customizedCommand || AppSettings.counter != 1) {
			Vector<String> arguments = FfmpegCommandBuilder.buildArguments(profile, null, null);
			StringBuffer sb = new StringBuffer();
			
			for(int i=0; i< arguments.size(); ++i) {
				sb.append(" ");
				sb.append(arguments.elementAt(i));
			}
			
			baseCmd = sb.toString();
		} else {
			baseCmd = profile.ffmpegCommand;
		}
		
		if(!profile.customizedCommand) {
			// Creates the output folder up front for generated commands. Profiles with a
			// customized command skip this step.
			new File(profile.targetPath).mkdirs();
		}
		
		for(int i=0; i<MainActivity.fileAdapter.getCount(); ++i) {
			
			ConversionJob job = new ConversionJob(profile);
			
			MediaFile file = MainActivity.fileAdapter.getItem(i);
			
			job.inputPath = file.filePath;
			// Appends base name and container to the job's target path. For example, "/out/" plus
			// "song" and "mp3" gives "/out/song.mp3".
			job.targetPath += file.getBaseName() + "." + profile.container; 					
			// Fills the placeholders for this file: @file_in becomes the input path, and @file_out
			// becomes the folder plus base name without extension, such as "/out/song".
			job.ffmpegCommand = baseCmd.replace("@file_in", file.filePath).replace("@file_out", 
					profile.targetPath + file.getBaseName());				
			
			activity.profileStore.insertJob(job);
		}
		
		// Closes this screen before opening the queue screen, so going back from the queue does
		// not return here.
		activity.finish();
		activity.startActivity(new Intent(activity, ConversionQueueActivity.class));		
	}
	
	// Purchases are accepted without any further verification
	static boolean verifyPurchase() {
		return true;
	}
	
	/**
	 * Does nothing unless isPremium is true. When it is, the ad is removed from layout and its
	 * activity paused.
	 */
	final void hideAdIfPremium() {
		if (isPremium == true)
		{									
			adView.setVisibility(LinearLayout.GONE);
			adView.pause();						
		}						 	        
	}
}
