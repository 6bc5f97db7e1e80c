/*
 * Checks login credentials against a remote server in the background while a non-cancelable
 * progress dialog is shown. On success it stores the credentials and opens a success screen;
 * otherwise it shows an alert. There are two variants. The external check sends login and pwd to a
 * URL given by the caller. The remote check sends them, with the account and app key from string
 * resources, to "/remoting/login.php" on each configured server in turn. Both tasks parse the JSON
 * body: a "result" of "loginok" maps to "found", "loginfailed" maps to "invalid", and anything
 * else maps to "error". The static progressDialog is shared: the check methods set it and the
 * reporting task cancels it, so a second check started before the first reports replaces the
 * reference.
 */
package com.brinetec.key8a84329e.model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.brinetec.key8a84329e.R;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMng
{
	/**
	 * Set by checkExternalLogin and checkMMDRemoteLogin, and cancelled in the tasks'
	 * onProgressUpdate before any result is handled.
	 */
	public static ProgressDialog progressDialog = null;

	/**
	 * loginControlID and pwdControlID become the keys under which the credentials are saved when
	 * the check succeeds. successScreen is the screen opened afterwards.
	 */
	public static void checkExternalLogin(Context context,String loginControlID,String pwdControlID,String login,String pwd,String successScreen,String externalURL)
	{
		CheckExternalLoginTask t = new CheckExternalLoginTask(context,loginControlID,pwdControlID,login,pwd,successScreen,externalURL);
		// Indeterminate and not cancelable, so only the task can close it. It is shown before
		// execute so that it exists when onProgressUpdate cancels it.
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.login_in_please_wait), true, false);		
		t.execute();
	}
	/**
	 * Same flow as checkExternalLogin, but the server URLs come from the application configuration
	 * instead of the caller.
	 */
	public static void checkMMDRemoteLogin(Context context,String loginControlID,String pwdControlID,String login,String pwd,String successScreen)
	{
		CheckMMDRemoteLoginTask t = new CheckMMDRemoteLoginTask(context,loginControlID,pwdControlID,login,pwd, successScreen);
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.login_in_please_wait), true, false);		
		t.execute();
	}
	
	/**
	 * Memorize login and password (just after login result is OK)
	 * 
	 * @param context
	 * @param loginControlID
	 * @param pwdControlID
	 * @param login
	 * @param pwd
	 */
	private static void saveCredentials(Context context,String loginControlID, String pwdControlID,String login, String pwd)
	{
		
		// The preferences file name comes from Utils.getSharedPrefsKey. MODE_PRIVATE limits it to
		// this app.
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Keys combine a fixed prefix with the control ID. Control IDs "user1" and "pass1" give
		// "credLoginuser1" and "credPwdpass1". Both values are stored as given.
		editor.putString("credLogin"+loginControlID, login);
		editor.putString("credPwd"+pwdControlID, pwd);

		// commit writes synchronously on the UI thread; its boolean result is not checked.
		editor.commit();
	}	
	/**
	 * Tries the login key first and then the password key for the same control ID, and returns
	 * whichever exists, or null if neither does. For example, "pass1" finds nothing under
	 * "credLoginpass1" and falls back to "credPwdpass1".
	 */
	public static String getStoredInformation(Context context,String controlID)
	{
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE);
		String value;

		value=settings.getString("credLogin"+controlID, null);
		if(value==null)
		{
			value=settings.getString("credPwd"+controlID, null);
			if(value!=null)
				return value;
		}
			
		return value;		
	}
	
	/**
	 * The result is carried from the worker thread to the UI thread as a status word through
	 * publishProgress. No value is returned from doInBackground.
	 */
	static class CheckExternalLoginTask extends AsyncTask<Void, String, Void>
	{		
		Context context;
		String login, pwd,successScreen,externalURL,loginControlID,pwdControlID;
			
		JSONObject responseJson;		
		String response;

		
		public CheckExternalLoginTask(Context context,String loginControlID, String pwdControlID,String login,String pwd,String successScreen,String externalURL)
		{
			this.context = context;
			this.loginControlID = loginControlID;
			this.pwdControlID = pwdControlID;
			this.login = login;
			this.pwd = pwd;		
			this.successScreen = successScreen;
			this.externalURL = externalURL;
		}
		@Override
		protected Void doInBackground(Void... params)
		{			
			// prepare request
			String url = this.externalURL;
			// "?login=" is appended unconditionally, so externalURL is expected to have no query
			// string of its own.
			url+="?login="+URLEncoder.encode(this.login);
			url+="&pwd="+URLEncoder.encode(this.pwd);
			
			Log.d("BrineTec","Check login url="+this.externalURL);
				
			// and send
			ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);
			
			if(baos!=null)
			{				
				response = baos.toString();
				
				Log.d("BrineTec","response="+response);
				
				// get JSON object if any
				try
				{
					// The JSONObject constructor throws if the body is not a JSON object, and
					// getString throws if "result" is missing. Both cases land in the catch as
					// "error".
					responseJson = new JSONObject(response);
					
					
					Log.i("BrineTec","JSON object found in response.");				
					
					String result = responseJson.getString("result");					
						
				    if(result.equals("loginok")==true)
						this.publishProgress("found");
				    else if(result.equals("loginfailed")==true)
				    	this.publishProgress("invalid");
				    else
				    	this.publishProgress("error");
				}
				catch (JSONException e)
				{
					Log.i("BrineTec","No JSON object in response.");
					this.publishProgress("error");
				}
			}
			else
			{
				Log.e("BrineTec","CheckExternalLoginTask: response is empty");
				this.publishProgress("error");
			}


			return null;
		}				
		@Override
		protected void onProgressUpdate(String... result)
		{
			String res = result[0];
			
			// The shared dialog is cancelled first, whatever the outcome.
			progressDialog.cancel();
			
			if(res.equals("found"))
			{				
				// Credentials are saved only after a "loginok" answer, so a failed attempt leaves
				// any earlier saved values in place.
				saveCredentials(this.context,this.loginControlID, this.pwdControlID,this.login,this.pwd);
				
				// launch  screen
				GlobalState gs = Utils.getApplication(this.context);
				// Navigation goes through the application's state machine, with null as its third
				// argument.
				gs.getStateMachine().browseShowScreen(this.context, this.successScreen, null);				
			}
			else if(res.equals("invalid"))
			{
				// A rejected login only shows a message; the user stays on the current screen.
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this.context).create();
				alertDialog.setTitle(R.string.login_result);
				alertDialog.setMessage(this.context.getString(R.string.wrong_login));  
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
				{
				      public void onClick(DialogInterface dialog, int which)
				      {										
				          dialog.cancel();
				      }
				    });	
				alertDialog.show();				
			}
			else
			{
				// Covers a null download, a non-JSON body and any "result" other than the two
				// known values.
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this.context).create();
				alertDialog.setTitle(R.string.login_result);
				alertDialog.setMessage(this.context.getString(R.string.login_failure));  
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
				{
				      public void onClick(DialogInterface dialog, int which)
				      {										
				          dialog.cancel();
				      }
				    });	
				alertDialog.show();
			}
		}			
	}
	

	/**
	 * Same result handling as CheckExternalLoginTask, but it walks the configured server list. The
	 * first server that returns a body decides the outcome.
	 */
	static class CheckMMDRemoteLoginTask extends AsyncTask<Void, String, Void>
	{		
		Context context;
		String login, pwd,successScreen,loginControlID,pwdControlID;
			
		JSONObject responseJson;		
		String response;

		
		public CheckMMDRemoteLoginTask(Context context,String loginControlID, String pwdControlID,String login,String pwd,String successScreen)
		{
			this.context = context;
			this.loginControlID = loginControlID;
			this.pwdControlID = pwdControlID;
			this.login = login;
			this.pwd = pwd;		
			this.successScreen = successScreen;
		}
		@Override
		protected Void doInBackground(Void... params)
		{			
			// The server list is read from the global configuration on the worker thread.
			GlobalState gs = Utils.getApplication(context);
			
			// read the app keys
			String account = context.getString(R.string.account);
			// Account and app key come from string resources and go into the URL without encoding;
			// login and pwd are URL-encoded.
			String appkey = context.getString(R.string.app_key);
			
			// Try all possible servers
			for(int i=0; i<gs.getConfiguration().serverList.size();i++)
			{
				String url = gs.getConfiguration().serverList.get(i).url;
				url +="/remoting/login.php";
				url += "?account="+account;
				url += "&appkey="+appkey;
				url += "&login="+URLEncoder.encode(this.login);
				// The password is added last, into a separate string, and url keeps only the part
				// without it.
				String urlRequest = url+"&pwd="+URLEncoder.encode(this.pwd);
				
				// and send
				ByteArrayOutputStream baos = Utils.getRemoteUTF8File(urlRequest);
			
				if(baos==null)
				{
					Log.e("BrineTec","CheckMMDRemoteLoginTask: response is empty");
					// Only the last server's silence is an error; the next server is tried first.
					if(i==gs.getConfiguration().serverList.size()-1)
						this.publishProgress("error");
					continue;
				}
								
				response = baos.toString();
				
				Log.d("BrineTec","response="+response);
				
				// get JSON object if any
				try
				{
					responseJson = new JSONObject(response);
					
					
					Log.i("BrineTec","JSON object found in response.");				
					
					// Any answer from a server ends the loop, even an "error" one, so later
					// servers are not tried after a reply that cannot be parsed.
					String result = responseJson.getString("result");					
						
				    if(result.equals("loginok")==true)
						this.publishProgress("found");
				    else if(result.equals("loginfailed")==true)
				    	this.publishProgress("invalid");
				    else
				    	this.publishProgress("error");
				}
				catch (JSONException e)
				{
					Log.i("BrineTec","No JSON object in response.");
					this.publishProgress("error");
				}
				
				// A server answered, stop trying
				break;
			}
			
			return null;
		}				
		@Override
		protected void onProgressUpdate(String... result)
		{
			String res = result[0];
			
			// Cancelled before branching, just as in the external variant.
			progressDialog.cancel();
			
			if(res.equals("found"))
			{				
				// Saved under the same keys as the external check, so getStoredInformation reads
				// either variant's result.
				saveCredentials(this.context,this.loginControlID, this.pwdControlID,this.login,this.pwd);
				
				// launch  screen
				GlobalState gs = Utils.getApplication(this.context);
				gs.getStateMachine().browseShowScreen(this.context, this.successScreen, null);				
			}
			else if(res.equals("invalid"))
			{
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this.context).create();
				alertDialog.setTitle(R.string.login_result);
				alertDialog.setMessage(this.context.getString(R.string.wrong_login));  
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
				{
				      public void onClick(DialogInterface dialog, int which)
				      {										
				          dialog.cancel();
				      }
				    });	
				alertDialog.show();				
			}
			else
			{
				// Reached for a non-JSON body, an unknown result, or silence from the last server.
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this.context).create();
				alertDialog.setTitle(R.string.login_result);
				alertDialog.setMessage(this.context.getString(R.string.login_failure));  
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
				{
				      public void onClick(DialogInterface dialog, int which)
				      {										
				          dialog.cancel();
				      }
				    });	
				alertDialog.show();
			}
		}			
	}

}
