package com.brinetec.key8a84329e.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.agimind.widget.SlideHolder;
import com.brinetec.key8a84329e.MyeAppMainActivity;
import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.activities.BlockedApplicationActivity;
import com.brinetec.key8a84329e.activities.ContactActivity;
import com.brinetec.key8a84329e.activities.DisplayTextActivity;
import com.brinetec.key8a84329e.activities.DynamicListActivity;
import com.brinetec.key8a84329e.activities.FreeLayoutActivity;
import com.brinetec.key8a84329e.activities.MediaStreamActivity;
import com.brinetec.key8a84329e.activities.PhonebookActivity;
import com.brinetec.key8a84329e.activities.RSSStreamActivity;
import com.brinetec.key8a84329e.activities.SelectItemActivity;
import com.brinetec.key8a84329e.activities.ShowHTMLActivity;
import com.brinetec.key8a84329e.activities.TableEntriesActivity;
import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.paypal.MMDPaypalPayment;
import com.brinetec.key8a84329e.paypal.MMDPaypalPaymentInfo;

import java.io.File;

public class StateMachine
{
	Configuration config;
	
	String[] textStorage; // 3 clipboards to be used for data sources
	
	public final static int WEBVIEW_FILE_CHOOSER = 11141121;
	public final static int ACTION_REQUEST_SELECT_FILE = 4097;
	public final static int ACTION_REQUEST_OPEN_VOICE_RECORDER = 4098;
	public final static int ACTION_REQUEST_OPEN_CAMERA = 4099;
	public final static int ACTION_REQUEST_OPEN_VIDEO_RECORDER = 4100;

	boolean hasExited;
	
	// This is the duration for pressing twice on the Back button
	// in order to exit the application
	private final long EXIT_DOUBLE_TAP_DELAY_MS = 3000;
	
	int activityCount; // number of activities currently alive
	
	private long previousExitAttemptTime = 0; // date at which the first
											  // back button press happened (in msec)
	private static Toast toast = null; // The Toast popup displayed for exiting the
	                                   // application when pressing back twice.
	                                   // We keep it so that we can cancel it when
	                                   // it is not necessary anymore.
	
	// set when the state machine is restarting
	boolean isRestarting;
	
	private boolean launchingActivity; 
	
	private ValueCallback<Uri> mWebViewFileUploadMsg = null;
	public final static int MMD_PAYPAL_PAYMENT_REQUEST = 15597806; 
	
	/**
	 * Equal to Activity.RESULT_FIRST_USER, the first result code free for application use.
	 */
	public final static int RESULT_CLOSE_ALL = Activity.RESULT_FIRST_USER;

	
	/*
	 * This is in case the state machine needs to keep a reference to the following
	 * activity stack elements:
	 * - the call to make after it is confirmed by the user
	 */
	Configuration.MakeCallState makeCallState;
	
	/*
	 * This is in case the state machine needs to keep a reference to the following
	 * activity stack elements:
	 * - the SMS to send after it is confirmed by the user
	 */
	Configuration.SendSMSState sendSMSState;
	
	public StateMachine(Configuration config)
	{
		Log.v("BrineTec", "State machine is being created");
		this.config=config;
		this.activityCount=0;
		this.hasExited=false;
		this.textStorage=new String[3];
		for(int i=0; i<3; i++)
			this.textStorage[i]="";
		this.isRestarting=false;
		this.launchingActivity=false;
	}
	
	public void start(Activity act)
	{
		// Open the screen defined as INIT global state
		if(config.init==null || config.init.state.equals(""))
		{
			System.err.println("Init state is not defined. The application cannot run.");
			// With no init state the launcher finishes and nothing else is shown.
			act.finish();
		}
		else
		{
			if(AppControl.allowedToRun(act))
			{
				Log.v("BrineTec", "App start: launching screen "+config.init.state);
				// The init state is recorded as the exit state before it is shown, so back on the
				// first screen goes through the double-press exit.
				this.setExitStateId(act, config.init.state);
				this.browse(act, "state:"+config.init.state, null, null, null);
				isRestarting=false;
			}
			else
			{
				Intent intent = new Intent(act, BlockedApplicationActivity.class);
				Log.v("Make me Droid", "Showing blocked application intent");
				act.startActivity(intent);	
			}
			// The launching activity always finishes, whether the init screen or the blocked
			// screen was started, so it does not stay in the back stack.
			act.finish();
		}
	}
	
	public void restart(Activity act)
	{	
		System.out.println("Exiting existing state machine activities");

		// The broadcast lets other live screens close themselves before the current one exits.
		Intent intent = new Intent();
		intent.setAction("com.brinetec.Restart");
		act.sendBroadcast(intent);
		
		// exit current application
		this.exitApplication(act, true);		

		// restore INIT state
		Utils.resetInitState();

		// launch the application
		Intent myIntent = new Intent(act, MyeAppMainActivity.class);
		act.startActivity(myIntent);
	}
	
