/*
 * Downloads a file by HTTP GET into a "download" folder on external storage. It then either opens
 * the file in an app matching its MIME type or shows a toast with the saved path. downloadAndOpen
 * flags any earlier task to stop and starts a new DownloadTask, which it keeps in the static task
 * field. Cancellation is cooperative: a flag set by cancel() or by the progress dialog is checked
 * in the copy loop, and a partly written file stays on disk. The task reports "start", "success",
 * "cancelled" or "error" through publishProgress; the UI thread shows and dismisses the dialog and
 * acts on the result.
 */
package com.brinetec.key8a84329e.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.brinetec.key8a84329e.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MMDDownloadManager
{

	/**
	 * The latest task. The progress dialog's cancel listener flags whichever task this refers to
	 * at that moment.
	 */
	static DownloadTask task = null;			
	
	public static void downloadAndOpen(Context context,String fileURL,boolean openAfterDownload)
	{
		// Stops any running download before starting the next, so only one task writes at a time
		// through this manager.
		cancel();		
		task = new DownloadTask(context,fileURL,openAfterDownload);
		task.execute();
		
	}	
	
	
	/**
	 * Only sets the flag and drops the reference. The running task continues until its copy loop
	 * next checks the flag.
	 */
	public static void cancel()
	{
		if(task!=null)
		{
			task.cancelling = true;
			task = null;
		}
	}	
	
	static class DownloadTask extends AsyncTask<Void, String, Void>
	{

		Context context;
		String fileURL;
		boolean openAfterDownload;
		ProgressDialog progressDialog = null;
		/**
		 * Set from the UI thread by cancel() or the dialog, and read on the worker thread between
		 * chunks.
		 */
		boolean cancelling = false;
		/**
		 * Assigned before the copy starts and used by the success branch to open or report the
		 * file.
		 */
		Uri writtenFileUri = null;

		
		public DownloadTask(Context context,String fileURL,boolean openAfterDownload)
		{
			this.context = context;
			this.fileURL = fileURL;
			this.openAfterDownload = openAfterDownload;
			
			
		}
		@Override
		protected Void doInBackground(Void... params) 
		{			
			Log.d("BrineTec","Download task starting...");

			// Published first so the progress dialog appears before the connection is made.
			publishProgress("start");         
			InputStream is = null;
			FileOutputStream fos = null;
			
			String fileName = null;
			
			
			try
			{
				URL url = new URL(fileURL);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
			  	c.connect();
	
			  	           
			 	// mkdirs returns false when the folder already exists; that result is ignored and
			 	// the download continues.
			 	String PATH = Environment.getExternalStorageDirectory() + "/download/";
			
			 	File file = new File(PATH);
			 	file.mkdirs();
			 	
				Uri uri = Uri.parse(fileURL);
				File f = new File(uri + "");
				fileName = f.getName();
	 
				if(fileName!=null)
				{
					int end = fileName.indexOf('?');			
					if(end!=-1)
						fileName = fileName.substring(0,end);
				}
				
				if(fileName==null)
					fileName="DownloadedFile";
				
	            // FileOutputStream truncates an existing file of the same name, so a repeated
	            // download overwrites the earlier copy.
	            File outputFile = new File(file, fileName);
				
	            fos = new FileOutputStream(outputFile);
	            
	            writtenFileUri = Uri.fromFile(outputFile);
			
			
	            	            
	            is = c.getInputStream();
	
	            byte[] buffer = new byte[1024];
	            int len1 = 0;
	            // The read happens before the flag test, so after a cancel one more chunk may be
	            // read but is not written. The loop ends on end of stream or cancel.
	            while ((len1 = is.read(buffer)) != -1 && cancelling==false) 
	            {
	                fos.write(buffer, 0, len1);
	            }
			
	            fos.close();
	            is.close();
				
	            // A cancelled download leaves the partial file in place and only reports
	            // "cancelled".
	            if(cancelling==false)
	            	this.publishProgress("success");
	            else
	            	this.publishProgress("cancelled");
			}
			catch (Exception e)
			{
				Log.e("BrineTec","Error while downloading file: "+e);
				Log.e("BrineTec","File name="+fileName);
				e.printStackTrace();
				this.publishProgress("error");
			}
			finally
			{
				// Closed on the error paths too; closing a closed stream again does nothing.
				try { if(fos!=null) fos.close(); if(is!=null) is.close(); } catch (Exception e) { }
			}
			Log.d("BrineTec","Download task ended.");			
			return null;
		}
		 
		protected void onProgressUpdate(String... result) 
		{
			String res = result[0];
			if(res.equals("start"))
			{
				// Indeterminate and cancelable. Back or an outside tap runs the listener, which
				// flags MMDDownloadManager.task, the most recently started task.
				progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.downloadingfile), true, true, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Send cancel to task
						MMDDownloadManager.task.cancelling=true;
						dialog.dismiss();
					}
				});
			}
			else if(res.equals("success"))
			{
				System.out.println("file downloaded ok");
				
				if(progressDialog!=null)
					progressDialog.dismiss();
				
				if(this.openAfterDownload==true)
				{
				
					Intent intent = new Intent();
	 	
					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					// Drops the first character of the value returned by Utils.fileExtension
					// before the MIME lookup. getMimeTypeFromExtension returns null for unknown
					// extensions.
					String mimeType = myMime.getMimeTypeFromExtension(Utils.fileExtension(writtenFileUri.getEncodedPath()).substring(1));
					
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(writtenFileUri, mimeType);
						
					// The context is cast to Activity before starting the viewer, so the caller
					// must pass an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					 
					
					try
					{
						((Activity) this.context).startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						// Shown when no installed app handles ACTION_VIEW for this URI and type.
						Toast.makeText(this.context, R.string.noapptoopenfile, 2000).show();
			
					}
				}
				else
				{
					// The downloadsuccessful string is formatted with the saved file path.
					String msg = this.context.getString(R.string.downloadsuccessful,writtenFileUri.getPath());
					Toast.makeText(this.context, msg, 2000).show();						
				}
			}
			else if(res.equals("cancelled"))
			{
				System.out.println("file downloaded cancelled");
				
				if(progressDialog!=null)
					progressDialog.dismiss();
	
			}			
			else
			{
				// The progress dialog is dismissed after the error alert is shown.
				System.out.println("file downloaded KO");
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this.context).create();
				alertDialog.setTitle(R.string.something_happened);
				alertDialog.setMessage(this.context.getString(R.string.request_could_not_be_sent));  
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
				{
				      public void onClick(DialogInterface dialog, int which)
				      {										
				          dialog.cancel();
				      }
				    });		
				alertDialog.show();
				
				if(progressDialog!=null)
					progressDialog.dismiss();
	
			}
		}
		 

	}
	

}
