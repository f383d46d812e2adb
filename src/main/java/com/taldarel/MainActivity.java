/*
 * Runs the app's home screen for the signed-in user and the client they are looking at. When no
 * client is stored it hands off to the sign-in screen; otherwise it builds the program, coaching,
 * client and attachment spinners from shared preferences and saved files. If a network is up, it
 * then posts one request to the server, and AsyncTaskRunner passes the JSON reply to a chain of
 * handlers that refresh those lists and store their data for offline use. Each spinner listener
 * skips the first selection event after it is set, so only a real user choice opens a screen.
 * Firebase listeners on each messenger channel count unseen messages for the badge, and two
 * chained tasks fetch fresh attachment data and then download PDFs and videos.
 */
package com.taldarel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.taldarel.support.FileHelper;
import com.taldarel.support.Helper;
import com.taldarel.support.ScheduleNotificationAlarmSetter;
import com.taldarel.support.TextAttachment;
import com.taldarel.support.TimeHelper;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every list, id and flag below is per-activity state, filled first from preferences and files in
 * onCreate and later overwritten by the server reply; the helper classes all share the single
 * Context held in mContext.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity{
	
	/**
	 * Holds the user, client, trainer and program ids that this screen reads, and that it changes
	 * just before it restarts itself or opens another screen.
	 */
	PTDUser user;
	Context mContext;
	/**
	 * Shown while the server check runs and hidden again in AsyncTaskRunner.onPostExecute.
	 */
	ViewGroup progressRotator;
	/**
	 * Turns the numeric date string of each messenger message into a Date for the last-message
	 * time.
	 */
	TimeHelper timeHelper = new TimeHelper();
	
	// coaching spinner
	NDSpinner coachingSpinner;
	NDSpinner attachmentsSpinner;
	ViewGroup coachingButton;
	/**
	 * Zero means the client has no such sheet; each of these four ids adds its entry to the
	 * coaching spinner only when it is positive, and each is loaded from preferences keyed by
	 * client id.
	 */
	int foodDiaryId = 0;
	int adheranceChartId = 0;
	int resultsTrackingSheetId = 0;
	int progressPhotoSheetId = 0;
	/**
	 * Controls whether the schedule button is shown; read from preferences at start and replaced
	 * from the server reply.
	 */
	boolean hasSchedule;
	/**
	 * Each flag belongs to one spinner listener: while it is false the next onItemSelected call
	 * only sets it to true, which swallows the selection a Spinner reports on its own when an
	 * adapter is attached. Code that resets a flag to false before setting an adapter keeps that
	 * automatic event from opening a screen.
	 */
	boolean spinnerListenerSet = false;
	boolean coachingSpinnerListenerSet = false;
	boolean clientSpinnerListenerSet = false;
	boolean attachmentsSpinnerSet = false;
	
	CustomColors colors;
	FileHelper fileHelper;
	/**
	 * Loads the stored messenger channel list that loadAndObserveMessengerChannels observes.
	 */
	ImHelper imHelper;
	
	// messenger stuff
	ArrayList<ImChannel> imChannels = new ArrayList<>();
	/**
	 * Sum of unseen messages across all observed channels, as last shown on the messenger badge.
	 */
	Integer newMessagesNum = 0;
	TextView messengerButtonBadge;
	
	/**
	 * Root of the Firebase database; each channel's messages are read from channels/<id>/messages
	 * below it.
	 */
	private DatabaseReference mDatabase;
	private BroadcastReceiver receiver;
	
	// coaching buttons
	ViewGroup scheduleButton;
	ViewGroup messengerButton;
	// program spinner ArrayLists
	ArrayList<Program> Programs = new ArrayList<>();
	
	// client spinner ArrayLists
	ArrayList<Client> clients  = new ArrayList<>();
	/**
	 * The signed-in trainer's own trainers, cleared and refilled from each server reply; its size
	 * decides how choosing "my training" is handled.
	 */
	ArrayList<Trainer> trainers  = new ArrayList<>();
	
	// program spinner
	NDSpinner programSpinner;
	ViewGroup programButton;
	// client spinner
	NDSpinner clientSpinner;
	
	// exceptions
	List<Exception> exceptions = new ArrayList<>();
	/**
	 * Collects failures from the attachment file download task and is logged when that task
	 * finishes.
	 */
	List<Exception> downloadExceptions = new ArrayList<>();
	
	// attachments
	ArrayList<attachment> Pdfs = new ArrayList<>();
	ArrayList<attachment> Videos = new ArrayList<>();
	ArrayList<attachment> Spreadsheets = new ArrayList<>();
	ArrayList<TextAttachment> Texts = new ArrayList<>();
	/**
	 * Flattened view of all attachment lists in spinner order, so a spinner position is also an
	 * index into this list.
	 */
	ArrayList<attachmentSpinnerItem> attachmentSpinnerItems = new ArrayList<>();
	
	/**
	 * Order matters: Firebase first, then the sign-in check, then layout and view lookups, then
	 * everything that reads saved data, and the network request last so its handlers find the
	 * views and lists already in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during start-up is caught and logged, leaving the screen as far as it got.
		try {
			super.onCreate(savedInstanceState);
			
			mContext = this;
			user = new PTDUser(mContext);
			fileHelper = new FileHelper(mContext);
			colors = new CustomColors(mContext);
			imHelper = new ImHelper(mContext);
			
			// initiate firebase
			try{
				// getInstance throws when no app has been set up under the name "loaded", and the
				// catch then uses the default Firebase app.
				FirebaseApp app = FirebaseApp.getInstance("loaded");
				mDatabase =  FirebaseDatabase.getInstance(app).getReference();
			}
			catch (Exception e){
				mDatabase =  FirebaseDatabase.getInstance().getReference();
			}
			
			// Returns "first" until a "firstLaunch" value has been saved in preferences.
			String firstLaunch = firstLaunch();
			
			// With no saved launch marker or no client id the sign-in screen takes over, and
			// finish() ends this screen before any view is looked up.
			if (firstLaunch.equals("first") || user.getClientId() == 0) {
				
				Intent authIntent = new Intent(this, Authenticate.class);
				startActivity(authIntent);
				finish();
				
			} else {
				
				setContentView(R.layout.activity_main);
				
				coachingSpinner = (NDSpinner) findViewById(R.id.coaching_spinner);
				coachingButton = (ViewGroup) findViewById(R.id.coaching_spinner_button);
				
				programSpinner = (NDSpinner) findViewById(R.id.prog_spinner);
				programButton = (ViewGroup) findViewById(R.id.program_spinner_button);
				clientSpinner = (NDSpinner) findViewById(R.id.client_spinner);
				attachmentsSpinner = (NDSpinner) findViewById(R.id.attachments_spinner);
				
				progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
				scheduleButton = (ViewGroup) findViewById(R.id.schedule_button_holder);
				messengerButton = (ViewGroup) findViewById(R.id.messenger_button_holder);
				messengerButtonBadge = (TextView) findViewById(R.id.messenger_button_badge);
				
				// The title shows the client name saved under "username<clientId>" right away,
				// before the server reply can replace it.
				setUserName(user.getClientId());
				
				user.setEventId(0);
				
				setColors();
				
				// set alarms
				ScheduleNotificationAlarmSetter alarmSetter = new ScheduleNotificationAlarmSetter(mContext);
				// Alarms are set from schedule data already stored; dealWithScheduleEntries sets
				// them again after writing new schedule data.
				alarmSetter.setAllAlarms();
				
				// load downloaded coaching options
				ensureDiaryIdsAreInts();
				checkSharedPrefsForFoodAdheranceIds();
				// Built here from the stored ids; setupDownloadedAttachments rebuilds it once the
				// saved attachment lists are parsed, adding the Attachments entry if any exist.
				populateCoachingSpinner();
				checkSchedule();
				
				// downloaded attachments
				setupDownloadedAttachments();
				
				// bring in downloaded programs
				String arrayName = "recordProgramsFor" + Integer.toString(user.getClientId());
				String[] idsOfRecProgs = loadArray(arrayName,this);
				
				if( idsOfRecProgs.length > 0 ) {
					addDownloadedProgsToSpinner(idsOfRecProgs);
				}
				// populate spinner and turn it on
				spinnerListenAndLoad();
				coachingSpinnerListenAndLoad();
				populateClientSpinner();
				populateAttachmentsSpinner();
				// Rebuilds the action bar menu now that the attachment lists are loaded, since the
				// download item depends on them.
				invalidateOptionsMenu();
				
				// messenger stuff
				loadAndObserveMessengerChannels();
				
				// check program status
				if (haveNetworkConnection()){
					Log.d("PTD", "Checking for client info");
					AsyncTaskRunner runner = new AsyncTaskRunner();
					runner.execute();
				}
				else {
					String TMess = "Only programs you have downloaded to your device are available offline";
					Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
				}
				
			}
		}catch(Exception e){
			// Logs the exception with the line number from the top of its stack trace.
			Log.e("Exception", "e1: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
		}
		
	}

	// The channel observers go with this screen; the next one observes afresh.
	@Override
	protected void onDestroy() {
		removeAllObservers();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		
		getMenuInflater().inflate(R.menu.activity_main_action, menu);
		
		// Only trainers and admins can switch the client being viewed.
		if(user.getType().equals("trainer")||user.getType().equals("admin")) {
			menu.add(0, R.id.menu_select_client , 1, R.string.select_client)
				.setIcon(R.drawable.ic_action_group)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			MenuItem item= menu.findItem(R.id.menu_select_client);
			colors.menuItemColor(item);
		}
		
		// Shown only when PDFs, videos or texts exist; spreadsheets alone do not add it, as the
		// download task saves only PDF and video files.
		if(!Pdfs.isEmpty() || !Videos.isEmpty() || !Texts.isEmpty()) {
			menu.add(0, R.id.download_attachments, 3, R.string.download_attachments)
				.setIcon(R.drawable.ic_action_attachment)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			MenuItem item2= menu.findItem(R.id.download_attachments);
			colors.menuItemColor(item2);
		}
		
		
		menu.add(0, R.id.menu_settings, 4, R.string.settings)
			.setIcon(R.drawable.ic_action_attachment)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		MenuItem itemSettings= menu.findItem(R.id.menu_settings);
		colors.menuItemColor(itemSettings);
		
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// resetAndReauth supplies the intent for the sign-in screen, and finish() removes this
			// screen from the back stack.
			case R.id.action_logout:
				startActivity(user.resetAndReauth());
				finish();
				return true;
			// Reruns the same server check that onCreate starts, when a network is available.
			case R.id.check_progd:
				
				if (haveNetworkConnection()){
					AsyncTaskRunner runnerMenu = new AsyncTaskRunner();
					runnerMenu.execute();
				}
				else {
					String TMess = "Only programs you have downloaded to your device are available offline";
					Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download_attachments:
				// The download only starts after the user confirms, and the network is checked at
				// the moment Ok is pressed, not when the dialog opens.
				new AlertDialog.Builder(this)
						.setTitle("Confirm download")
						.setMessage("Click ok to save your attachments to your device. You can then use them even when you are not connected to the internet.")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								if (haveNetworkConnection()){
									downloadAttachments();
								}
								else {
									String TMess = "You need an internet connection to download attachments";
									Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
								}
								
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// do nothing
							}
						})
						.show();
				return true;
			// Opens the client spinner's drop-down as if it had been tapped.
			case R.id.menu_select_client:
				workClientSpinner();
				return true;
			case R.id.menu_settings:
				goSettings();
				return true;
			case R.id.menu_messages:
				goMessages();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void goMessages(){
		Intent byIntent = new Intent(this, ShowMessages.class);
		startActivity(byIntent);
	}
	
	public void goSettings(){
		Intent byIntent = new Intent(this, Settings.class);
		startActivity(byIntent);
	}
	
	public void setColors(){
		
		ActionBar actBar = getSupportActionBar();
		colors.updateActionBar(actBar);
		colors.setOverflowButtonColor(this);
		
		// update buttons
		ImageView progIv = (ImageView) findViewById(R.id.program_button_icon_iv);
		ImageView coachIv = (ImageView) findViewById(R.id.coaching_button_icon_iv);
		ImageView schedIv = (ImageView) findViewById(R.id.schedule_button_icon_iv);
		ImageView messIv = (ImageView) findViewById(R.id.messenger_button_icon_iv);
		colors.updateButtonImage(progIv);
		colors.updateButtonImage(coachIv);
		colors.updateButtonImage(schedIv);
		colors.updateButtonImage(messIv);
		
		// update background
		ViewGroup backgroundView = (ViewGroup) findViewById(R.id.main_main);
		colors.updateBackgroundImage(backgroundView);
		
		// update rotator
		colors.updateProgressRotator(progressRotator);
		
	}

	/**
	 * Titles are saved under "p<programId>title"; e.g. id "42" reads "p42title", and a missing
	 * title gives "Name not found".
	 */
	public String getProgTitle(String pid){
		SharedPreferences prefs = this.getSharedPreferences(
				"com.taldarel", Context.MODE_PRIVATE);
		
		return prefs.getString("p" + pid + "title", "Name not found");
	}
	
	/**
	 * Loads clients saved under "downloadedClients" by saveClientNameId, then attaches the
	 * listener whether or not any were found.
	 */
	public void populateClientSpinner(){
		
		String arrayName = "downloadedClients";
		String[] clientIds = loadArray(arrayName, this);
		if(clientIds.length > 0) {
			addDownloadedClientsToSpinner(clientIds);
		}
		
		// set listener
		clientSpinnerListenAndLoad();
		
	}
	
	/**
	 * Names come from "username<id>" in preferences; a non-numeric id makes parseInt throw, which
	 * is caught, leaving the clients found so far and no adapter set.
	 */
	public void addDownloadedClientsToSpinner(String[] clientIds){
		
		try {
			spinnerListenerSet = false;
			
			List<String> clientList = new ArrayList<>();
			
			for (String id : clientIds){
				String clientName = getClientName(id);
				clientList.add(clientName);
				
				Client client = new Client();
				client.setName(clientName);
				client.setId(Integer.parseInt(id));
				clients.add(client);
			}
			
			// The adapter is replaced only when at least one client was read, so an empty saved
			// list keeps whatever the spinner already shows.
			if(clientList.size() > 0) {
				NDSpinner spinner = (NDSpinner) findViewById(R.id.client_spinner);
				
				ArrayAdapter<String> dataAdapter;
				dataAdapter = new ArrayAdapter<>(this,
						android.R.layout.simple_spinner_item, clientList);
				dataAdapter.setDropDownViewResource(android.R.layout.
						simple_spinner_dropdown_item);
				spinner.setAdapter(dataAdapter);
				
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	public void workClientSpinner(){
		clientSpinner.performClick();
	}
	
	/**
	 * The first selection after this call only arms the listener; later ones switch the viewed
	 * client or trainer and restart the home screen.
	 */
	public void clientSpinnerListenAndLoad(){
		clientSpinnerListenerSet = false;
		
		clientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				
				int selectedClientId;
				
				if (clientSpinnerListenerSet) {
					
					// Defaults to the current client, so a spinner text with no matching Client
					// leaves the client id unchanged.
					selectedClientId = user.getClientId();
					
					int spinnerCount = clientSpinner.getAdapter().getCount();
					
					if (spinnerCount > 0) {
						
						// need to get the id of the client
						
						String spinnerText = clientSpinner.getSelectedItem().toString();
						
						// Every matching name overwrites the id, so with duplicate names the last
						// one in the list wins.
						for (Client thisClient : clients){
							
							String clientName = thisClient.getName();
							
							if (clientName.equals(spinnerText)){
								selectedClientId = thisClient.getId();
							}
						}
						
						// Any choice other than the trainer's own "my training" entry (whose id is
						// the user id) makes the chosen person the client and the user their
						// trainer; e.g. trainer 7 picking client 12 sets client 12 and trainer 7,
						// then restarts through this screen's own intent.
						if (user.getType().equals("client") || selectedClientId != user.getUserId()) {
							user.setClientId( selectedClientId );
							user.setTrainerId( user.getUserId());
							Intent byIntent = getIntent();
							startActivity(byIntent);
						}
						else if(trainers.size() > 1) {
							// need to set trainer
							trainerChooseTrainer();
						}
						else if (trainers.isEmpty()) {
							// Offline, this trainer's own trainers are not known yet.
							String TMess = "There was a problem with your internet connection";
							Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
						}
						else {
							// Example: user 7 with a single trainer of id 3 becomes client 7 under
							// trainer 3, and a fresh home screen is started.
							user.setTrainerId(trainers.get(0).getId());
							user.setClientId(user.getUserId());
							Intent authIntent = new Intent(getBaseContext(), MainActivity.class);
							startActivity(authIntent);
						}
					} else {
						
						String TMess = "You don't have any clients";
						Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
					}
				} else {
					clientSpinnerListenerSet = true;
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
			
		});
		
	}
	
	/**
	 * Flattens the four lists in the fixed order PDF, video, spreadsheet, text, recording each
	 * item's index within its own list; e.g. two PDFs and one video give items pdf 0, pdf 1, video
	 * 0, so spinner position 2 means Videos.get(0).
	 */
	public void populateAttachmentsSpinner(){
		
		// build the attachment spinner object
		
		attachmentSpinnerItems.clear();
		
		int pos = 0;
		for (attachment thisPdf : Pdfs){
		
			attachmentSpinnerItem thisItem = new attachmentSpinnerItem();
			thisItem.setType("pdf");
			thisItem.setTitle(thisPdf.getTitle());
			thisItem.setPosInTypeArray(pos);
			attachmentSpinnerItems.add(thisItem);
			pos += 1;
		}
		
		pos = 0;
		for (attachment thisVid : Videos) {
			attachmentSpinnerItem thisItem = new attachmentSpinnerItem();
			thisItem.setType("video");
			thisItem.setTitle(thisVid.getTitle());
			thisItem.setPosInTypeArray(pos);
			attachmentSpinnerItems.add(thisItem);
			pos += 1;
		}
		
		pos = 0;
		for (attachment thisSpreadsheet : Spreadsheets){
			attachmentSpinnerItem thisItem = new attachmentSpinnerItem();
			thisItem.setType("spreadsheet");
			thisItem.setTitle(thisSpreadsheet.getTitle());
			thisItem.setPosInTypeArray(pos);
			attachmentSpinnerItems.add(thisItem);
			pos += 1;
		}
		
		pos = 0;
		for (TextAttachment thisText : Texts){
			attachmentSpinnerItem thisItem = new attachmentSpinnerItem();
			thisItem.setType("text");
			thisItem.setTitle(thisText.getTitle());
			thisItem.setPosInTypeArray(pos);
			attachmentSpinnerItems.add(thisItem);
			pos += 1;
		}
		
		// set listener
		attachmentsSpinnerSet = false;
		
		// add items to spinner
		ArrayList<String> attachmentTitles = new ArrayList<>();
		// Titles are taken in the same order as attachmentSpinnerItems, which AttachmentsAdapter
		// reads by position, so the two lists must stay in step.
		for (attachmentSpinnerItem item : attachmentSpinnerItems){
			attachmentTitles.add(item.getTitle());
		}
		
		
		// With no attachments the previous adapter, which reads the emptied items, is dropped.
		if(attachmentTitles.size() > 0) {
			
			
			AttachmentsAdapter dataAdapter;
			dataAdapter = new AttachmentsAdapter(mContext,
					R.layout.attachments_spinner_item_layout, attachmentTitles );
			
			attachmentsSpinner.setAdapter(dataAdapter);
		} else {
			attachmentsSpinner.setAdapter(null);
		}
		
		attachmentsSpinnerListenAndLoad();
		
	}
	
	public void workAttachmentsSpinner(){
		attachmentsSpinner.performClick();
	}
	
	/**
	 * Routes each chosen attachment by type: PDFs to the PDF viewer, texts to the text screen,
	 * videos and spreadsheets to whatever app handles a view intent.
	 */
	public void attachmentsSpinnerListenAndLoad(){
		attachmentsSpinnerSet = false;
		
		attachmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				
				if (attachmentsSpinnerSet) {
					
					int spinnerCount = attachmentsSpinner.getAdapter().getCount();
					
					if (spinnerCount > 0) {
						
						// The spinner position is an index into attachmentSpinnerItems because the
						// adapter was built from them in the same order.
						attachmentSpinnerItem selectedAttachment = attachmentSpinnerItems.get(position);
						
						if (selectedAttachment.getType().equals("pdf")){
							
							int pdfPosition = selectedAttachment.getPosInTypeArray();
							
							// check if we already have it downloaded
							
							String PDFFileName = Pdfs.get(pdfPosition).getFileName();
							
							// PDFs are saved in the same PTDVideos folder as videos, so that
							// folder's listing is searched for an exact file-name match.
							ArrayList<String> PDFFiles = getVideoFileList();
							
							String PDFOnSD = "no";
							
							for (String pd : PDFFiles) {
								if (pd.equals(PDFFileName)) {
									PDFOnSD = "yes";
								}
							}
							
							String fileOrUrl = "url";
							String title = Pdfs.get(pdfPosition).getTitle();
							String url;
							
							// A saved copy is passed as a file URI with fileOrUrl "file";
							// otherwise the remote URL goes with "url", which tells PDFViewer how
							// to load the path.
							if (PDFOnSD.equals("yes")) {
								File sdCard = mContext.getExternalFilesDir(null);
								Uri pdfUri = Uri.fromFile(new File(sdCard, File.separator + "PTDVideos/" + PDFFileName));
								url = pdfUri.toString();
								fileOrUrl = "file";
							}
							else {
								url = Pdfs.get(pdfPosition).getUrl();
							}
							
							
							Intent InstrIntent = new Intent(getBaseContext(),
									PDFViewer.class);
							InstrIntent.putExtra("title", title);
							InstrIntent.putExtra("path", url);
							InstrIntent.putExtra("fileOrUrl", fileOrUrl);
							InstrIntent.putExtra("backTo", "home");
							startActivity(InstrIntent);
							
						}
						
						else if (selectedAttachment.getType().equals("text")){
							
							int textPosition = selectedAttachment.getPosInTypeArray();
							// Text content travels inside the intent, so no file or network is
							// needed to show it.
							String textContent = Texts.get(textPosition).getContent();
							String textTitle = Texts.get(textPosition).getTitle();
							
							Intent InstrIntent = new Intent(getBaseContext(),
									InstNut.class);
							InstrIntent.putExtra("title", textTitle);
							InstrIntent.putExtra("data", textContent);
							InstrIntent.putExtra("backTo", "home");
							startActivity(InstrIntent);
							
						}
						
						else if (selectedAttachment.getType().equals("video")) {
							
							int videoPosition = selectedAttachment.getPosInTypeArray();
							
							// check if we already have it downloaded
							
							String vFileName = Videos.get(videoPosition).getFileName();
							
							ArrayList<String> videoFiles = getVideoFileList();
							
							String vidOnSD = "no";
							
							for (String vd : videoFiles) {
								if (vd.equals(vFileName)) {
									vidOnSD = "yes";
								}
							}
							
							// A saved video is opened from its local file URI and an unsaved one
							// streams from its URL, both declared as video/mp4 so a video player
							// handles them.
							if (vidOnSD.equals("yes")) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								File sdCard = mContext.getExternalFilesDir(null);
								Uri VideoUri = Uri.fromFile(new File(sdCard, File.separator
										+ "PTDVideos/" + vFileName));
								intent.setDataAndType(VideoUri, "video/mp4");
								startActivity(intent);
								
							} else {
								
								String url = Videos.get(videoPosition).getUrl();
								
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(url), "video/mp4");
								startActivity(intent);
							}
							
						}
						
						else if (selectedAttachment.getType().equals("spreadsheet")){
							
							// Spreadsheets are not downloaded, so the URL is always opened
							// directly.
							int spreadsheetPosition = selectedAttachment.getPosInTypeArray();
							
							String url = Spreadsheets.get(spreadsheetPosition).getUrl();
							
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						}
						
					} else {
						
						String TMess = "You don't have any clients";
						Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
					}
				} else {
					attachmentsSpinnerSet = true;
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
			
		});
		
	}
	
	/**
	 * The dialog lists trainers in the order of the trainers list, so the tapped index picks the
	 * Trainer directly; choosing one makes the user their own client under that trainer and
	 * restarts the home screen.
	 */
	private void trainerChooseTrainer(){
		try {
			
			ArrayList<String> trainersList = new ArrayList<>();
			
			for (Trainer thisTrainer : trainers) {
				trainersList.add(thisTrainer.getName());
			}
			
			
			CharSequence[] trainerNames = trainersList.toArray(new CharSequence[trainersList.size()]);
			
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle("Select Trainer");
			builder.setItems(trainerNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					user.setTrainerId(trainers.get(which).getId());
					user.setClientId(user.getUserId());
					
					Intent authIntent = new Intent(getBaseContext(), MainActivity.class);
					startActivity(authIntent);
					finish();
				}
			});
			builder.show();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Names are saved under "username<clientId>"; a missing name gives an empty string.
	 */
	public String getClientName(String clid){
		SharedPreferences prefs = this.getSharedPreferences(
				"com.taldarel", Context.MODE_PRIVATE);
		return prefs.getString("username" + clid, "");
	}
	
	/**
	 * Reads the "trainers_clients" and "trainers_trainers" arrays from the server reply. optString
	 * gives "" for a missing key, and new JSONArray("") throws a JSONException, which is caught
	 * before the spinner is touched.
	 */
	public void addItemsOnClientSpinner(String resultString){
		
		clientSpinnerListenerSet = false;
		
		try {
			
			JSONObject mainCheck = new JSONObject(resultString);
			String clientsData = mainCheck.optString("trainers_clients");
			JSONArray clientArray = new JSONArray(clientsData);
			
			String trainersTrainersData = mainCheck.optString("trainers_trainers");
			JSONArray trainersTrainersArray = new JSONArray(trainersTrainersData);
			
			List<String> clientList = new ArrayList<>();
			
			// add the trainer as a client if they have trainers of their own
			if(trainersTrainersArray.length() > 0){
				Client trainerAsClient = new Client();
				trainerAsClient.setName( getResources().getString(R.string.my_training));
				trainerAsClient.setId(user.getUserId());
				clients.add(trainerAsClient);
				clientList.add( getResources().getString(R.string.my_training) );
			}
			
			for (int i = 0; i < clientArray.length(); i++) {
				JSONObject jsonObject;
				jsonObject = clientArray.getJSONObject(i);
				// Pulling items from the array
				
				Client client = new Client();
				client.setName(jsonObject.optString("name"));
				client.setId(Integer.parseInt(jsonObject.optString("id")));
				clients.add(client);
				
				clientList.add(jsonObject.optString("name"));
				
			}
			
			// Trainers are replaced on every reply, while clients are appended to the list.
			trainers.clear();
			for (int it = 0; it < trainersTrainersArray.length(); it++) {
				JSONObject jsonTrainerObject;
				jsonTrainerObject = trainersTrainersArray.getJSONObject(it);
				// Pulling items from the array
				
				Trainer trainer = new Trainer();
				trainer.setName(jsonTrainerObject.optString("name"));
				trainer.setId(Integer.parseInt(jsonTrainerObject.optString("id")));
				trainers.add(trainer);
				
			}
			
			// The adapter is replaced even when the list is empty, and clientSpinnerListenerSet
			// was reset above so the selection this causes is skipped.
			ArrayAdapter<String> dataAdapter;
			dataAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item, clientList);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); clientSpinner.setAdapter(dataAdapter);
			
		} catch (Exception e) {
			
			Log.e("Exception", e.toString());
		}
		
	}
	
	/**
	 * readFromFile returns "nofile" when nothing was saved for this client; any other result,
	 * including "prob", is handed to updateAttachments, which catches its own parse errors.
	 */
	public void setupDownloadedAttachments(){
		String data = getDownloadData();
		if(!data.equals("nofile")){
			updateAttachments(data);
		}
	}
	
	/**
	 * Returns the stored "firstLaunch" value, or "first" when none is stored; the caller treats
	 * "first" as needing sign-in.
	 */
	private String firstLaunch(){
		// check if user has launched app before
		String returnString = null;
		
		try {
			SharedPreferences prefs = this.getSharedPreferences(
					"com.taldarel", Context.MODE_PRIVATE);
			returnString = prefs.getString("firstLaunch", "first");
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return returnString;
	}
	
	/**
	 * Each saved id gets its title from getProgTitle; the adapter is set only when at least one id
	 * was given.
	 */
	public void addDownloadedProgsToSpinner(String[] proIds){
		
		try {
			
			List<String> progList = new ArrayList<>();
			
			for (String id : proIds){
				String theTitle = getProgTitle(id);
				progList.add(theTitle);
				
				Program prog = new Program();
				prog.setName(theTitle);
				prog.setId(id);
				Programs.add(prog);
			}
			
			if(progList.size() > 0) {
				
				ArrayAdapter<String> dataAdapter;
				dataAdapter = new ArrayAdapter<>(this,
						android.R.layout.simple_spinner_item, progList);
				dataAdapter
						.setDropDownViewResource
								(android.R.layout.simple_spinner_dropdown_item);
				
				programSpinner.setAdapter(dataAdapter);
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Entries are added in a fixed order, and chooseCoaching dispatches on these exact labels, so
	 * a label change must be made in both places.
	 */
	public void populateCoachingSpinner(){
		
		try {
			coachingSpinnerListenerSet = false;
			
			List<String> coachingItems = new ArrayList<>();
			
			if (foodDiaryId > 0) {
				coachingItems.add("Food Diary");
			}
			
			if (adheranceChartId > 0) {
				coachingItems.add("Adherence Chart");
			}
			
			// Spreadsheets count here, so the Attachments entry appears even when only
			// spreadsheets exist.
			if (!Pdfs.isEmpty() || !Videos.isEmpty() || !Texts.isEmpty() || !Spreadsheets.isEmpty()) {
				coachingItems.add("Attachments");
			}
			
			if (progressPhotoSheetId > 0) {
				coachingItems.add("Progress Photos");
			}
			
			if (resultsTrackingSheetId > 0) {
				coachingItems.add("Results Tracking");
			}
			
			
			// With no entries the whole coaching button is hidden instead of showing an empty
			// spinner.
			if (coachingItems.size() > 0) {
				ArrayAdapter<String> dataAdapter;
				dataAdapter = new ArrayAdapter<>(this,
						android.R.layout.simple_spinner_item, coachingItems);
				dataAdapter
						.setDropDownViewResource
								(android.R.layout.simple_spinner_dropdown_item);
				coachingSpinner.setAdapter(dataAdapter);
				
				coachingButton.setVisibility(View.VISIBLE);
			}
			else{
				coachingButton.setVisibility(View.GONE);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Reads the "programs" array from the server reply, using each entry's "title" as the label
	 * and "program_id" as the id.
	 */
	public void addItemsOnSpinner(String programString){
		
		spinnerListenerSet=false;
		
		try {
			JSONObject responseObject = new JSONObject(programString);
			
			String programsString = responseObject.optString("programs");
			
			JSONArray programsArray = new JSONArray(programsString);
			
			List<String> progList = new ArrayList<>();
			
			for (int i = 0; i < programsArray.length(); i++) {
				JSONObject jsonObject = programsArray.getJSONObject(i);
				// Pulling items from the array
				
				Program prog = new Program();
				prog.setName(jsonObject.optString("title"));
				prog.setId(jsonObject.optString("program_id"));
				Programs.add(prog);
				
				progList.add(jsonObject.optString("title"));
				
			}
			
			ArrayAdapter<String> dataAdapter;
			dataAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item, progList);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Replaces the program spinner's adapter; spinnerListenerSet was reset above so the
			// selection it triggers does not open a program.
			programSpinner.setAdapter(dataAdapter);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Called from the layout with the tapped view; opens the program list only when at least one
	 * program is known.
	 */
	public void workSpinner(View view){
		
		if(Programs.size() > 0){
			programSpinner.performClick();
		}
		else {
			String TMess = "You don't have any programs yet";
			Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * After the first, skipped selection event, every selection opens the chosen program.
	 */
	public void spinnerListenAndLoad(){
		
		spinnerListenerSet=false;
		
		programSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				
				if(spinnerListenerSet){
					chooseProgram();
				}
				else {
					spinnerListenerSet = true;
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
			
		});
	}
	
	public void workCoachingSpinner(View view){
		coachingSpinner.performClick();
	}
	
	/**
	 * Same skip-first pattern as the program spinner; later selections go to chooseCoaching.
	 */
	public void coachingSpinnerListenAndLoad(){
		Log.i("PTD", " 9 set spin");
		
		coachingSpinnerListenerSet=false;
		
		coachingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				
				if(coachingSpinnerListenerSet){
					chooseCoaching();
				}
				else {
					coachingSpinnerListenerSet = true;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
			
		});
	}
	
	/**
	 * Finds the id by matching the selected title against Programs, stores id, title and program
	 * number 1 on the user, then opens the program screen.
	 */
	public void chooseProgram(){
		
		String programId=null;
		
		int spinnerCount = programSpinner.getAdapter().getCount();
		
		if (spinnerCount > 0){
		
			String spinnerText = programSpinner.getSelectedItem().toString();
			
			for(Program thisProg : Programs){
				
				String progName = thisProg.getName();
				
				if(progName.equals(spinnerText)){
					programId = thisProg.getId();
				}
			}
			
			// Open program
			
			Intent progIntent = new Intent(this, ShowProgram.class);
			user.setProgramId(Integer.parseInt(programId));
			user.setProgramNumber(1);
			user.setProgramTitle(spinnerText);
			startActivity(progIntent);
		}
		else {
			String TMess = "You don't have any programs";
			Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Dispatches on the selected label; "Attachments" does not open a screen but drops down the
	 * attachment spinner.
	 */
	public void chooseCoaching(){
		
		int spinnerCount = coachingSpinner.getAdapter().getCount();
		
		if (spinnerCount > 0){
			
			String spinnerText =  coachingSpinner.getSelectedItem().toString();
			
			if(spinnerText.equals("Food Diary")){
				openFoodDiary();
			}
			
			if(spinnerText.equals("Adherence Chart")) {
				openAdheranceChart();
			}
			
			if(spinnerText.equals("Attachments")){
				workAttachmentsSpinner();
			}
			
			if(spinnerText.equals("Progress Photos")){
				openProgressPhotos();
			}
			
			if(spinnerText.equals("Results Tracking")){
				openResultsTracking();
			}
			
		}
		else {
			Log.d("PTD", "10 No coaching for spinner item press");
		}
	}
	
	/**
	 * Posts one form request and returns the raw reply text, or "noInternet" when any step throws,
	 * which both tasks check before parsing.
	 */
	public String getPtdPrograms(int userId, int clientUserId){
		
		InputStream is = null;
		String result;
		
		try {
			String rType = "checkClientContent";
			
			// A LinkedHashMap keeps the parameters in insertion order in the request body.
			Map<String,Object> params = new LinkedHashMap<>();
			
			params.put("rtype", rType);
			params.put("token", user.getToken());
			params.put("uid", Integer.toString(user.getUserId()));
			params.put("cuid", Integer.toString(user.getClientId()));
			params.put("truid", Integer.toString(user.getTrainerId()));
			params.put("bundle_id", getApplicationContext().getPackageName());
			params.put("app_of_trainer_id", Integer.toString(BuildConfig.CUSTTRAINERAPPID));
			params.put("dev", "dev");
			
			StringBuilder postData = new StringBuilder();
			
			for (Map.Entry<String,Object> param : params.entrySet()) {
				// An '&' goes only between pairs, and keys and values are URL-encoded as UTF-8;
				// e.g. two entries give "rtype=checkClientContent&token=...".
				if (postData.length() != 0) {
					postData.append('&');
				} postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				postData.append('=');
				postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			
			// Content-Length is taken from the encoded byte array.
			byte[] postDataBytes = postData.toString().getBytes("UTF-8");
			
			URL url = new URL("https://www.coach-server.example/app_server_android.php");
			
			HttpURLConnection ptdConnection = (HttpURLConnection) url.openConnection();
			
			ptdConnection.setRequestMethod("POST");
			ptdConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			ptdConnection.setRequestProperty("Content-Length",
					String.valueOf(postDataBytes.length));
			ptdConnection.setDoOutput(true);
			// Writing the body with doOutput set sends the request; getInputStream then waits for
			// the reply and throws on a failed connection.
			ptdConnection.getOutputStream().write(postDataBytes);
			
			is = ptdConnection.getInputStream();
			
			result = convertStreamToString(is);
			
		} catch(Exception e) {
			
			e.printStackTrace();
			exceptions.add(e);
			result = "noInternet";
		}
		return result;
	}
	
	/**
	 * A non-empty "errors" array in the reply is treated as a failed login: it clears the user,
	 * opens sign-in and finishes this screen. A missing "errors" key makes JSONArray throw, which
	 * is caught and treated as no errors.
	 */
	public void checkForProblems(String responseToCheck){
		
		try {
			JSONObject checkErrorObject = new JSONObject(responseToCheck);
			
			String errorsString = checkErrorObject.optString("errors");
			
			JSONArray errArray = new JSONArray(errorsString);
			
			if (errArray.length() > 0) {
				String TMess = "Unauthorized Login";
				Log.d("PTD", "12 Error contacting server" + responseToCheck);
				Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
				
				Intent authIntent = user.resetAndReauth();
				startActivity(authIntent);
				finish();
			}
			
		} catch (Exception e) {
			
			Log.e("Exception", "12: " + e.toString());
		}
		
	}
	
	/**
	 * Called from the layout's schedule button.
	 */
	public void goSchedule(View view){
		
		Intent byIntent = new Intent(this, ScheduleActivity.class);
		startActivity(byIntent);
		
	}
	
	public void goMessenger(View view){
		
		Intent byIntent = new Intent(this, InstantMessengerMain.class);
		startActivity(byIntent);
		
	}
	
	/**
	 * has_calendar_entries is parsed as an int and turned into a boolean. Only a true value stores
	 * the flag under "HasSchedule_<clientId>" and writes calendar_entries to
	 * PTD_Schedule_<clientId>.txt; a false value hides the button for now but leaves the stored
	 * flag as it was.
	 */
	public void dealWithScheduleEntries(String fromServer){
		
		try {
			
			JSONObject fromServerObject = new JSONObject(fromServer);
			
			hasSchedule = Helper.intToBoolean( Integer.parseInt(fromServerObject.optString("has_calendar_entries")) );
			
			String scheduleData = fromServerObject.optString("calendar_entries");
			
			if(hasSchedule) {
				
				SharedPreferences prefs = this.getSharedPreferences(
						"com.taldarel", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("HasSchedule_" + Integer.toString(user.getClientId()), hasSchedule);
				edit.apply();
				
				String fileName = "PTD_Schedule_" + Integer.toString(user.getClientId()) + ".txt";
				fileHelper.writeToFile(scheduleData, fileName);
				
			}
			
			showHideScheduleButton();
			
			// reset alarms
			ScheduleNotificationAlarmSetter alarmSetter = new ScheduleNotificationAlarmSetter(mContext);
			alarmSetter.setAllAlarms();
			
		} catch(Exception e){
			
			Log.e("Exception", "e3: " + e.toString());
		}
	}
	
	public void showHideScheduleButton() {
		if (hasSchedule){
			scheduleButton.setVisibility(View.VISIBLE);
		}
		else {
			scheduleButton.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Stores the "overrides" value per client in PTD_OverrideData_<clientId>.txt; a missing key
	 * writes an empty string.
	 */
	public void dealWithOverrides(String fromServer){
		
		try {
			
			JSONObject fromServerObject = new JSONObject(fromServer);
			
			String overrideData = fromServerObject.optString("overrides");
			
			String fileName = "PTD_OverrideData_" + Integer.toString(user.getClientId()) + ".txt";
			fileHelper.writeToFile(overrideData, fileName);
			
			
		} catch(Exception e){
			
			Log.e("Exception", "e3: " + e.toString());
		}
	}
	
	/**
	 * All four ids must parse before anything is saved: a missing key gives "" and parseInt
	 * throws, and getString throws on a missing chart or photo key, so the catch then skips every
	 * save and the coaching spinner rebuild.
	 */
	public void dealWithFoodDiaryAdheranceChartData(String fromServer){
		
		try {
			
			JSONObject fromServerObject = new JSONObject(fromServer);
			
			foodDiaryId = Integer.parseInt(fromServerObject.optString("food_diary_id"));
			adheranceChartId = Integer.parseInt(fromServerObject.optString("adherance_chart_id"));
			progressPhotoSheetId = Integer.parseInt(fromServerObject.optString("progress_photo_sheet_id"));
			resultsTrackingSheetId = Integer.parseInt(fromServerObject.optString("results_sheet_id"));
			String foodData = fromServerObject.optString("food_diary_data");
			String ACData = fromServerObject.getString("adherance_chart_data");
			String PPData = fromServerObject.getString("progress_photo_sheet_data");
			
			
			// Each positive id is stored under its prefix plus the client id, and its data file is
			// named by the sheet id; e.g. client 12 with diary 5 stores FDIdForUser12 = 5 and
			// writes PTD_food_diary_5.txt.
			if( foodDiaryId > 0 ){
				SharedPreferences prefs = this.getSharedPreferences(
						"com.taldarel", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("FDIdForUser" + Integer.toString(user.getClientId()), foodDiaryId);
				edit.apply();
				
				String fileName = "PTD_food_diary_" + Integer.toString(foodDiaryId) + ".txt";
				fileHelper.writeToFile(foodData, fileName);
				
			}
			
			if( adheranceChartId > 0 ){
				
				SharedPreferences prefs = this.getSharedPreferences(
						"com.taldarel", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("ACIdForUser" + Integer.toString(user.getClientId()), adheranceChartId);
				edit.apply();
				
				String fileName =  "PTD_adherance_chart_" + adheranceChartId + ".txt";
				
				fileHelper.writeToFile(ACData, fileName);
			}
			
			if( progressPhotoSheetId > 0 ){
				
				SharedPreferences prefs = this.getSharedPreferences(
						"com.taldarel", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("PPIdForUser" + Integer.toString(user.getClientId()), progressPhotoSheetId);
				edit.apply();
				
				String fileName =  "PTD_progress_photo_sheet_" + progressPhotoSheetId + ".txt";
				
				fileHelper.writeToFile(PPData, fileName);
			}
			
			// Only the results tracking id is stored; no data file is written for it here.
			if( resultsTrackingSheetId > 0 ){
				SharedPreferences prefs = this.getSharedPreferences(
						"com.taldarel", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("RTIdForUser" + Integer.toString(user.getClientId()), resultsTrackingSheetId);
				edit.apply();
			}
			
			// Rebuilt after the ids change so new or removed sheets show up in the coaching
			// spinner.
			populateCoachingSpinner();
			
		} catch(Exception e){
			
			Log.e("Exception", "e3: " + e.toString());
		}
	}
	
	/**
	 * Missing keys read as 0, which keeps the matching coaching entry out of the spinner.
	 */
	public void checkSharedPrefsForFoodAdheranceIds(){
		
		// set the food and adherance ids
		
		SharedPreferences prefs = this.getSharedPreferences(
				"com.taldarel", Context.MODE_PRIVATE);
		
		foodDiaryId = prefs.getInt("FDIdForUser" + Integer.toString(user.getClientId()), 0);
		
		adheranceChartId = prefs.getInt("ACIdForUser" + Integer.toString(user.getClientId()), 0);
		
		progressPhotoSheetId = prefs.getInt("PPIdForUser" + Integer.toString(user.getClientId()), 0);
		
		resultsTrackingSheetId = prefs.getInt("RTIdForUser" + Integer.toString(user.getClientId()), 0);
	}
	
	public void checkSchedule(){
		
		// load whether this client has a schedule
		
		SharedPreferences prefs = this.getSharedPreferences(
				"com.taldarel", Context.MODE_PRIVATE);
		
		// Defaults to false, so a client with no stored flag has the schedule button hidden.
		hasSchedule = prefs.getBoolean("HasSchedule_" + Integer.toString(user.getClientId()), false);
		
		showHideScheduleButton();
		
	}
	
	/**
	 * A value stored as a String is rewritten as an int under the same key, so later getInt calls
	 * return it; e.g. "5" becomes 5.
	 */
	public void ensureDiaryIdsAreInts(){
		
		// the ids may have been stored as strings
		// this converts them to ints
		SharedPreferences prefs = this.getSharedPreferences(
				"com.taldarel", Context.MODE_PRIVATE);
		
		// try to convert the food diary id to Integer
		try {
			
			// if this doesn't throw an exception we do nothing as it's not stored as string type
			prefs.getInt("FDIdForUser" + Integer.toString(user.getClientId()), 0);
			
		} catch(ClassCastException e) {
			
			// else an exception is thrown stating the fd is string type
			// so we can convert it to int and store it
			Integer storedId = Integer.parseInt(prefs.getString("FDIdForUser" + Integer.toString(user.getClientId()), null));
			
			if (storedId != null) {
				
				prefs.edit().putInt("FDIdForUser" + Integer.toString(user.getClientId()), storedId).apply();
			}
		}
		
		// repeat for the adherence chart id
		try {
			
			// if this doesn't throw an exception we do nothing as it's not stored as string type
			prefs.getInt("ACIdForUser" + Integer.toString(user.getClientId()), 0);
			
		} catch(ClassCastException e) {
			
			// else an exception is thrown stating the id is string type
			// so we can convert it to int and store it
			Integer storedId = Integer.parseInt(prefs.getString("ACIdForUser" + Integer.toString(user.getClientId()), null));
			
			if (storedId != null) {
				prefs.edit().putInt("ACIdForUser" + Integer.toString(user.getClientId()), storedId).apply();
			}
		}
		
	}
	
	/**
	 * Takes "client_name" from the server reply and shows it as the action bar title.
	 */
	public void setAndRecordName(String fromServer){
		
		try {
			
			JSONObject fromServerObject = new JSONObject(fromServer);
			
			user.setClientUserName( fromServerObject.optString("client_name") );
			
			String theUserName = user.getClientUserName();
			
			getSupportActionBar().setTitle(theUserName);
			
		} catch(Exception e){
			
			Log.e("Exception", "e4: " + e.toString());
		}
	}
	
	/**
	 * Uses the name saved under "username<clientId>", which is empty when none was saved.
	 */
	public void setUserName(int theClientId){
		
		SharedPreferences prefs = this.getSharedPreferences(
				"com.taldarel", Context.MODE_PRIVATE);
		
		user.setClientUserName( prefs.getString("username" + Integer.toString( theClientId ), "") );
		
		String theUserName = user.getClientUserName();
		
		getSupportActionBar().setTitle(theUserName);
		
	}
	
	public void openFoodDiary(){
		
		Intent foodIntent = new Intent(this, FoodDiary.class);
		foodIntent.putExtra("dateSet", "no");
		startActivity(foodIntent);
		
	}
	
	public void openAdheranceChart(){
		
		Intent adherenceIntent = new Intent(this, Adherence.class);
		adherenceIntent.putExtra("dateSet", "no");
		startActivity(adherenceIntent);
		
	}
	
	public void openProgressPhotos(){
		
		Intent photosIntent = new Intent(this, ProgressPhotoSheet.class);
		startActivity(photosIntent);
		
	}
	
	public void openResultsTracking(){
		
		Intent resultsIntent = new Intent(this, ResultsTrackingSheet.class);
		startActivity(resultsIntent);
		
	}
	
	/**
	 * Appends a newline after every line, the last one included; on a read error it returns
	 * whatever result holds, which starts as an empty string.
	 */
	public String convertStreamToString(InputStream inputStream) {
		String result="";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			inputStream.close();
			result = sb.toString();
		} catch(Exception e) {
			
			Log.e("Exception", "e5: " + e.toString());
		}

		return result;
	}
	
	/**
	 * Shows a toast and a tappable retry view inside the given layout; a tap with a network
	 * removes the view and runs the given task, and a tap without one only repeats the offline
	 * message.
	 */
	public void internetProblem(final ViewGroup theLayout, final AsyncTaskRunner thisRunner) {
		String TMess = "There was a problem with your internet connection";
		Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
		
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		final View retryLayout = layoutInflater.inflate(R.layout.retry_layout, null);
		theLayout.addView(retryLayout);
		
		retryLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if (haveNetworkConnection()){
					theLayout.removeView(retryLayout);
					thisRunner.execute();
				}
				else {
					String TMess = "Only programs you have downloaded to your devide are available offline";
					Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
				}
			}
			
		});
		
		
	}
	
	/**
	 * Tokens and configuration are saved before configureFirebaseIfNeeded, which relies on them,
	 * and sign-in comes last.
	 */
	public void firebaseStuff(String results) {
		try {
			JSONObject dataObject = new JSONObject(results);
			String firebaseTokenData = dataObject.optString("firebase_auth_tokens");
			ImHelper.saveFirebaseAuthTokens(mContext, firebaseTokenData);
			
			String firebaseConfigData = dataObject.optString("firebase_config");
			ImHelper.saveFirebaseConfiguration(mContext, firebaseConfigData);
			
			ImHelper.configureFirebaseIfNeeded(mContext);
			ImHelper.signInToFirebase(this);
			
		}catch (Exception e){
			Log.e("Exception", e.toString());
		}
	}
	
	/**
	 * Stores the server's "colors" value and reapplies colors at once so the screen changes
	 * without a restart.
	 */
	public void saveColors(String results) {
		
		try{
			JSONObject obj = new JSONObject(results);
			String colorString = obj.optString("colors");
			colors.updateFromServer(colorString);
			setColors();
		}catch (Exception e){
			Log.e("Exception", e.toString());
		}
	}
	
	/**
	 * Saves the channel list to PTD_channels_data.txt and then reloads observers, which read the
	 * channel list back through imHelper.
	 */
	public void saveMessengerChannels(String results) {
		
		try{
			JSONObject entireObj = new JSONObject(results);
			String channels_string = entireObj.optString("messenger_channels");
			String fileName = "PTD_channels_data.txt";
			fileHelper.writeToFile(channels_string, fileName);
			loadAndObserveMessengerChannels();
			
		}catch (Exception e){
			Log.e("Exception", e.toString());
		}
	}
	
	
	/**
	 * True when any network of type WIFI or MOBILE reports itself connected; other types, and
	 * networks that are only connecting, do not count.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName()
			      .equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName()
			      .equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}
	
	/**
	 * Arrays are stored as "<name>_size" plus one "<name>_<i>" string per element; e.g. size 2
	 * reads "<name>_0" and "<name>_1", and a missing element comes back as null.
	 */
	public String[] loadArray(String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				"com.taldarel", Context.MODE_PRIVATE);
		int size = prefs.getInt(arrayName + "_size", 0);
		String array[] = new String[size];
		for (int i = 0; i < size; i++) {
			array[i] = prefs.getString(arrayName + "_" + i, null);
		}
		return array;
	}
	
	public void startProgress() {
		// show progress bar
		
		progressRotator.setVisibility(View.VISIBLE);
		
	}
	
	public void endProgressBar() {
		progressRotator.setVisibility(View.GONE);
	}
	
	/**
	 * Starts the first of two chained tasks: it fetches fresh attachment data, then starts the
	 * task that downloads the files.
	 */
	public void downloadAttachments() {
		
		AsyncDownloadAndSaveAttachmentData newAttachmentDlSave = new AsyncDownloadAndSaveAttachmentData();
		
		newAttachmentDlSave.execute();
		
	}
	
	/**
	 * Runs the server request off the main thread and, on the main thread afterwards, passes the
	 * reply to each handler in turn.
	 */
	private class AsyncTaskRunner extends AsyncTask<String, String, String> {
		
		/**
		 * A list of its own, separate from the activity's, holding only errors thrown straight out
		 * of doInBackground.
		 */
		List<Exception> exceptions = new ArrayList<>();
		
		@Override
		protected void onPreExecute() {
			// show progress bar
			startProgress();
		}
		
		protected String doInBackground(String... params) {
			String returnString = "";
			try {
				
				returnString = getPtdPrograms(user.getUserId(),
						user.getClientId());
			} catch (Exception e) {
				
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnString;
		}
		
		@Override
		protected void onProgressUpdate(String... text) {
		}
		
		/**
		 * Called once the background activity has completed
		 */
		@Override
		protected void onPostExecute(String result) {
			
			for (Exception e : exceptions) {
				Log.e("Exception", "e6: " + e.toString());
			}
			
			// dismiss the progress bar
			endProgressBar();
			
			// getPtdPrograms returns "noInternet" from its catch, so no handler sees a failed
			// reply.
			if (result.equals("noInternet")) {
				String TMess = "There was a problem with your internet connection. Try refreshing later.";
				Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
			}
			else {
				// checkForProblems goes first so an unauthorized reply triggers sign-in. Each
				// handler parses the reply on its own and catches its own errors, so a missing key
				// stops only that handler.
				checkForProblems(result);
				addItemsOnSpinner(result);
				addItemsOnClientSpinner(result);
				dealWithFoodDiaryAdheranceChartData(result);
				dealWithScheduleEntries(result);
				dealWithOverrides(result);
				updateAttachments(result);
				setAndRecordName(result);
				saveColors(result);
				saveMessengerChannels(result);
				firebaseStuff(result);
				// Comes after updateAttachments so the download menu item reflects the new
				// attachment lists.
				invalidateOptionsMenu();
			}
		}
		
	}
	
	/**
	 * The whole reply is saved per client as PTD_client_home<clientId>.txt, which getDownloadData
	 * reads back on the next start.
	 */
	public void saveDownloadData(String dlData) {
		
		try {
			// write to internal storage
			String fileName = "PTD_client_home"
					+ Integer.toString(user.getClientId()) + ".txt";
			fileHelper.writeToFile(dlData, fileName);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", "e8: " + e.toString());
		}
		
	}
	
	public String getDownloadData(){
		
		String returnString = "";
		
		try {
			// read from internal storage
			String fileName = "PTD_client_home"
					+ Integer.toString(user.getClientId()) + ".txt";
			
			returnString = readFromFile(fileName);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", "e10: " + e.toString());
		}
		
		return returnString;
	}
	
	/**
	 * Joins lines with no separator; returns "nofile" when the file does not exist and "prob" when
	 * it cannot be read, and callers compare against these strings.
	 */
	private String readFromFile(String filename) {
		
		
		String ret;
		
		try {
			InputStream inputStream = openFileInput(filename);
			
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString;
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}
				
				inputStream.close();
				ret = stringBuilder.toString();
			}
			else {
				ret = "";
			}
		}
		catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
			ret = "nofile";
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
			ret = "prob";
		}
		
		return ret;
	}
	
	/**
	 * Missing "attachments" gives an empty string, which parseAttachments fails to parse and
	 * catches, leaving the lists as they were; the spinners are rebuilt either way.
	 */
	public void updateAttachments(String fromServer) {
			
		try {
			
			JSONObject fromServerObject = new JSONObject(fromServer);
			
			String attachmentsString = fromServerObject.optString("attachments");
			parseAttachments(attachmentsString);
			
			populateCoachingSpinner();
			populateAttachmentsSpinner();
			
		} catch(Exception e){
			
			Log.e("Exception", "e11: " + e.toString());
		}
	}
	
	/**
	 * Each type's list is cleared just before its array is parsed, so a failure part way leaves
	 * earlier types updated and later ones with their old entries.
	 */
	public void parseAttachments(String attachments) {
		
		try {
			
			JSONObject allAttachObject = new JSONObject(attachments);
			
			// clear off old attachments
			Pdfs.clear();
			JSONArray pdfDataArray = new JSONArray(allAttachObject.optString("pdf"));
			
			for (int i = 0; i < pdfDataArray.length(); i++) {
				JSONObject jsonObject = pdfDataArray.getJSONObject(i);
				// Pulling items from the array
				
				attachment attach = new attachment();
				
				attach.setTitle(jsonObject.optString("title"));
				
				attach.setUrl(jsonObject.optString("url"));
				
				attach.setFileName(jsonObject.optString("file"));
				
				Pdfs.add(attach);
			}
			
			Videos.clear();
			JSONArray vidDataArray = new JSONArray(allAttachObject.optString("video"));
			
			for (int i = 0; i < vidDataArray.length(); i++) {
				JSONObject jsonObject = vidDataArray.getJSONObject(i);
				// Pulling items from the array
				
				attachment attach = new attachment();
				
				attach.setTitle(jsonObject.optString("title"));
				
				attach.setUrl(jsonObject.optString("url"));
				
				attach.setFileName(jsonObject.optString("file"));
				
				Videos.add(attach);
			}
			
			Texts.clear();
			String textAttachmentData = allAttachObject.optString("text");
			
			// write to internal storage
			String fileName = "PTD_Text_Attachments_" + Integer.toString(user.getClientId()) + ".txt";
			// Text and spreadsheet data are also written per client to their own files, while PDF
			// and video lists rely on the saved whole reply.
			fileHelper.writeToFile(textAttachmentData, fileName);
			
			JSONArray textDataArray = new JSONArray(textAttachmentData);
			
			for (int i = 0; i < textDataArray.length(); i++) {
				JSONObject jsonObject = textDataArray.getJSONObject(i);
				// Pulling items from the array
				
				TextAttachment attach = new TextAttachment();
				
				attach.setTitle(jsonObject.optString("title"));
				
				attach.setContent(jsonObject.optString("content"));
				
				Texts.add(attach);
			}
			
			Spreadsheets.clear();
			String spreadsheetsData = allAttachObject.optString("spreadsheet");
			JSONArray spreadsheetDataArray = new JSONArray(spreadsheetsData);
			
			// write to internal storage
			String fileNameSS = "PTD_Spreadsheet_Attachments_" + Integer.toString(user.getClientId()) + ".txt";
			fileHelper.writeToFile(spreadsheetsData, fileNameSS);
			
			for (int i = 0; i < spreadsheetDataArray.length(); i++) {
				JSONObject jsonObject = spreadsheetDataArray.getJSONObject(i);
				// Pulling items from the array
				
				attachment attach = new attachment();
				
				attach.setTitle(jsonObject.optString("title"));
				
				attach.setUrl(jsonObject.optString("url"));
				
				attach.setFileName(jsonObject.optString("file"));
				
				Spreadsheets.add(attach);
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists the names in PTDVideos under the app's external files folder; a missing folder makes
	 * listFiles return null, giving an empty list.
	 */
	public ArrayList<String> getVideoFileList() {
		ArrayList<String> fileNames = new ArrayList<>();
		String path = mContext.getExternalFilesDir(null) + File.separator
				+ "PTDVideos";
		File f = new File(path);
		File[] file = f.listFiles();
		if (file != null) {
			for (File aFile : file) {
				fileNames.add(aFile.getName());
			}
		}
		return fileNames;
	}
	
	/**
	 * Moves the current client's id to the end of "downloadedClients" without duplicates; e.g.
	 * ["3","12"] with client 3 becomes ["12","3"].
	 */
	public void saveClientNameId(){
		
		String arrayName = "downloadedClients";
		
		String clientIdAsString = Integer.toString( user.getClientId() );
		
		ArrayList<String> helper = new ArrayList<>();
		
		String[] loadedArray = loadArray(arrayName, this);
		
		for (String la : loadedArray) {
			
			if(!la.equals(clientIdAsString)){
				helper.add(la);
			}
			
		}
		
		helper.add(clientIdAsString);
		String[] toSaveArray = new String[helper.size()];
		helper.toArray(toSaveArray);
		saveArray(toSaveArray, arrayName, this);
		
	}
	
	/**
	 * Writes the new size and elements, then, when the array shrank, puts null for each stale
	 * slot, which removes those keys. commit writes at once and returns whether it succeeded.
	 */
	public boolean saveArray(String[] array, String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				"com.taldarel", Context.MODE_PRIVATE);
		int oldSize = prefs.getInt(arrayName + "_size", 0);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(arrayName + "_size", array.length);
		
		for (int i = 0; i < array.length; i++) {
			
			editor.putString(arrayName + "_" + i, array[i]);
		}
		
		if ( oldSize > array.length ){
			for (int n = array.length; n < oldSize; n++) {
				editor.putString(arrayName + "_" + n, null);
			}
		}
		
		return editor.commit();
		
	}
	
	/**
	 * Old listeners must be removed while imChannels still holds their references, so removal
	 * comes before the list is replaced.
	 */
	private void loadAndObserveMessengerChannels() {
		
		// remove any old observers
		removeAllObservers();
		
		imChannels.clear();
		
		imChannels = imHelper.loadImChannels();
		
		// observe each channel
		for(final ImChannel channel: imChannels){
			channel.unseenMessageKeys.clear();
			
			channel.firebaseMessagesRef = mDatabase.child( "channels/" + channel.id ).child("messages");
			
			// onChildAdded fires for each of the last 21 existing messages and then for each new
			// one, so one channel alone can push the badge past 20 and show "20+".
			Query messageQuery = channel.firebaseMessagesRef.limitToLast(21);
			
			channel.firebaseMessageEventListener = new ChildEventListener() {
				@Override
				public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
					
					// get message key
					String messageKey = dataSnapshot.getKey();
					
					// check if seen and add to unseen array if not
					Boolean seenByUser = (Boolean) dataSnapshot.child("seenBy")
					       .child(Integer.toString(user.getUserId()))
					       .getValue();
					
					// A message with no seenBy entry for this user counts as unseen.
					if(seenByUser == null || !seenByUser){
						channel.unseenMessageKeys.add(messageKey);
					}
					
					// get the message date and save it as last message time if after current time
					
					
					try {
						String dateStr = (String) dataSnapshot.child("date").getValue();
						
						if (dateStr != null){
							long dateLong;
							try {
								// A date that is not a number is treated as 0.
								dateLong = Long.parseLong(dateStr);
							} catch (NumberFormatException e) {
								dateLong = 0;
							}
							Date messageDate = timeHelper.timeSince1970ToDate(dateLong);
							
							// Only a later date replaces the channel's last message time.
							if (messageDate.compareTo(channel.getLastMessageTime()) > 0) {
								channel.setLastMessageTime(messageDate);
							}
							
						}
					} catch (Exception e){
						e.printStackTrace();
					}
					// The channel is saved after every event so its unseen keys and last time
					// survive a restart.
					channel.saveToFile();
					
					// update the badge count
					setBadgeNumber();
					
				}
				
				@Override
				public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
					
					// get message key
					String messageKey = dataSnapshot.getKey();
					
					// remove from the unseen array once seen
					Boolean seenByUser = (Boolean) dataSnapshot.child("seenBy")
					       .child(Integer.toString(user.getUserId()))
					       .getValue();
					
					// Only an explicit true removes the key; a change to anything else leaves the
					// unseen set as it is.
					if(seenByUser != null && seenByUser){
						channel.unseenMessageKeys.remove(messageKey);
					}
					
					channel.saveToFile();
					
					// update the badge count
					setBadgeNumber();
					
				}
				
				@Override
				public void onChildRemoved(DataSnapshot dataSnapshot) {
					
				}
				
				@Override
				public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
				
				}
				
				@Override
				public void onCancelled(DatabaseError databaseError) {
				
				}
			};
			
			messageQuery.addChildEventListener(channel.firebaseMessageEventListener);
			
		}
		
	}
	
	/**
	 * Resolves both paths to canonical form so ".." parts and links are followed, then requires
	 * the target to sit strictly below the folder; e.g. folder ".../PTDVideos/" with "a.pdf" gives
	 * true, with "../a.pdf" false.
	 */
	private boolean isInsideFolder(String folder, String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Channels with no reference or listener are skipped.
	 */
	private void removeAllObservers(){
		for(ImChannel channel: imChannels){
			if ( channel.firebaseMessagesRef != null && channel.firebaseMessageEventListener != null) {
				channel.firebaseMessagesRef.removeEventListener(channel.firebaseMessageEventListener);
			}
			
		}
	}
	
	/**
	 * Sums unseen counts over all channels and shows the total both on the in-app badge and,
	 * through ShortcutBadger, on the launcher icon.
	 */
	private void setBadgeNumber(){
		Integer totalUnseen = 0;
		for(ImChannel channel: imChannels){
			totalUnseen += channel.getUnseenMessageCount();
		}
		
		setNewMessagesNum(totalUnseen);
		ShortcutBadger.applyCount(mContext, totalUnseen);
	}
	
	/**
	 * A count of 5 shows "5", 25 shows "20+", and 0 hides the badge.
	 */
	private void setNewMessagesNum(Integer newNum){
		
		//update this number
		newMessagesNum = newNum;
		
		String messNumText = "";
		
		if(newNum > 0){
			messNumText = Integer.toString(newNum);
			if(newNum > 20){
				messNumText = "20+";
			}
			messengerButtonBadge.setVisibility(View.VISIBLE);
		}
		else{
			messengerButtonBadge.setVisibility(View.GONE);
		}
		
		messengerButtonBadge.setText(messNumText);
		
	}
	
	/**
	 * Downloads each PDF and video not yet in PTDVideos, reporting percent and title to a progress
	 * dialog; any failure turns the result into "prob" but the other files are still attempted.
	 */
	private class AsyncDownloadAndSaveAttachments extends AsyncTask<ArrayList<String>, String, String> {
		
		ProgressDialog dialog = new ProgressDialog(MainActivity.this);
		
		@Override
		protected String doInBackground(ArrayList<String>... atachments) {
			String returnString="noProbs";
			
			// begin using progress dialog
			String progress = "3";
			publishProgress(progress, "");
			
			// The folder is listed once, before all downloads, so files saved in this run are not
			// in the list.
			ArrayList<String> sdFiles = getVideoFileList();
			
			try {
				for (attachment pdf : Pdfs) {
					
					String retStr = "noProbs";
					long OutputSize;
					int lengthOfFile;
					
					
					
					String pdfUrl = pdf.getUrl();
					String pdfFilename = pdf.getFileName();
					String pdfTitle = pdf.getTitle();
					String RootDir = mContext.getExternalFilesDir(null)
							+ File.separator + "PTDVideos/";
					
					String OnSD = "no";
					
					for (String vd : sdFiles) {
						if (vd.equals(pdfFilename)) {
							OnSD = "yes";
						}
					}
					
					// A name already on disk is skipped without checking; a new name that would
					// land outside the folder is not downloaded and counts as a failure.
					if (OnSD.equals("no") && !isInsideFolder(RootDir, pdfFilename)) {
						OnSD = "invalid";
						retStr = "prob";
					}
					
					if (OnSD.equals("no")) {
						
						try {
							
							URL url = new URL(pdfUrl);
							URLConnection urlConnection = url.openConnection();
							urlConnection.connect();
							
							// Content length is -1 when the server gives none, so progress is
							// published only when it is positive.
							lengthOfFile = urlConnection.getContentLength();
							
							File file = new File(RootDir);
							file.mkdirs();
							File outputFile = new File(file, pdfFilename);
							FileOutputStream fos = new FileOutputStream(outputFile);
							
							InputStream is = url.openStream();
							
							byte[] buffer = new byte[1024];
							int len1;
							OutputSize = 0;
							
							while ((len1 = is.read(buffer)) > 0) {
								fos.write(buffer, 0, len1);
								OutputSize = OutputSize + len1;
								
								if(lengthOfFile > 0){
									// Percent of bytes written, e.g. 512 of 2048 gives 25;
									// multiplying before dividing keeps whole-number precision.
									progress = Integer.toString((int)((OutputSize * 100)/lengthOfFile));
									publishProgress(progress, "PDF: " + pdfTitle);
								}
								
							}
							fos.close();
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
							downloadExceptions.add(e);
							
							retStr = "prob";
							String pdfFilePath = RootDir + "/" + pdfFilename;
							File pdfFile = new File(pdfFilePath);
							// A failed download deletes any partial file, so a later run sees the
							// name as missing and tries again.
							pdfFile.delete();
						}
					}
					
					// One failure anywhere makes the whole task report "prob".
					if (retStr.equals("prob")) {
						returnString = "prob";
					}
					
				}
				
	            /* Start videos */
				
				for (attachment vid : Videos) {
					
					String vidUrl = vid.getUrl();
					String vidFilename = vid.getFileName();
					String vidTitle = vid.getTitle();
					
					String retStr = "noProbs";
					int len1;
					long OutputSize;
					int lengthOfFile;
					
					String RootDir = mContext.getExternalFilesDir(null)
							+ File.separator + "PTDVideos/";
					
					String OnSD = "no";
					
					for (String vd : sdFiles) {
						if (vd.equals(vidFilename)) {
							OnSD = "yes";
						}
					}
					
					if (OnSD.equals("no") && !isInsideFolder(RootDir, vidFilename)) {
						OnSD = "invalid";
						retStr = "prob";
					}
					
					if (OnSD.equals("no")) {
						
						try {
							File RootFile = new File(RootDir);
							RootFile.mkdir();
							if (!RootFile.exists()) {
								RootFile.mkdir();
							}
							URL url = new URL(vidUrl);
							HttpURLConnection c = (HttpURLConnection) url
									.openConnection();
							c.setRequestMethod("GET");
							c.connect();
							FileOutputStream f = new FileOutputStream(new File(
									RootFile, vidFilename));
							InputStream in = c.getInputStream();
							
							// Read after the connection is open; -1 when unknown.
							lengthOfFile = c.getContentLength();
							
							byte[] buffer = new byte[1024];
							OutputSize = 0;
							
							while ((len1 = in.read(buffer)) > 0) {
								
								f.write(buffer, 0, len1);
								OutputSize = OutputSize + len1;
								
								if(lengthOfFile > 0){
									progress = Integer.toString((int)((OutputSize * 100)/lengthOfFile));
									publishProgress(progress, "Video: " + vidTitle);
								}
								
							}
							
							f.close();
							
						} catch (Exception e) {
							e.printStackTrace();
							downloadExceptions.add(e);
							
							retStr = "prob";
							String vidFilePath = RootDir + "/" + vidFilename;
							File videoFile = new File(vidFilePath);
							videoFile.delete();
						}
						
					}
					
					if (retStr.equals("prob")) {
						returnString = "prob";
					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
				downloadExceptions.add(e);
			}
			
			// Progress reaches 100 even when some files failed.
			progress = Integer.toString(100);
			publishProgress(progress, "");
			return returnString;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			for (Exception e : downloadExceptions) {
				
				Log.e("Exception", "e12: " + e.toString());
			}
			
			// dismiss progress dialog
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			

	        /* Check if any downloads had problems */
			String TMess;
			// Only a run with no failure records this client under "downloadedClients", which
			// populateClientSpinner reads at start.
			if (result.equals("prob")) {
				TMess = "There was a problem downloading your attachments please try again later";
				Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
			} else {
				saveClientNameId();
				TMess = "Attachments downloaded";
				Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
			}
			
		}
		
		/**
		 * A horizontal 0 to 100 bar that cannot be cancelled, so the user waits for the downloads.
		 */
		protected void onPreExecute() {
			// show progress dialog
			try {
				String dialogText = "Please wait while your attachments are downloaded. This may take a few minutes.";
				dialog.setIndeterminate(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setProgress(0);
				dialog.setMax(100);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMessage(dialogText);
				dialog.setTitle("Downloading Attachments");
				dialog.show();
			} catch(Exception e){
				e.printStackTrace();
				
				downloadExceptions.add(e);
			}
			
		}
		
		/**
		 * progress[0] is the percent and progress[1] the title, which is added below the wait
		 * text.
		 */
		@Override
		protected void onProgressUpdate(String... progress) {
			
			String title = progress[1];
			dialog.setProgress(Integer.parseInt(progress[0]));
			String dialogText = "Please wait while your attachments are downloaded. This may take a few minutes.\n\n" + title;
			dialog.setMessage(dialogText);
		}
		
	}
	
	/**
	 * One row of the attachment spinner: type is "pdf", "video", "spreadsheet" or "text", and
	 * posInTypeArray indexes the list of that type.
	 */
	public class attachmentSpinnerItem{
		
		private String type;
		private String title;
		private int posInTypeArray;
		
		public void setType(String type){
			this.type = type;
		}
		public String getType(){
			return this.type;
		}
		public void setTitle(String title){
			this.title = title;
		}
		public String getTitle(){
			return this.title;
		}
		public void setPosInTypeArray(int pos){
			this.posInTypeArray = pos;
		}
		public int getPosInTypeArray(){
			return this.posInTypeArray;
		}
	}
	
	/**
	 * A downloadable attachment: the URL it is fetched from and the file name used inside
	 * PTDVideos.
	 */
	public class attachment{
		
		private String Title;
		private String Url;
		private String fileName;
		
		public String getTitle(){
			return this.Title;
		}
		public void setTitle(String Title){
			this.Title = Title;
		}
		public void setFileName(String fileName){
			this.fileName = fileName;
		}
		public String getFileName(){
			return this.fileName;
		}
		public String getUrl(){
			return this.Url;
		}
		public void setUrl(String Url){
			this.Url = Url;
		}
	}
	
	/**
	 * A client entry mapped from spinner text back to an id.
	 */
	public class Client{
		
		private String clientName;
		private int clientId;
		
		public String getName(){
			return this.clientName;
		}
		public void setName(String clientName){
			this.clientName = clientName;
		}
		public int getId(){
			return this.clientId;
		}
		public void setId(int clientId){
			this.clientId = clientId;
		}
		
	}
	
	/**
	 * A program entry; its id is kept as text and parsed when a program is opened.
	 */
	public class Program{
		
		private String progName;
		private String progId;
		
		public String getName(){
			return this.progName;
		}
		public void setName(String progName){
			this.progName = progName;
		}
		public String getId(){
			return this.progId;
		}
		public void setId(String progId){
			this.progId = progId;
		}
		
	}
	
	/**
	 * Draws both the closed spinner and each drop-down row from attachmentSpinnerItems by
	 * position, taking the title and type-based icon from there instead of from the strings it was
	 * built with.
	 */
	public class AttachmentsAdapter extends ArrayAdapter<String> {
		public AttachmentsAdapter(Context context, int textViewResourceId,
		                          ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			
			View row = getLayoutInflater().inflate(R.layout.attachments_spinner_item_layout, parent, false);
			
			// Set title text
			TextView label = (TextView) row.findViewById(R.id.title);
			label.setText(attachmentSpinnerItems.get(position).getTitle());
			
			
			// Set image
			
			ImageView icon = (ImageView) row.findViewById(R.id.attachmentsSpinnerImage);
			
			// A row whose type matches none of the four keeps the layout's default image.
			int attachmentImage;
			
			String attachmentType = attachmentSpinnerItems.get(position).getType();
			
			if(attachmentType == "pdf"){
				attachmentImage = R.drawable.pdf_icon;
				icon.setImageResource(attachmentImage);
			}
			else if(attachmentType == "video"){
				attachmentImage = R.drawable.video_icon;
				icon.setImageResource(attachmentImage);
			}
			else if(attachmentType == "spreadsheet"){
				attachmentImage = R.drawable.spreadsheet_icon;
				icon.setImageResource(attachmentImage);
			}
			else if(attachmentType == "text"){
				attachmentImage = R.drawable.text_icon;
				icon.setImageResource(attachmentImage);
			}
			
			
			return row;
		}
	}
	
	// download Attachment classes
	private class AsyncDownloadAndSaveAttachmentData extends AsyncTask<String, String, String> {
		
		/**
		 * First phase of an attachment download: it fetches the server reply again under an
		 * indeterminate dialog, then hands over to the file download task.
		 */
		ProgressDialog dialog;
		List<Exception> exceptions = new ArrayList<>();
		
		@Override
		protected void onPreExecute() {
			String dialogText = "Please wait while your attachments are downloaded and saved";
			dialog = ProgressDialog.show(MainActivity.this, "Downloading phase", dialogText, true);
		}
		
		protected String doInBackground(String... params) {
			String returnString = "";
			try {
				
				returnString = getPtdPrograms(user.getUserId(),
						user.getClientId());
				
			} catch (Exception e) {
				
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnString;
		}
		
		@Override
		protected void onProgressUpdate(String... text) {
		}
		
		/**
		 * Called once the background activity has completed
		 */
		@Override
		protected void onPostExecute(String result) {
			
			for (Exception e : exceptions) {
				Log.e("Exception", "e7: " + e.toString());
			}
			
			// dismiss the progress dialog
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// Both "noInternet" and success are checked after the dialog is dismissed, so the
			// dialog never stays open.
			if (result.equals("noInternet")) {
				String TMess = "There was a problem with your internet connection try again later";
				Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
			}
			else {
				// The reply is saved and the attachment lists refreshed before the file task
				// starts, because that task downloads whatever Pdfs and Videos hold at that
				// moment.
				saveDownloadData(result);
				updateAttachments(result);
				AsyncDownloadAndSaveAttachments downloadActualAttachments = new AsyncDownloadAndSaveAttachments();
				downloadActualAttachments.execute();
			}
		}
		
	}
}
