/*
 * Sends a named form's field values to a storage server, an email endpoint or a web page; loads
 * pages of stored form records into a data source; and attaches an image picked for a form.
 * Sending walks the current state's control tree to find the form container, collects every
 * control that has an id into an ordered map, then runs a background task that uploads attached
 * images, tries the configured servers in order and, on success, stores the merged record in
 * GlobalState. prepareSelectFile must run before handleFileSelected, because the pending action
 * lives in a static field. The static progressDialog is opened by sendFormCore and closed by
 * SendFormTask.
 */
package com.brinetec.key8a84329e.model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.ct.ContainerCT;
import com.brinetec.key8a84329e.controls.ct.ContainerCT.AttachedFormItem;
import com.brinetec.key8a84329e.controls.ct.ContainerCT.AttachedFormItemType;
import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;
import com.brinetec.key8a84329e.model.DataSourceMng.DataSourceFetch;
import com.brinetec.key8a84329e.model.DataSourceMng.DataSourceItem;
import com.brinetec.key8a84329e.model.DataSourceMng.DataSourceOperation;
import com.brinetec.key8a84329e.model.DataSourceMng.DataSourceReceiver;
import com.brinetec.key8a84329e.model.DataSourceMng.SortDirection;
import com.brinetec.key8a84329e.model.RemoteStorageMng.RemoteStorageFileType;
import com.brinetec.key8a84329e.model.RemoteStorageMng.RemoteStorageInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FormManager {

	/**
	 * Only one dialog reference is kept, so each new send replaces the one that SendFormTask will
	 * cancel.
	 */
	public static ProgressDialog progressDialog = null;
	/**
	 * Keeps the most recent fetch so stopFetchingFormDataSource can cancel it; it stays null until
	 * fetchFormDataSource has been called.
	 */
	static FetchFormTask fetchFormTask = null;
	private static DataSourceMng dsm;

	/**
	 * Longest side, in pixels, passed to BitmapHelper when shrinking a picked image for its
	 * preview.
	 */
	public static final int PREVIEW_BITMAP_MAX_SIDE_SIZE = 300;

	/**
	 * Action params: 0 is the form name, 1 the destination ("mmddb", "email" or "webpage"), 2 the
	 * screen shown after success, and 3 the email address or page URL for the last two
	 * destinations. Any other destination is only logged.
	 */
	public static void sendForm(Context context, StateMachine.ControlCapableState attachedState, Action action) {
		String formName = action.param(0);
		String operation = action.param(1);
		String afterSendingScreen = action.param(2);
		if(operation.equals("mmddb")) {
			sendFormToOnlineStorage(context, operation, attachedState, formName, afterSendingScreen);
		} else if(operation.equals("email")) {
			String destinationEmail = action.param(3);
			sendFormToEmail(context, operation, attachedState, formName, afterSendingScreen, destinationEmail);
		} else if(operation.equals("webpage")) {
			String webPage = action.param(3);
			sendFormToWebPage(context, operation, attachedState, formName, afterSendingScreen, webPage);
		} else {
			Log.e("Make me Droid", "Trying to send form to unknown location " + operation + ".");
		}
	}
	
	/**
	 * Each of the three wrappers passes empty strings for the arguments its destination doesn't
	 * use, so sendFormCore keeps one signature.
	 */
	public static void sendFormToOnlineStorage(Context context, String operation, StateMachine.ControlCapableState attachedState, 
			String formName, String afterSendingScreen) {
		sendFormCore(context, operation, attachedState, formName, afterSendingScreen, "", "");
	}
	
	public static void sendFormToEmail(Context context, String operation, StateMachine.ControlCapableState attachedState, 
			String formName, String afterSendingScreen, String destinationEmail) {
		sendFormCore(context, operation, attachedState, formName, afterSendingScreen, destinationEmail, "");
	}
	
	public static void sendFormToWebPage(Context context, String operation, StateMachine.ControlCapableState attachedState, 
			String formName, String afterSendingScreen, String webPage) {
		sendFormCore(context, operation, attachedState, formName, afterSendingScreen, "", webPage);
	}
	
	/**
	 * The dialog is shown before execute() so that it already exists when the task's
	 * onProgressUpdate cancels it.
	 */
	private static void sendFormCore(Context context, String operation, StateMachine.ControlCapableState attachedState, 
			String formName, String afterSendingScreen, String destinationEmail, String webPage) {
		if(attachedState == null) {
			Log.e("Make me Droid", "No attached stated found to send form. Stopping.");
			return;
		}
		
		// Find form container from mainControl tree
		ControlCT mainControl = attachedState.getMainControl();
		// findFormInTree returns only a ContainerCT or null, so the cast holds.
		ContainerCT formContainer = (ContainerCT)findFormInTree(mainControl, formName);	

		if(formContainer == null) {
			Log.e("Make me Droid", "Form " + formName + " was not found in state");
			return;
		}
		
		// Insertion order is depth-first, parent before children. If two controls share an id, the
		// later value replaces the earlier one but keeps the earlier position.
		LinkedHashMap<String, Object> fieldMap = new LinkedHashMap<String, Object>();

		// Gather information to send
		fillFormFields(formContainer, fieldMap);

		// Send information
		SendFormTask t = new SendFormTask(context, operation, formName, formContainer, fieldMap, afterSendingScreen, destinationEmail, webPage);
		// Indeterminate and not cancelable, so the user can't dismiss it; only SendFormTask closes
		// it.
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.sending_request_please_wait), true, false);
		t.execute();
	}

	/**
	 * The task reads the size of dsm's current list as its start index, so repeated calls request
	 * the following page.
	 */
	public static void fetchFormDataSource(DataSourceMng.DataSourceReceiver dsr, DataSourceMng dsm, DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch) {
		FormManager.dsm = dsm;
		
		fetchFormTask = new FetchFormTask(dsr, dsm, dso, fetch);
		fetchFormTask.execute();
	}
	
	public static void stopFetchingFormDataSource() {
		Log.v("Make me Droid", "Cancelling form data source fetching");
		// cancel(false) doesn't interrupt a request in progress, but AsyncTask skips
		// onProgressUpdate after cancellation, so the result is not appended.
		fetchFormTask.cancel(false);
	}

	// Find form container from mainControl tree
	public static ControlCT findFormInTree(ControlCT ct, String formName) {

		// Only containers are matched and descended into. The search is pre-order and
		// case-insensitive, and the first match wins. Every container's control is cast to
		// FreeLayoutState.Container.
		if ( ct instanceof ContainerCT) {
			ContainerCT container = (ContainerCT) ct;

			if(((FreeLayoutState.Container)container.control).formName.equalsIgnoreCase(formName)) 
				return container;

			for (int i = 0; i < container.children.size(); i++) {
				ControlCT c = findFormInTree(container.children.get(i), formName);
				if(c != null) 
					return c;
			}
		}

		return null;
	}

	public static ControlCT findIdentifierInTree(ControlCT ct, String identifier) {

		// Unlike findFormInTree, every control's id is compared, including leaves; the first
		// case-insensitive match in pre-order wins.
		if(ct.control.id.equalsIgnoreCase(identifier)) {
			return ct;
		}
		
		if ( ct instanceof ContainerCT) {
			ContainerCT container = (ContainerCT) ct;

			for (int i = 0; i < container.children.size(); i++) {
				ControlCT c = findIdentifierInTree(container.children.get(i), identifier);
				if(c != null) 
					return c;
			}
		}

		return null;
	}
	
	public static void fillFormFields(ControlCT ct, LinkedHashMap<String, Object> map) {
		// Send info only if it has an ID
		if(!ct.control.id.equals("")) {
			map.put(ct.control.id, ct.getFormField());
		}

		if ( ct instanceof ContainerCT) {
			ContainerCT container = (ContainerCT) ct;

			for (int i = 0; i < container.children.size(); i++) {
				fillFormFields(container.children.get(i), map);
			}
		}		
	}
	
	/**
	 * Set by prepareSelectFile and read by handleFileSelected. It is not reset after use, so a
	 * later result reuses the same action.
	 */
	private static SelectFileItem fileSelectionInProgress = null;
	
	public static void prepareSelectFile(Context context, Action action, StateMachine.ControlCapableState attachedState) {
		// Memorize required operations to do when file chosen is received
		fileSelectionInProgress = new SelectFileItem();
		fileSelectionInProgress.action = action;
		fileSelectionInProgress.attachedState = attachedState;
	} 

	/**
	 * Action params: 1 is the form name, 2 the key under which the file is attached, 3 the id of
	 * the preview control. A URI in the intent is stored as PICTURE, and a Bitmap in the "data"
	 * extra as BITMAP. Extras without a Bitmap attach nothing and show no preview.
	 */
	public static void handleFileSelected(Context context, Intent data) {
		if(fileSelectionInProgress == null) {
			Log.e("BrineTec", "handleFileSelected error: fileSelectionInProgress has not been set!");
			return;
		}

		String formName = fileSelectionInProgress.action.param(1);
		String idInForm = fileSelectionInProgress.action.param(2);
		String previewId = fileSelectionInProgress.action.param(3);

		// Find form container from mainControl tree
		ControlCT mainControlCT = fileSelectionInProgress.attachedState.getMainControl();
		ContainerCT formCT = (ContainerCT)findFormInTree(mainControlCT, formName);
		
		if(formCT == null) {
			return;
		}
		
		if(data == null) {
			Log.e("BrineTec", "handleFileSelected error: returned intent is null!");
			return;
		}

		Bitmap previewBitmap = null;

		if(data.getData() != null) {
			Uri fileURI = data.getData();
			InputStream is = BitmapHelper.getResizedBitmapISFromUri(context, fileURI, PREVIEW_BITMAP_MAX_SIDE_SIZE);
			previewBitmap = BitmapHelper.getBitmapFromInputStream(is);
			// Only the URI is stored; SendFormTask uploads the file later, when the form is sent.
			formCT.setAdditionalFormData(idInForm, ContainerCT.AttachedFormItemType.PICTURE, fileURI);

		} else if(data.getExtras() != null) {
			if(data.getExtras().get("data") instanceof Bitmap) {
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				InputStream is = BitmapHelper.getResizedBitmapISFromBitmap(context, bitmap, PREVIEW_BITMAP_MAX_SIDE_SIZE);
				previewBitmap = BitmapHelper.getBitmapFromInputStream(is);
				formCT.setAdditionalFormData(idInForm, ContainerCT.AttachedFormItemType.BITMAP, bitmap);
			}
		} else {
			Log.e("BrineTec", "handleFileSelected error: Unknown returned format!");
			return;
		}

		ControlCT previewCT = findIdentifierInTree(mainControlCT, previewId);
		// The preview is set only if the preview control exists and an image was decoded.
		if(previewCT != null && previewBitmap != null) {
			previewCT.setPreview(previewBitmap);
		}
	}

	/**
	 * doInBackground builds a listform request and reports "found", "empty" or "error";
	 * onProgressUpdate handles that result on the UI thread.
	 */
	static class FetchFormTask extends AsyncTask<Void, String, Void> {
		Context context;
		DataSourceOperation dso;
		DataSourceReceiver dsr;
		DataSourceMng dsm;
		DataSourceFetch fetch;
		String response;

		public FetchFormTask(DataSourceReceiver dsr, DataSourceMng dsm, DataSourceOperation dso, DataSourceFetch fetch) {
			super();
			this.context = dsm.getContext();
			this.dsr = dsr;
			this.dso = dso;
			this.dsm = dsm;
			this.fetch = fetch;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			boolean sent = false;

			// Retrieving information from DataSourceOperation
			String formName = dso.action.param(0);

			GlobalState gs = Utils.getApplication(context);

			// With no network the task reports "empty", which notifies the receiver without adding
			// items.
			if(Utils.isNetworkAvailable(context)) {

				// Servers are tried in list order. A null reply moves on to the next server; any
				// reply ends the loop, so a reply without "success" gives "error" without trying
				// the rest.
				for(int i=0; i<gs.getConfiguration().serverList.size(); i++) {
					String serverUrl = gs.getConfiguration().serverList.get(i).url;

					String account = context.getString(R.string.account);
					String appKey = context.getString(R.string.app_key);

					String url = serverUrl + "/remoting/listform.php";

					url = url + "?account=" + account;
					url = url + "&appkey=" + appKey;
					url = url + "&formname=" + URLEncoder.encode(formName);
					// The start index is the number of items already loaded: with 20 loaded, si=20
					// asks for the next page of fetch.DATA_FETCHING_COUNT items.
					int startIndex = 0;
					if(dsm.getDataSourceList() != null) {
						startIndex = dsm.getDataSourceList().items.size();
					}
					url = url + "&si=" + startIndex;
					url = url + "&cnt=" + fetch.DATA_FETCHING_COUNT;
					url = url + "&s=" + URLEncoder.encode(fetch.search);
					url = url + "&sort=" + URLEncoder.encode(fetch.sort);
					// 0 means ascending; any other direction is sent as 1.
					url = url + "&sortdir=" + (fetch.sortDirection == SortDirection.SORT_ASCENDING ? 0 : 1);
					// Filters are numbered from zero: fcount=2 is followed by f0c, f0v, f1c and
					// f1v.
					url = url + "&fcount=" + fetch.filters.size();
					for(int f=0;f<fetch.filters.size(); f++) {
						url = url + "&f" + f + "c=" + URLEncoder.encode(fetch.filters.get(f).criteria);
						url = url + "&f" + f + "v=" + URLEncoder.encode(fetch.filters.get(f).value);
					}

					System.out.println("Requesting form, si=" + startIndex);
					
					ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);
					if(baos == null) {
						// No answer from this server, try the next one
						continue;
					}
					// Kept in a field so that onProgressUpdate can parse it on the UI thread.
					response = baos.toString();

					if(response.startsWith("success")) {	
						publishProgress("found");
						sent = true;
					}

					break;

				}

				if (!sent) {
					// What to do if not found
					publishProgress("error");
				}
			} else {
				publishProgress("empty");
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(final String ... result) {
			String res = result[0];

			if(res.equals("found")) {
				// Drops the 7-character prefix: "success{...}" becomes "{...}" before it is
				// appended to the list.
				response = response.substring("success".length());
				JSONHTTPDataSourceManager.appendResponseToDataSourceList(dsm, response);
				dsm.notifyDataSourceReceived();
			} else if(res.equals("empty")) {
				dsm.notifyDataSourceReceived();
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(R.string.something_happened);
				alertDialog.setMessage(context.getString(R.string.request_could_not_be_sent));
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dsm.notifyDataSourceReceived();
					} });
				alertDialog.show();
			}

			// Cleared for every outcome, even though in the error case the receiver is notified
			// only after OK is tapped.
			dso.executing = false;

		}
	};

	static class SendFormTask extends AsyncTask<Void, String, Void> {
		Context context;
		String destination;
		ContainerCT formContainer;
		LinkedHashMap<String, Object> fieldMap;
		String formName;
		String afterSendingScreen;
		String destinationEmail;
		String webPage;
		JSONObject json;
		JSONObject responseJson = null;

		public SendFormTask(Context context, String destination, String formName, ContainerCT formContainer, LinkedHashMap<String, Object> fieldMap, String afterSendingScreen, String destinationEmail, String webPage) {
			super();
			this.context = context;
			this.destination = destination;
			this.formContainer = formContainer;
			this.fieldMap = fieldMap;
			this.formName = formName;
			this.afterSendingScreen = afterSendingScreen;
			this.destinationEmail = destinationEmail;
			this.webPage = webPage;
		}


		@Override
		protected Void doInBackground(Void... voids) {
			boolean sent = false;
			boolean noHandler = false;
			
			GlobalState gs = Utils.getApplication(context);
			
			for(int i=0; i<gs.getConfiguration().serverList.size(); i++) {
				String serverUrl = gs.getConfiguration().serverList.get(i).url;

				// Sending additional files first
				String account = context.getString(R.string.account);
				String appKey = context.getString(R.string.app_key);
				String deviceID = Utils.getDeviceId(context);
				
				// Attachments are uploaded to the current server before the form, and each PICTURE
				// or BITMAP entry in fieldMap is replaced by the returned path under its key. A
				// failed upload reports an error and ends the task without trying other servers.
				if(formContainer.attachedFormItems != null) {
					Iterator<String> it = formContainer.attachedFormItems.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						AttachedFormItem item = formContainer.attachedFormItems.get(key);
						if(item.type == AttachedFormItemType.PICTURE || item.type == AttachedFormItemType.BITMAP) {
							RemoteStorageInfo rsi = new RemoteStorageInfo();
							rsi.serverURL = serverUrl;
							rsi.account = account;
							rsi.appKey = appKey;
							rsi.deviceID = deviceID;
							
							if(item.type == AttachedFormItemType.PICTURE) {
								rsi.type = RemoteStorageFileType.PICTURE;
							} else {
								rsi.type = RemoteStorageFileType.BITMAP;
							}
							rsi.source = item.value;
							
							String stdFilePath = RemoteStorageMng.sendFileOnline(context, rsi);
							if(stdFilePath == null) {
								publishProgress("error");
								return null;
							}
							fieldMap.put(key, stdFilePath);
						}
					}
				}

				// Built after the uploads so that the JSON contains the stored file paths, not the
				// raw attachments.
				json = new JSONObject(fieldMap);

				String url = null;

				if(destination.equals("mmddb")) {
					url = serverUrl + "/remoting/sendform.php";
					url = url + "?account=" + account;
					url = url + "&appkey=" + appKey;
					url = url + "&deviceID=" + deviceID;
					url = url + "&formname=" + URLEncoder.encode(formName);
					url = url + "&form=" + URLEncoder.encode(json.toString());
				} else if(destination.equals("email")) {
					url = serverUrl + "/remoting/sendformemail.php";
					url = url + "?account=" + account;
					url = url + "&appkey=" + appKey;
					url = url + "&deviceID=" + deviceID;
					url = url + "&formname=" + URLEncoder.encode(formName);
					url = url + "&destemail=" + URLEncoder.encode(destinationEmail);
					url = url + "&form=" + URLEncoder.encode(json.toString());
				} else if(destination.equals("webpage")) {
					// The given page replaces the server URL, so every pass of the server loop
					// requests the same page.
					url = webPage;
					url = url + "?account=" + account;
					url = url + "&appkey=" + appKey;
					url = url + "&deviceID=" + deviceID;
					url = url + "&formname=" + URLEncoder.encode(formName);
					url = url + "&form=" + URLEncoder.encode(json.toString());
				} else {
					noHandler = true;
					publishProgress("error");
				}


				if(!noHandler) {
					ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);
					if(baos == null) {
						// No answer from this server, try the next one
						continue;
					}
					String response = baos.toString();

					System.out.println(response);

					// Text after "success" is parsed as a JSON object. If it doesn't parse,
					// responseJson stays null and the send still counts as successful.
					if(response.startsWith("success")) {	
						String responseJSONString = response.substring("success".length());
						try {
							  responseJson = new JSONObject(responseJSONString);
							  Log.i("BrineTec", "JSON object found in response.");
						} catch (JSONException e) {
							  // Invalid or null content
							Log.i("BrineTec", "No JSON object in response.");
						}
						publishProgress("found");
						sent = true;
					}

					// Any reply from a server ends the loop, whether or not it begins with
					// "success".
					break;
				}
			}

			if (!sent) {
				// What to do if not found
				publishProgress("error");
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(final String ... result) {
			String action = result[0];
			final GlobalState gs = Utils.getApplication(context);

			if(action.equals("found")) {
				progressDialog.cancel();
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(R.string.information_sent);
				alertDialog.setMessage(context.getString(R.string.data_successfully_sent));
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

						// Once OK is tapped, the record is built from the sent fields and then
						// overlaid with the first object of the reply's "items" array, whose
						// values replace those under the same keys.
						DataSourceItem dsi = new DataSourceItem();
						try {
							for(Iterator<?> iter = json.keys(); iter.hasNext();) {
								String key = (String) iter.next();
								dsi.put(key, json.get(key));
							}
						} catch (JSONException e) {
							// Invalid or null content
							Log.e("BrineTec", "Invalid JSON content in sendForm task.");
						}
								
						if(responseJson != null) {
							try {
								JSONObject items = responseJson.getJSONArray("items").getJSONObject(0);
								for(Iterator<?> iter = items.keys(); iter.hasNext();) {
									String key = (String) iter.next();
									dsi.put(key, items.get(key));
								}
							} catch (JSONException e) {
								Log.e("BrineTec", "Invalid JSON response content in sendForm task.");
							}  catch(Exception e) {
								Log.e("BrineTec", "Invalid JSON response content in sendForm task.");
							}
						}
						
						// Stored for the next screen, which can take it once through
						// getDataSourceItem.
						gs.setDataSourceItem(dsi);

						// Navigation happens only when a screen name was given; otherwise the
						// current screen stays.
						if(afterSendingScreen != null && !afterSendingScreen.equals("")) {
							gs.getStateMachine().browseShowScreen(context, afterSendingScreen, null);
						}
					} });
				alertDialog.show();
			} else {
				progressDialog.cancel();
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(R.string.something_happened);
				alertDialog.setMessage(context.getString(R.string.request_could_not_be_sent));
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					} });
				alertDialog.show();
			}
		}
	};
	
	/**
	 * Pending file pick: the action holding the form name, key and preview id, plus the state
	 * whose control tree holds the form.
	 */
	public static class SelectFileItem {
		public Action action;
		public StateMachine.ControlCapableState attachedState;
	}

	public static String convertCalendarToDateString(Context context, Calendar c) { 
		return DateFormat.getDateFormat(context).format(c.getTime());
	}
	
	public static String convertCalendarToTimeString(Context context, Calendar c) { 
		return DateFormat.getTimeFormat(context).format(c.getTime());
	}
	
	public static String convertSpecialFieldToString(Context context, String sourceStr) {
		try{
			if(sourceStr.startsWith("date://")) {
				// The value is parsed as an int, so it must lie within the int range; it is
				// widened to long before being multiplied by 1000.
				long unixTimestamp = Integer.parseInt(sourceStr.substring(7));
				Calendar c = new GregorianCalendar();
				c.setTimeInMillis(1000 * unixTimestamp);
				sourceStr = convertCalendarToDateString(context, c);
			} else if(sourceStr.startsWith("time://")) {
				int timeSec = Integer.parseInt(sourceStr.substring(7));
				// For example, 37800 gives hour 37800/3600 = 10 and minute (37800 - 36000)/60 =
				// 30, so 10:30; leftover seconds are dropped.
				int hour = timeSec / 3600; 
				int minute = (timeSec - hour * 3600) / 60;
				
				Calendar c = new GregorianCalendar();
				c.setTimeInMillis(0);
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minute);
				sourceStr = convertCalendarToTimeString(context, c);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return sourceStr;
	}
}
