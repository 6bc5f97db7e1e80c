/*
 * Loads an RSS feed into a data source list. fetchDataSource takes the feed URL from the
 * operation's first parameter and starts a background RSSStreamService that reports to a
 * NewsFetchObserver. On success the observer replaces the list with one item per feed entry, sets
 * totalItems and notifies the manager. On failure it shows an alert and notifies the manager once
 * the user presses OK.
 */
package com.brinetec.key8a84329e.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;

import com.brinetec.key8a84329e.R;

import java.text.DateFormat;
import java.util.Date;

public class NewsDataSourceMng
{

	public static void fetchDataSource(DataSourceMng.DataSourceReceiver dsr, DataSourceMng dsm, DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch)
	{
		Context context = dsm.getContext();	
		
		String rssURL = dso.action.param(0);
		
		NewsFetchObserver obs = new NewsFetchObserver(dsr,dsm,dso,fetch);
		RSSStreamService rsss = new RSSStreamService(context,obs,rssURL);
		
		rsss.backgroundFetchStream();		
	}
	

	

	
	
	protected static class NewsFetchObserver implements RSSStreamService.RSSStreamObserver
	{

		DataSourceMng.DataSourceReceiver dsr;
		DataSourceMng dsm;
		DataSourceMng.DataSourceOperation dso;
		DataSourceMng.DataSourceFetch fetch;

		
		public NewsFetchObserver(DataSourceMng.DataSourceReceiver dsr,DataSourceMng dsm,DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch)
		{
			this.dsr = dsr;
			this.dsm = dsm;
			this.dso = dso;
			this.fetch = fetch;
		}
		public void saveStreamBuffer(String rssData)
		{
		}
		/**
		 * Clears the list first, so each fetch replaces earlier news rather than appending a page.
		 */
		public void setStreamContent(RSSStream stream)
		{
			DataSourceMng.DataSourceList dsl = dsm.getDataSourceList();	
			dsl.items.clear();

			Log.i("BrineTec","News data source receiving news content");
			
			for(int i=0;i<stream.items.size();i++)
			{
				DataSourceMng.DataSourceItem dsi = new DataSourceMng.DataSourceItem();
				

		    					
				String title = stream.items.get(i).title;
				String description = stream.items.get(i).description;
				String content_encoded = stream.items.get(i).content_encoded;
		    					
				Date date = stream.items.get(i).date;
					
				// Each empty field is filled from the other; if both are empty, both stay empty.
				// Both fields must be non-null.
				if(content_encoded.equals("")==true)
					content_encoded = description;
				if(description.equals("")==true)
					description = content_encoded;
		    					
		    	
				// The non-greedy regex strips tags, then fromHtml decodes entities. "<p>A &amp;
				// B</p>" becomes "A &amp; B" and then "A & B".
				description = Html.fromHtml(description.replaceAll("<(.*?)>", "")).toString();
				title = Html.fromHtml(title).toString();
				
				String sDate="";
				if(date!=null)
				{
					try
					{
						// Uses the device locale's default date and time format. On any failure
						// sDate stays empty.
						sDate = DateFormat.getDateTimeInstance().format(date);						
					}
					catch (Exception e)
					{
					}
				}
				
				// Set in DSM
				dsi.put("title", title);
				dsi.put("description",description);
				// Kept as raw HTML, unlike description, which is reduced to plain text.
				dsi.put("content:encoded",content_encoded);
				dsi.put("date",sDate);
				dsi.put("link",stream.items.get(i).link);
				dsi.put("picture",stream.items.get(i).picture);
				
				dsl.items.add(dsi);
			}
			
			// Set global information
			dsl.totalItems = stream.items.size();
			
			this.dsm.notifyDataSourceReceived();			
		}
		public void setStreamFetchingError()
		{
			// The alert needs a Context, which comes from the manager.
			Context context = this.dsm.getContext();
			
			AlertDialog alertDialog;					
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(R.string.something_happened);
			alertDialog.setMessage(context.getString(R.string.request_could_not_be_sent));						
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

		
	}
	
	

}