	public void browse(Context context, String actionUrl, ControlCapableState attachedState, DataSourceMng.DataSourceItem localDSI, Configuration.State state)
	{
		// Every action assumes the context is an Activity; passing another Context fails with
		// ClassCastException here.
		Activity act = (Activity)context;
		
		Action action=new Action(actionUrl);
		
		try
		{
			if(action.type()==null)
				Log.e("BrineTec", "browse() failure because of invalid action format.");	
			else if(action.type().equals("state"))
				browseShowScreen(context, action); 
			else if(action.type().equals("openslidemenu"))
				browseOpenSlideMenu(context, action);
			else if(action.type().equals("goback"))
				browseGoBack(context, action, attachedState, state);
			else if(action.type().equals("exitapp"))
				browseExitApp(context, action, attachedState);
			else if(action.type().equals("sendform"))
				browseSendForm(context, action, attachedState);
			else if(action.type().equals("selectfile"))
				browseSelectFile(context, action, attachedState);
			else if(action.type().equals("openfile"))
				browseOpenFile(context, action, attachedState);
			else if(action.type().equals("dlfile"))
				browseDownloadFile(context, action, attachedState, localDSI);				
			else if(action.type().equals("share"))
				browseShare(context, action, attachedState, localDSI);
			else if(action.type().equals("openurl"))
				browseOpenURL(context, action, attachedState, localDSI);
			else if(action.type().equals("showmap"))
				browseShowMap(context, action, attachedState, localDSI);
			else if(action.type().equals("makecall"))
				browseMakeCall(context, action, attachedState, localDSI);
			else if(action.type().equals("playsound"))
				browsePlaySound(context, action, attachedState);
			else if(action.type().equals("stopsound"))
				browseStopSound(context, action, attachedState);
			else if(action.type().equals("openvoicerec"))
				browseOpenVoiceRecorder(context, action, attachedState);
			else if(action.type().equals("opencamera"))
				browseOpenCamera(context, action, attachedState);
			else if(action.type().equals("openvideorecorder"))
				browseOpenVideoRecorder(context, action, attachedState);
			else if(action.type().equals("paypalpayment"))
				browsePaypalPayment(context, action, attachedState, localDSI);
			else if(action.type().equals("login"))
				browseLogin(context, action, attachedState, localDSI);
			else
				Log.e("Make me Droid", "State machine browse(): unsupported action "+actionUrl);
		} 
		catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
			Log.e("Make me Droid", "State machine browse(): no activity found to handle action.");
		}
	}
	
	public void browseShowScreen(Context context, Action action)
	{
		String stateToGo=action.param(0);
		
		this.browseShowScreen(context, stateToGo, action);
	}
	
	public void browseShowScreen(Context context, String stateToGo, Action action)
	{
		Activity callerAct = (Activity)context;
		
		Configuration.State state=config.getStateFromId(context, stateToGo);					
		if(state==null)
		{
			Log.e("BrineTec", "Unable to browse state "+stateToGo+": state not found");
			return;
		}

		// an activity is already being launched
		if(launchingActivity)
		{
			return;
		}
			
		if(state.type==Configuration.StateType.STATE_SELECT_ITEM)
		{
			// Set before starting the activity so a second tap arriving before the new screen
			// reports itself is ignored by the check above.
			launchingActivity=true;
			
			Intent intent = new Intent(context, SelectItemActivity.class);
			intent.putExtra("stateid", stateToGo);
			
			/* Before launching the screen, we do execute additional code to handle
			 * potential screen animation
			 * */
			AnimationMng.beforeLaunchingScreen((Activity)context, intent, action);
			
			System.out.println("Browsing state "+stateToGo+" type STATE_SELECT_ITEM");
			callerAct.startActivityForResult(intent, 0);
		}
		else if(state.type==Configuration.StateType.STATE_DISPLAY_TEXT)
		{
			launchingActivity=true;
			
			Intent intent = new Intent(context, DisplayTextActivity.class);
			intent.putExtra("stateid", stateToGo);

			/* Before launching the screen, we do execute additional code to handle
			 * potential screen animation
			 * */
			AnimationMng.beforeLaunchingScreen((Activity)context, intent, action);
			
			System.out.println("Browsing state "+stateToGo+" type STATE_DISPLAY_TEXT");
			callerAct.startActivityForResult(intent, 0);
		}
		else if(state.type==Configuration.StateType.STATE_CONTACT)
		{
			launchingActivity=true;
			
			Intent intent = new Intent(context, ContactActivity.class);
			intent.putExtra("stateid", stateToGo);
			
			/* Before launching the screen, we do execute additional code to handle
			 * potential screen animation
			 * */
			AnimationMng.beforeLaunchingScreen((Activity)context, intent, action);
			
			System.out.println("Browsing state "+stateToGo+" type STATE_CONTACT");
			callerAct.startActivityForResult(intent, 0);
		}
		else if(state.type==Configuration.StateType.STATE_RSS_STREAM)
		{
			launchingActivity=true;
			
			Intent intent = new Intent(context, RSSStreamActivity.class);
			intent.putExtra("stateid", stateToGo);
			
			/* Before launching the screen, we do execute additional code to handle
			 * potential screen animation
			 * */
			AnimationMng.beforeLaunchingScreen((Activity)context, intent, action);
			
			System.out.println("Browsing state "+stateToGo+" type STATE_RSS_STREAM");
			callerAct.startActivityForResult(intent, 0);
		}
		else if(state.type==Configuration.StateType.STATE_MEDIA_STREAM)
		{
			launchingActivity=true;
			
			Intent intent = new Intent(context, MediaStreamActivity.class);
			intent.putExtra("stateid", stateToGo);
			
			/* Before launching the screen, we do execute additional code to handle
			 * potential screen animation
			 * */
			AnimationMng.beforeLaunchingScreen((Activity)context, intent, action);
			
			System.out.println("Browsing state "+stateToGo+" type STATE_MEDIA_STREAM");
			callerAct.startActivityForResult(intent, 0);
		}
		else if(state.type==Configuration.StateType.STATE_SHOW_HTML)
		{
			launchingActivity=true;
			
			Intent intent = new Intent(context, ShowHTMLActivity.class);
			intent.putExtra("stateid", stateToGo);
			
			/* Before launching the screen, we do execute additional code to handle
			 * potential screen animation
			 * */
			AnimationMng.beforeLaunchingScreen((Activity)context, intent, action);
			
			System.out.println("Browsing state "+stateToGo+" type STATE_SHOW_HTML");
			callerAct.startActivityForResult(intent, 0);
		}
		else if(state.type==Configuration.StateType.STATE_TABLE_ENTRIES)
		{
			launchingActivity=true;
			
			Intent intent = new Intent(context, TableEntriesActivity.class);
			intent.putExtra("stateid", stateToGo);
			
			/* Before launching the screen, we do execute additional code to handle
			 * potential screen animation
			 * */
			AnimationMng.beforeLaunchingScreen((Activity)context, intent, action);
			
			System.out.println("Browsing state "+stateToGo+" type STATE_TABLE_ENTRIES");
			callerAct.startActivityForResult(intent, 0);
		}	
		else if(state.type==Configuration.StateType.STATE_FREE_LAYOUT)
		{
			launchingActivity=true;
			
			Intent intent = new Intent(context, FreeLayoutActivity.class);
			intent.putExtra("stateid", stateToGo);
			
			/* Before launching the screen, we do execute additional code to handle
			 * potential screen animation
			 * */
			AnimationMng.beforeLaunchingScreen((Activity)context, intent, action);
			
			System.out.println("Browsing state "+stateToGo+" type STATE_FREE_LAYOUT");
			callerAct.startActivityForResult(intent, 0);
		}
		else if(state.type==Configuration.StateType.STATE_DYNAMIC_LIST)
		{
			launchingActivity=true;
			
			Intent intent = new Intent(context, DynamicListActivity.class);
			intent.putExtra("stateid", stateToGo);

			/* Before launching the screen, we do execute additional code to handle
			 * potential screen animation
			 * */
			AnimationMng.beforeLaunchingScreen((Activity)context, intent, action);
			
			System.out.println("Browsing state "+stateToGo+" type STATE_DYNAMIC_LIST");
			callerAct.startActivityForResult(intent, 0);
		}
		else if(state.type==Configuration.StateType.STATE_PHONEBOOK)
		{
			launchingActivity=true;
			
			Intent intent = new Intent(context, PhonebookActivity.class);
			intent.putExtra("stateid", stateToGo);
			
			/* Before launching the screen, we do execute additional code to handle
			 * potential screen animation
			 * */
			AnimationMng.beforeLaunchingScreen((Activity)context, intent, action);
			
			System.out.println("Browsing state "+stateToGo+" type STATE_PHONEBOOK");
			callerAct.startActivityForResult(intent, 0);
		}
		else if(state.type==Configuration.StateType.STATE_MAKE_CALL)
		{
			// The call and SMS states are kept in fields because the dialog buttons read them
			// later, after this method has returned.
			this.makeCallState=(Configuration.MakeCallState)state;
			String phoneNumber=this.makeCallState.phoneNumber;
			
			this.initiateCall(context, phoneNumber);
		}
		else if(state.type==Configuration.StateType.STATE_SEND_SMS)
		{
			this.sendSMSState=(Configuration.SendSMSState)state;
						

			AlertDialog dlg = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.sendsms))
			.setMessage(context.getString(R.string.doyouwanttosendsms, (this.sendSMSState.phoneNumber)))
			.setPositiveButton(context.getString(R.string.send), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					// The state is read from the field when the button is pressed, so a later SMS
					// state browsed meanwhile replaces the one shown in the dialog.
					String destStr=sendSMSState.phoneNumber;
					String message=sendSMSState.text;
					System.out.println("Message = "+message);
					System.out.println("Sending SMS state "+sendSMSState.id);
					
					try
					{
						SmsManager.getDefault().sendTextMessage(destStr, null, message, null, null);	
					}
					catch(Exception e)
					{				
						e.printStackTrace();
						Toast.makeText(context, R.string.request_could_not_be_sent, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}			
			})
			.create();
			
			dlg.show();
		}
		else if(state.type==Configuration.StateType.STATE_OPEN_URL)
		{
			try
			{
				String url=((Configuration.OpenUrlState)state).url;
			
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				context.startActivity(i);
			}
			catch(ActivityNotFoundException e)
			{
				Log.v("Make me Droid", "No activity found for intent.");
			}
		}
		else if(state.type==Configuration.StateType.STATE_OPEN_EMAIL)
		{
			try
			{
				Configuration.OpenEmailState oes=(Configuration.OpenEmailState)state;
				// Subject and body are URI-encoded but for their spaces, so '&', '#' or '?' in them
				// stay text.
				String command="mailto:"+oes.to+"?subject="+Uri.encode(oes.subject, " ")+"&body="+Uri.encode(oes.body, " ");
			
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(command));
				context.startActivity(i);
			}
			catch(ActivityNotFoundException e)
			{
				Log.v("Make me Droid", "No activity found for intent.");
			}
		}
		else
		{
			Log.e("BrineTec", "Failed to show state for unknown type "+state.type);
		}
	}
	
	protected void initiateCall(Context context, String phoneNumber)
	{
		// The number is URI-encoded for the tel: URI, while the dialog shows it unencoded.
		final String number=Uri.encode(phoneNumber);
		
		AlertDialog dlg = new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.makecall))
		.setMessage(context.getString(R.string.doyouwanttomakecall, phoneNumber))
		.setPositiveButton(context.getString(R.string.call), new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dlg, int arg1)
		    {
				System.out.println("Making call to number "+number);
				
				try
				{								
					context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number)));			
				}
				catch(Exception e)
				{				
					e.printStackTrace();
					Toast.makeText(context, R.string.request_could_not_be_sent, Toast.LENGTH_SHORT).show();
				}
		    }
		})
		.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    }
		})
		.create();
		
		dlg.show();
	}
	
	public void browseOpenSlideMenu(Context context, Action action)
	{
		SlideHolder slideHolder=UIHelper.getActivitySlideHolder((Activity)context);
		if(slideHolder==null)
			Log.e("BrineTec", "No slide holder found, no way to open slide menu");
		else
			slideHolder.open();		
	}
	
	public void browseGoBack(Context context, Action action, ControlCapableState attachedState, Configuration.State state)
	{
		if(state==null)
		{
			Log.v("BrineTec", "Can't go back from NULL state.");
			return;
		}
		
		GlobalState gs = Utils.getApplication(context);
		gs.getStateMachine().goBack(context, state);
	}
	
	public void browseExitApp(Context context, Action action, ControlCapableState attachedState)
	{
		this.exitApplication(context);
	}
	
	public void browseSendForm(Context context, Action action, ControlCapableState attachedState)
	{
		FormManager.sendForm(context, attachedState, action);
	}
	
	public void browseSelectFile(Context context, Action action, ControlCapableState attachedState)
	{		
		// Determine what kind of selection has to be performed (pick from gallery+camera, other)
		// Prepare the control that will handle the selected file
		
		if(!action.param(0).equals("picture"))
			Log.e("BrineTec", "Unsupported file selection type "+action.param(0));
		else
		{
			// The target control is prepared before the chooser so the result handled under
			// ACTION_REQUEST_SELECT_FILE finds where to store the file.
			FormManager.prepareSelectFile(context, action, attachedState);
			
			final CharSequence[] choiceItems = new CharSequence[2];
			choiceItems[0]=context.getResources().getString(R.string.pickfromfile);
			choiceItems[1]=context.getResources().getString(R.string.pickfromcamera);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getResources().getString(R.string.pickpicture));
			builder.setItems(choiceItems, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int item)
			    {
			    	Intent intent;
			    	
			    	// User wants to pick existing image file
			    	if(item==0)
			    	{
			    		intent = new Intent();
		    			intent.setAction(Intent.ACTION_GET_CONTENT);
		    			intent.setType("image/*");		    			
			    	}
			    	else // User wants to open camera using another application
	    			{
	    				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  	
	    			}
			    	
	    			// launch activity for result
	    			((Activity)context).startActivityForResult(Intent.createChooser(intent, null),ACTION_REQUEST_SELECT_FILE);
			    	
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	public void browseOpenFile(Context context, Action action, ControlCapableState attachedState)
	{
		// Determine what is the source of the file
		
		if(!action.param(0).equals("control") && !action.param(0).equals("file"))
			Log.e("BrineTec", "Unsupported open file type "+action.param(0));
		else
		{
			Uri openFileUri=null;
			if(action.param(0).equals("control"))
			{
				String sourceId=action.param(1);
				ControlCT sourceCT=FormManager.findIdentifierInTree(attachedState.getMainControl(), sourceId);
				
				if(sourceCT==null)
				{
					Log.e("BrineTec", "No control found with id "+sourceId+" for opening file");
					return;
				}
				
				// fetch the uri to open
				openFileUri=sourceCT.getOpenFileUri();
				if(openFileUri==null)
				{
					Log.e("BrineTec", "Open file: Uri is null.");
					return;
				}
			}
			else if(action.param(0).equals("file"))
			{		    			
	    			String appkey=context.getString(R.string.app_key);
	    			// The path is the configuration folder directly followed by param(1), so
	    			// param(1) must carry any needed separator.
	    			String filePath=Utils.getAppConfigurationFolder(appkey)+ action.param(1);
	    			File f = new File(filePath);
	    			openFileUri = Uri.fromFile(f);	    			
			}
			
			Intent intent = new Intent();
			
			// Get the file's content type from the URI
			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			// substring(1) strips the leading dot returned by Utils.fileExtension; for "a/b.pdf"
			// the lookup key is "pdf".
			String mimeType=myMime.getMimeTypeFromExtension(Utils.fileExtension(openFileUri.getEncodedPath()).substring(1));
		 
			// create and start intent to launch appropriate activity 
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(openFileUri, mimeType);
			// FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task rather than on this screen's
			// stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 
			
			try
			{
				((Activity)context).startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(context, R.string.noapptoopenfile, 2000).show(); 								
			}
		}
	}
	
	public void browseOpenURL(Context context, Action action, ControlCapableState attachedState, DataSourceMng.DataSourceItem localDSI)
	{		
		String openUrl=action.param(0);
		
		// try to replace variables with their value
		if(localDSI!=null)
			openUrl=localDSI.replaceTextKeywords(context, openUrl);
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(openUrl));
		context.startActivity(i);			
	}
	
	public void browseShowMap(Context context, Action action, ControlCapableState attachedState, DataSourceMng.DataSourceItem localDSI)
	{		
		String mapAddress=action.param(0);
		
		// try to replace variables with their values
		if(localDSI!=null)
			mapAddress=localDSI.replaceTextKeywords(context, mapAddress);		
		
		// The address is URI-encoded but for its spaces after keyword replacement.
		String url="http://maps.google.com/?q="+Uri.encode(mapAddress, " ");
			
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}
	
	public void browseMakeCall(Context context, Action action, ControlCapableState attachedState, DataSourceMng.DataSourceItem localDSI)
	{		
		String phoneNumber=action.param(0);
		
		// try to replace variables with their values
		if(localDSI!=null)
			phoneNumber=localDSI.replaceTextKeywords(context, phoneNumber);
		
		this.initiateCall(context, phoneNumber);
	}
	
	public void browsePlaySound(Context context, Action action, ControlCapableState attachedState)
	{
		// Determine what is the source of the file
		
		if(!action.param(0).equals("file"))
			Log.e("BrineTec", "Unsupported play sound type "+action.param(0));
		else
		{
			// Play the file from the application configuration folder
    				
			String appkey=context.getString(R.string.app_key);
			String filePath=Utils.getAppConfigurationFolder(appkey)+ action.param(1);
    			
			AudioMng.sendPlaySoundRequest(filePath);
		}
	}
	
	public void browseStopSound(Context context, Action action, ControlCapableState attachedState)
	{
		AudioMng.sendStopSoundRequest();
	}
	
	public void browseOpenVoiceRecorder(Context context, Action action, ControlCapableState attachedState)
	{		
		Log.v("BrineTec", "Launching voice recorder application");
		
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		((Activity)context).startActivityForResult(intent,ACTION_REQUEST_OPEN_VOICE_RECORDER);
	}
	
	private Uri mCapturedImageURI = null;
	public void browseOpenCamera(Context context, Action action, ControlCapableState attachedState)
	{		
		Log.v("BrineTec", "Launching camera application");
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    String fileName = "temp.jpg";
	    ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, fileName);
	    // The capture target row is created in the media store before launch; handleActionResult
	    // deletes it on cancel or failed save.
	    mCapturedImageURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
	    
		((Activity)context).startActivityForResult(intent,ACTION_REQUEST_OPEN_CAMERA);
	}
	
	private Uri mCapturedVideoURI;
	public void browseOpenVideoRecorder(Context context, Action action, ControlCapableState attachedState)
	{		
		Log.v("BrineTec", "Launching video recorder application");
		
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE,"");
        // The returned URI is kept in a field because the recorder returns no reference to it;
        // handleActionResult uses it.
        mCapturedVideoURI = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values); 
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedVideoURI);
	    
		((Activity)context).startActivityForResult(intent,ACTION_REQUEST_OPEN_VIDEO_RECORDER);
	}
	
	public void browsePaypalPayment(Context context, Action action, ControlCapableState attachedState, DataSourceMng.DataSourceItem localDSI)
	{						
		String type=action.param(0);
		
		GlobalState gs = Utils.getApplication(context);
		Configuration config=gs.getConfiguration();
		
		// Only the "oneshot" payment type is handled; others do nothing.
		if(type.equals("oneshot"))
		{
			MMDPaypalPaymentInfo paymentInfo=new MMDPaypalPaymentInfo();
			paymentInfo.description=action.param(1);
			paymentInfo.itemname=action.param(2);
			paymentInfo.itemid=action.param(3);
			paymentInfo.price=action.param(4);
			paymentInfo.currency=action.param(5);
			paymentInfo.ipn=action.param(6);
			paymentInfo.onsuccessscreen=action.param(7);
			// param(8) must be numeric; Integer.parseInt throws NumberFormatException otherwise.
			// Only the value 1 turns test mode on.
			if(Integer.parseInt(action.param(8))==1)
				paymentInfo.testmode=true;
			else
				paymentInfo.testmode=false;
			
			paymentInfo.merchantName=config.paypal.merchantName;
			paymentInfo.appID=config.paypal.liveAPPid;
			paymentInfo.merchantAccount=config.paypal.livePaymentAccount;
			paymentInfo.merchantTestAccount=config.paypal.testPaymentAccount;
			
			// try to replace variables with their values
			if(localDSI!=null)
			{
				paymentInfo.description=localDSI.replaceTextKeywords(context, paymentInfo.description);
				paymentInfo.itemname=localDSI.replaceTextKeywords(context, paymentInfo.itemname);
				paymentInfo.itemid=localDSI.replaceTextKeywords(context, paymentInfo.itemid);
				paymentInfo.price=localDSI.replaceTextKeywords(context, paymentInfo.price);
				// Currency and success screen are not passed through keyword replacement, unlike
				// the other fields.
				paymentInfo.ipn=localDSI.replaceTextKeywords(context, paymentInfo.ipn);
			}
			
			MMDPaypalPayment.initiatePayment((Activity)context, paymentInfo);
		}
	}
	
	public void browseDownloadFile(Context context, Action action, ControlCapableState attachedState, DataSourceMng.DataSourceItem localDSI)
	{		
		String downloadUrl=action.param(0);
		// Only the exact value "1" opens the file after download.
		boolean openAfterDownload=action.param(1).equals("1");
		
		System.out.println("localDSI="+localDSI);
		
		// try to replace variables with their values
		if(localDSI!=null)
			downloadUrl=localDSI.replaceTextKeywords(context, downloadUrl);
		
		// launch the download
		if(downloadUrl!=null && !downloadUrl.equals(""))
		{
			MMDDownloadManager.downloadAndOpen(context, downloadUrl, openAfterDownload);
		}
	}
	
	public void browseShare(Context context, Action action, ControlCapableState attachedState, DataSourceMng.DataSourceItem localDSI)
	{			
		String subject=action.param(0);
		String content=action.param(1);
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		// try to replace variables with their values
		if(localDSI!=null)
		{
			subject=localDSI.replaceTextKeywords(context, subject);
			content=localDSI.replaceTextKeywords(context, content);		
		}
		
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    intent.putExtra(Intent.EXTRA_TEXT, content);
	    
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
	}
	
	
	
	public void browseLogin(Context context, Action action, ControlCapableState attachedState, DataSourceMng.DataSourceItem localDSI)
	{		
		String type=action.param(0);
		
		GlobalState gs = Utils.getApplication(context);
		Configuration config=gs.getConfiguration();
		
		String loginControlID=action.param(1);
		String pwdControlID=action.param(2);
		
		// get the controls on which the login and password is stored
		ControlCT loginCT=FormManager.findIdentifierInTree(attachedState.getMainControl(), loginControlID);
		ControlCT pwdCT=FormManager.findIdentifierInTree(attachedState.getMainControl(), pwdControlID);
		
		// A missing login or password control shows the same failure dialog as an invalid value
		// and stops before any check.
		if(loginCT==null || pwdCT==null)
		{
			Log.w("BrineTec", "browseLogin(): login or password control not found in screen");
			
			// display a dialog
            AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(R.string.login_result);
            alertDialog.setMessage(context.getString(R.string.login_failure));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
            {
                  public void onClick(DialogInterface dialog, int which)
                  {
                        dialog.cancel();
                  }
            });
            alertDialog.show(); 
			return;
		}
		
		// Both fields must hold non-null String values; any other type counts as a login failure.
		if(loginCT.getFormField()==null || !(loginCT.getFormField() instanceof String)
				|| pwdCT.getFormField()==null || !(pwdCT.getFormField() instanceof String))
		{
			Log.w("BrineTec", "browseLogin(): invalid login or password type/value");
			
			// display a dialog
            AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(R.string.login_result);
            alertDialog.setMessage(context.getString(R.string.login_failure));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
            {
                  public void onClick(DialogInterface dialog, int which)
                  {
                        dialog.cancel();
                  }
            });
            alertDialog.show(); 
			
			return;
		}
		String login=(String)loginCT.getFormField();
		String pwd=(String)pwdCT.getFormField();
			
		String successScreen=action.param(3);
		
		// "external" reads the check URL from param(4); "mmdremote" does not use it.
		if(type.equals("external"))
		{
			String url=action.param(4);
			LoginMng.checkExternalLogin(context, loginControlID, pwdControlID, login, pwd, successScreen, url);
		}
		else if(type.equals("mmdremote"))
		{
			LoginMng.checkMMDRemoteLogin(context, loginControlID, pwdControlID, login, pwd, successScreen);
		}
		else
		{
			Log.w("BrineTec", "browseLogin(): unknown mode "+type);
		}
	}
	
	@SuppressLint("NewApi")
	public void setWebViewOpenFileCallback(ValueCallback<Uri> uploadMsg)
	{
        mWebViewFileUploadMsg = uploadMsg;
	}
	
	@SuppressLint("NewApi")
	public ValueCallback<Uri> getWebViewOpenFileCallback()
	{
		return mWebViewFileUploadMsg;
	}
	   
    @SuppressLint("NewApi")
	public void handleActionResult(Context context, int requestCode, int resultCode, Intent data)
	{
    	switch(requestCode)
    	{
    	case MMD_PAYPAL_PAYMENT_REQUEST:

    		// Without result data the payment result is ignored.
    		if(data!=null)
    			MMDPaypalPayment.handlePaymentResult((Activity)context, resultCode, data);
    		break;
    		
    	case ACTION_REQUEST_SELECT_FILE:
    		
    		if(data!=null) // The picture has been successfully picked
    		{
    			FormManager.handleFileSelected(context, data);
    		}
    		break;
    		
    	case ACTION_REQUEST_OPEN_VOICE_RECORDER:
    		
    		if(data!=null) // The recording has been returned
    		{
    			String friendlyPath=AudioMng.saveAudioToStandardLocation(context, data.getDataString());
    			if(friendlyPath!=null)
    			{
    				// display a dialog
    	            AlertDialog alertDialog;
    				alertDialog = new AlertDialog.Builder(context).create();
    	            alertDialog.setTitle(R.string.audiorecording);
    	            alertDialog.setMessage(context.getString(R.string.audiorecordingsuccess)+friendlyPath);
    	            alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
    	            {
    	                  public void onClick(DialogInterface dialog, int which)
    	                  {
    	                        dialog.dismiss();
    	                  }
    	            });
    	            alertDialog.show(); 
    			}
    			else // display an error message
    			{
    	            AlertDialog alertDialog;
    				alertDialog = new AlertDialog.Builder(context).create();
    	            alertDialog.setTitle(R.string.audiorecording);
    	            alertDialog.setMessage(context.getString(R.string.audiorecordingfailure));
    	            alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
    	            {
    	                  public void onClick(DialogInterface dialog, int which)
    	                  {
    	                        dialog.dismiss();
    	                  }
    	            });
    	            alertDialog.show(); 
    			}
    		}
    		break;
    		
    	case ACTION_REQUEST_OPEN_CAMERA:
    		
			// User has canceled the operation
			if(resultCode==Activity.RESULT_CANCELED)
			{
				// The row is not known any more when the app was restarted while the camera ran.
				if(mCapturedImageURI!=null)
					context.getContentResolver().delete(mCapturedImageURI, null, null);
			}
			else // Handle the picture taken by the user
			{
				// The saved copy is read from the media store row made in browseOpenCamera, so
				// that row must still exist here.
				String picturePath=BitmapHelper.savePictureToStandardLocation(context, mCapturedImageURI);			
				
				if(picturePath!=null)
				{
    				// display a dialog
    	            AlertDialog alertDialog;
    				alertDialog = new AlertDialog.Builder(context).create();
    	            alertDialog.setTitle(R.string.picturerecording);
    	            alertDialog.setMessage(context.getString(R.string.picturerecordingsuccess)+picturePath);
    	            alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
    	            {
    	                  public void onClick(DialogInterface dialog, int which)
    	                  {
    	                        dialog.dismiss();
    	                  }
    	            });
    	            alertDialog.show(); 
				}
				else// display an error message
    			{
					// delete the image if it has not been saved
					if(mCapturedImageURI!=null)
						context.getContentResolver().delete(mCapturedImageURI, null, null);
					
					AlertDialog alertDialog;
    				alertDialog = new AlertDialog.Builder(context).create();
    	            alertDialog.setTitle(R.string.picturerecording);
    	            alertDialog.setMessage(context.getString(R.string.picturerecordingfailure));
    	            alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
    	            {
    	                  public void onClick(DialogInterface dialog, int which)
    	                  {
    	                        dialog.dismiss();
    	                  }
    	            });
    	            alertDialog.show(); 					
    			}
			}
			
    		// Clearing the URI marks the capture as handled.
    		mCapturedImageURI=null;
    		break;
    				
    	case ACTION_REQUEST_OPEN_VIDEO_RECORDER:
    		
			// User has canceled the operation
			if(resultCode==Activity.RESULT_CANCELED)
			{
				if(mCapturedVideoURI!=null)
					context.getContentResolver().delete(mCapturedVideoURI, null, null);
			}
			else // Handle the video recorded by the user
			{
				// Save the video to the standard location
				String videoPath=VideoMng.saveVideoToStandardLocation(context, mCapturedVideoURI);			
				
				if(videoPath!=null)
				{
    				// display a dialog
    	            AlertDialog alertDialog;
    				alertDialog = new AlertDialog.Builder(context).create();
    	            alertDialog.setTitle(R.string.videorecording);
    	            alertDialog.setMessage(context.getString(R.string.videorecordingsuccess)+videoPath);
    	            alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
    	            {
    	                  public void onClick(DialogInterface dialog, int which)
    	                  {
    	                        dialog.dismiss();
    	                  }
    	            });
    	            alertDialog.show(); 
				}
				else// display an error message
    			{
					// delete the video if it has not been saved
					if(mCapturedVideoURI!=null)
						context.getContentResolver().delete(mCapturedVideoURI, null, null);
					
					AlertDialog alertDialog;
    				alertDialog = new AlertDialog.Builder(context).create();
    	            alertDialog.setTitle(R.string.videorecording);
    	            alertDialog.setMessage(context.getString(R.string.videorecordingfailure));
    	            alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
    	            {
    	                  public void onClick(DialogInterface dialog, int which)
    	                  {
    	                        dialog.dismiss();
    	                  }
    	            });
    	            alertDialog.show(); 					
    			}
			}
			
    		mCapturedVideoURI=null;
    		break;
    		
        case WEBVIEW_FILE_CHOOSER:
       	 {
       		 // The callback is only completed when data is present; with no data or no chosen Uri
       		 // it stays set.
       		 if(mWebViewFileUploadMsg!=null && data!=null)
	       	    {
	        	        Uri result = null;
	        	        if(data!=null)
	        	            result = data.getData();
	
	        	        if (result != null)
	        	        {
	            	            mWebViewFileUploadMsg.onReceiveValue(result);
	            	            // The callback is cleared once answered so a later result does not
	            	            // deliver a second value to it.
	            	            mWebViewFileUploadMsg = null;
	        	        }
	    	    }
       	 }
       	break;
    	}
    }
   	
	//****************** State machine management functions
	
	/** Triggers the activity to quit */
	public void exitApplication(Context context)
	{
		exitApplication(context, false);
	}
	
	/** Triggers the activity to quit
	 * @param restarting If true, this closing is made to prepare restarting the application
	 *                   afterward
	 * */	
	public void exitApplication(Context context, boolean restarting)
	{		
		Log.v("Make me Droid", "Application exit requested");
		
		// Set before finishing so code checking hasExited during teardown already sees the exit.
		this.hasExited=true;
				
		try
		{
			// RESULT_CLOSE_ALL goes back to the caller so each screen opened with
			// startActivityForResult can close in turn.
			finishActivityForResult(context);
			
			((Activity)context).setVisible(false);
			
			// end the application
			Utils._terminateApplication();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** Finish activity and return exit code
	 * */
	public void finishActivityForResult(Context context)
	{
		((Activity)context).setResult(StateMachine.RESULT_CLOSE_ALL);
		((Activity)context).finish();
	}
	
	public boolean hasExited()
	{
		return this.hasExited;
	}
	
    public void setExitStateId(Context context, String stateId)
    {
    	// The key comes from Utils.getSharedPrefsKey so reads and writes share the same file.
    	SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("exitStateId", stateId);

    	// Commit the edits in synchronous manner
    	editor.commit();
    	
		Log.v("Make me Droid", "Exit state changed to "+stateId);	
    }	
	
    public String getExitStateId(Context context)
    {
    	SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE);
    	// An empty string is returned when no exit state was ever stored, so no state id with
    	// content matches and back simply finishes.
    	return settings.getString("exitStateId", "");
    }
    
	/** Manages back button pressing
	 * @param context current activity
	 * @param state current state displayed in the activity
	 * 
	 * 	When pressing back twice, this method exits the application completely
	 * without restarting it. When back is pressed for the first time, a 
	 * notification is displayed to the user to inform of the need to press
	 * back again to exit the application.
	 * */
    public void backPressed(Context context, Configuration.State state)
    {
        /*
         * If the application is in the exit state, 
         * double back must be used to completely exit the application.
		*/  	
    	if(state!=null && state.id.equals(getExitStateId(context)))
    	{
	        long currentTime=System.currentTimeMillis();
	        // The first press, or any press more than 3000 ms after the previous attempt, only
	        // arms the exit and shows the toast. With previousExitAttemptTime at 0, the first
	        // press always takes this branch.
	        if((currentTime-previousExitAttemptTime)>EXIT_DOUBLE_TAP_DELAY_MS)
	        {
	        	// Only the arming press records its time, so the window is measured from it:
	        	// presses at 0 ms and 2500 ms exit, presses at 0 ms and 3500 ms re-arm instead.
	        	previousExitAttemptTime=currentTime;
	        	        	
	            toast=Toast.makeText(context, context.getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT); 			
	            toast.show();
	        }
	        else
	        {
	        	// The toast is static and may belong to an earlier activity; it is cancelled so
	        	// the hint does not linger after exit.
	        	if(toast!=null)
	        		toast.cancel();
	        	exitApplication(context);
	        }        
    	}
    	else
    	{
        	((Activity)context).finish();
    	}
    }
    
    /** Goes back a state
	 * @param context current activity  
     * */
    public void goBack(Context context, Configuration.State state)
    {
        /*
         * If the application is in the exit state, going back exits the application
		*/  	
    	if(state!=null && state.id.equals(getExitStateId(context)))
    	{
        	exitApplication(context);    	       
    	}
    	else
    	{
        	((Activity)context).finish();
    	}
    }
    
	// ************* Activity count management
	
	/** Notifies the state machine of a screen starting
	 * 
	 * Each time a screen is started, this method should
	 * be called.
	 */
	public void notifyNewState(Context context, Configuration.State state)
	{
		// Paired with the decrement in notifyLeavedState; the count only stays accurate if every
		// screen calls both exactly once.
		this.activityCount++;
		Log.v("Make me Droid", "Notification: state "+state.id+" starting");
		// Clearing the guard here is what re-enables browseShowScreen; a screen type that skips
		// notifyNewState leaves navigation locked.
		this.launchingActivity=false;
		
		// Check for update if not already checked
		GlobalState gs = Utils.getApplication(context);
		
		if(!gs.getUpdateService().checked())
			gs.getUpdateService().backgroundCheckForUpdate();
	}
	
	/** Notifies the state machine of a screen exiting
	 * 
	 * Each time a screen is finished, this method should
	 * be called.
	 */	
	public boolean notifyLeavedState(Context context, Configuration.State state)
	{
		this.activityCount--;
		Log.v("Make me Droid", "Notification: state "+state.id+" stopping");
		
		return true;
	}
	
    public int getActivityCount()
    {
    	return this.activityCount;
    }	
    
	/**
	 * Provides access to the main and slide menu controls 
	 *
	 */
	public interface ControlCapableState
	{
		/**
		 * @return The main control displayed in the activity
		 */
		public ControlCT getMainControl();
		/**
		 * @return The hierarchy of controls attached to the slide menu of the activity
		 */
		public ControlCT getSlidingMenuControl();
	}
    
    /** This interface provides access to the root 
     * sliding menu control.
     *  
     *
     */
    public interface SlidingMenuCapableState
    {
    	/**@return The sliding menu control available in the activity
    	 * */
    	public ControlCT getSlidingMenuControl();
    }
}
