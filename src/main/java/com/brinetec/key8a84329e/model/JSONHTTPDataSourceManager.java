/*
 * Fetches one page of a JSON data source over HTTP in the background and appends its items to the
 * list held by a DataSourceMng. fetchJSONHTTPDataSource starts a FetchJSONTask, which builds a
 * paging URL and sends the request on a worker thread. The task then reports one status word:
 * "found", "empty" or "error". onProgressUpdate handles that word on the UI thread: it strips the
 * "success" prefix, lets appendResponseToDataSourceList parse the body and notifies the manager.
 * Only the most recent task is kept in a static field, so stopFetchingJSONDataSource acts on the
 * last fetch started.
 */
package com.brinetec.key8a84329e.model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.brinetec.key8a84329e.R;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Fetch JSON content 
 *
 */
public class JSONHTTPDataSourceManager
{
	public static ProgressDialog progressDialog = null;
	
	/**
	 * Replaced on every fetch, so a cancel only reaches the newest task.
	 */
	static FetchJSONTask fetchJSONTask=null;
	private static FormManager.SelectFileItem fileSelectionInProgress = null;
	private static DataSourceMng dsm;

	public static void fetchJSONHTTPDataSource(DataSourceMng.DataSourceReceiver dsr,DataSourceMng dsm,DataSourceMng.DataSourceOperation dso,DataSourceMng.DataSourceFetch fetch)
	{
		JSONHTTPDataSourceManager.dsm = dsm;
		
		fetchJSONTask = new FetchJSONTask(dsr,dsm,dso,fetch);
		// The task takes no parameters; everything it needs was captured by the constructor.
		fetchJSONTask.execute();
		
	}

	/**
	 * Called externally to cancel the current fetching
	 */
	public static void stopFetchingJSONDataSource()
	{
		Log.v("Make me Droid","Cancelling JSON data source fetching");
		
		// cancel(false) does not interrupt the worker thread, so the HTTP request still runs.
		// AsyncTask drops publishProgress calls made after cancellation, so no append or notify
		// follows.
		fetchJSONTask.cancel(false);
	}
	
	
	
	

	/**
	 * The String progress type carries a status word ("found", "empty", "error") rather than a
	 * percentage. The body is passed through the response field.
	 */
	static class FetchJSONTask extends AsyncTask<Void, String, Void>
	{	
		Context context;
		DataSourceMng.DataSourceReceiver dsr;
		DataSourceMng.DataSourceOperation dso;
		DataSourceMng dsm;
		DataSourceMng.DataSourceFetch fetch;
		/**
		 * Written by doInBackground on the worker thread and read by onProgressUpdate on the UI
		 * thread after the "found" status is published.
		 */
		String response;

		
		public FetchJSONTask(DataSourceMng.DataSourceReceiver dsr,DataSourceMng dsm,DataSourceMng.DataSourceOperation dso,DataSourceMng.DataSourceFetch fetch)
		{
			this.context = dsm.getContext();
			this.dsr = dsr;			
			this.dso=dso;			
			this.dsm=dsm;
			this.fetch=fetch;
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			 
			
			// if no network, exit
			if(Utils.isNetworkAvailable(context)==false)
			{
				// With no network the list is left as it is, but the manager is still notified so
				// the caller stops waiting.
				this.publishProgress("empty");
			}
			else
			{
				boolean sent=false;
				
				
		
				
				
				
				// prepare request
				String url = dso.action.param(0);
				
				int si;
				
				// Get result index
				if(dsm.getDataSourceList()!=null)
				{
					// The start index is the number of items already loaded, so each request asks
					// for the next page. For example, with 20 items held and a count of 10, the
					// server is asked for items 20 to 29.
					si = dsm.getDataSourceList().items.size();
				}
				else
				{
					si=0;
				}
				
				if(url.contains("?")==true)
					url+="&";
				else
					url+="?";

				
				url+="si="+si;
				url+="&cnt="+fetch.DATA_FETCHING_COUNT;
				
				// The one-argument URLEncoder.encode uses the platform default charset and turns
				// spaces into '+'.
				url+="&s="+URLEncoder.encode(fetch.search);
				
				url+="&sort="+URLEncoder.encode(fetch.sort);

				// Ascending sends 0; every other direction sends 1.
				url+="&sortdir="+(fetch.sortDirection==DataSourceMng.SortDirection.SORT_ASCENDING ? 0 : 1);				
				
				
				System.out.println("Requesting JSON, si="+si);
				
				// and send
				ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);
				
				if(baos!=null)
				{				
					response = baos.toString();

					System.out.println(response);
					
					// if server response starts with success, data has been found. Else error
					if(response.startsWith("success")==true)
					{
						this.publishProgress("found");
						sent=true;
					}
				}
				
				// Reached with sent still false when the download returned null or the body lacked
				// the prefix.
				if(sent==false)
					this.publishProgress("error");	
			}

			return null;
		}				
		/**
		 * Runs on the UI thread, so the list update and the dialogs happen there.
		 */
		protected void onProgressUpdate(String... result)
		{
			String res = result[0];
			if(res.equals("found"))
			{					

				
				// Remove the first part of the answer!
				response = response.substring("success".length());
				
				// Append objects to the data source list
				JSONHTTPDataSourceManager.appendResponseToDataSourceList(this.dsm, this.response); 
				
				this.dsm.notifyDataSourceReceived();						
			}
			else if(res.equals("empty"))
			{
				this.dsm.notifyDataSourceReceived();					
			}
			else
			{
				// On error the manager is notified only after the user presses OK, not when the
				// dialog appears.
				AlertDialog alertDialog;					
				alertDialog = new AlertDialog.Builder(this.context).create();
				alertDialog.setTitle(R.string.something_happened);
				alertDialog.setMessage(this.context.getString(R.string.request_could_not_be_sent));						
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						
						dsm.notifyDataSourceReceived();
					}
				});	
				alertDialog.show();
			}
			// reset fetching status
			dso.executing=false;
		}			
	}
	
	/**
	 * Appends rather than replaces, so successive pages build up one list. totalItems is
	 * overwritten with the server's count each time. The manager must already hold a list, because
	 * its fields are written directly. Every key of every element is copied as is into a new
	 * DataSourceItem.
	 */
	public static void appendResponseToDataSourceList(DataSourceMng dataSourceMng,String response)
	{
		// Reference to the current list
		DataSourceMng.DataSourceList dsl = dataSourceMng.getDataSourceList();
		
		// Get JSON content
		try
		{
			// If the body is not a JSON object, or lacks "totalItems" or "items", the outer catch
			// logs it and appends nothing. totalItems may already have been set when only "items"
			// is missing.
			JSONObject json = new JSONObject(response);
			
			// Get and set total items
			dsl.totalItems = json.getInt("totalItems");
						
			
			// Iterate over the item array
			JSONArray items=json.getJSONArray("items");
			for(int i=0;i<items.length();i++)
			{
				DataSourceMng.DataSourceItem dsi = new DataSourceMng.DataSourceItem();
				
				// Process JSON content
				try
				{
					// An element that is not an object throws here. The inner catch still lets an
					// item be added, empty or partly filled.
					JSONObject obj = items.getJSONObject(i);
					Iterator<String> it = obj.keys();
					while(it.hasNext()==true)
					{
						String key = it.next();
						
						// Set in DSM
						dsi.put(key, obj.get(key));
					}   
				}
				catch (JSONException e)
				{
				}
				
				// Add to the DataSourceList
				dsl.items.add(dsi);
			}			
		}
		catch (JSONException e)
		{
			Log.e("Make me Droid","Invalid JSON content in parseDataSourceListResponse()");
			e.printStackTrace();		
		}
	}	
	
	


}
