/*
 * Builds a list of map-like items from a data source string by parsing it into an Action and
 * passing this manager, its operation record and the current fetch criteria to a form, JSON-HTTP
 * or news feed handler chosen by the action's type; results reach the registered receiver
 * callback. The list, the operation (action plus executing flag), the fetch criteria and the
 * loaded flag are shared across calls. setDataSource must come before fetchSource, and the search,
 * sort and filter setters only work once fetchSource has stored a fetch object. Items also fill
 * $[key] placeholders in text from their own values.
 */
package com.brinetec.key8a84329e.model;

import android.content.Context;
import android.util.Log;

import com.brinetec.key8a84329e.controls.ct.ControlCT;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSourceMng {		    	

    private Context context;
	private String dataSource;
	
	private DataSourceList dsl;

	public enum SortDirection { SORT_ASCENDING, SORT_DESCENDING };
	
	public static class DataSourceItem extends HashMap<String, Object> implements Serializable
	{
		/**
		 * Each $[key] is replaced by this item's value for key, or by an empty string when the key
		 * is absent or null, after passing through FormManager.convertSpecialFieldToString; null
		 * text gives "". Example: "Hi $[name]" with name="Ann" gives "Hi " plus the converted
		 * "Ann".
		 */
		public String replaceTextKeywords(Context context, String text)
		{
			if (text == null)
				return "";


			String pattern = "\\$\\[([^\\]]*)\\]";

			Pattern compiled = Pattern.compile(pattern);
			Matcher matcher = compiled.matcher(text);
			StringBuffer sb = new StringBuffer(text.length());

			while (matcher.find()) {
				String valueKey = matcher.group(1); //#1 is the first group
				Object o = get(valueKey);
                String s = "";
				if (o == null)
					s = "";
				else
					s = o.toString();

				// quoteReplacement makes any $ or backslash in the value go in literally rather
				// than being read as a group reference.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(FormManager.convertSpecialFieldToString(context, s)));

			}

			// Copies the text after the last match; without it, trailing text would be dropped.
			matcher.appendTail(sb);

			return sb.toString();
		}

		public String getValueFromDSReference(String reference) {
			String fullVarName = reference.startsWith("ds://") ? reference.replaceFirst("ds://", "") : reference;

			String pattern = "\\$\\[([^\\]]*)\\]";

			Pattern compiled = Pattern.compile(pattern);
			Matcher matcher = compiled.matcher(fullVarName);
			String value = null;
			if (matcher.find()) {
				String valueKey = matcher.group(1); //#1 is the first group
				// A value that is not text, such as a JSON null, gives no reference
				Object found = get(valueKey);
				value = found instanceof String ? (String) found : null;
			}

			return value;
		}

		public void mergeFromDSI(DataSourceItem item)
		{

			// Keys already present are overwritten by the other item's values.
			if (item != null)
				this.putAll(item);

		}

	}
	
	public static class DataSourceList
	{
		public int totalItems;
		
		public ArrayList<DataSourceItem> items;		
		
		public DataSourceList()
		{
			totalItems = 0;
			items = new ArrayList<DataSourceItem>();
		}
		
		public int itemCount()
		{
			return items.size();
		}
	}
		
	public static class DataSourceFetch
	{
		public static class Filter
		{
			public String criteria;
			public String value;
			
			public Filter(String criteria, String value)
			{
				this.criteria = criteria;
				this.value = value;
			}
		}
		
		public String search = "";
		public String sort = "";
		public SortDirection sortDirection = SortDirection.SORT_ASCENDING;
		public ArrayList<Filter> filters = new ArrayList<Filter>();
		public final int ITEM_COUNT = 10;
		/**
		 * Both counts are 10.
		 */
		public final int DATA_FETCHING_COUNT = ITEM_COUNT;
	}	
	
	public static class DataSourceOperation
	{
		public Action action;
		public boolean executing = false;						
	}
	
	private DataSourceOperation dso;
		
	private DataSourceFetch fetch;
	/**
	 * Set false at the start of each fetch and set true only by notifyDataSourceReceived.
	 */
	private boolean loaded = false; 
	
    public interface DataSourceReceiver
    {
    	public void handleDataSourceReceived(DataSourceList dsl);
    }
    
    private DataSourceReceiver dsReceiver;
    
	public DataSourceMng(DataSourceReceiver dsReceiver, Context context)
	{		
		this.dsReceiver = dsReceiver;
		this.dataSource = null;
		this.context = context;
		dsl = new DataSourceList();
		dso = new DataSourceOperation();
	}

	public void setDataSource(String dataSource)
	{		
		this.dataSource = dataSource;
	}
	
	public String getDataSource()
	{
		return dataSource;
	}
	
	public DataSourceList getDataSourceList()
	{
		return dsl; 
	}
	
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * Does nothing until fetchSource has stored a fetch object.
	 */
	public void setSearchCriteria(String criteria) 
	{
		if (fetch != null)
			fetch.search = criteria;	
	}
	
	public void setSortCriteria(String criteria, SortDirection sortDirection)
	{
		if (fetch != null)
		{
			System.out.println("setSortCriteria=" + sortDirection);
			
			fetch.sort = criteria;
			fetch.sortDirection = sortDirection;
		}
	}
	
	public void addFilter(String criteria, String value)
	{
		if (fetch != null)
		{
			System.out.println("Adding filter criteria=" + criteria + " value=" + value);
			
			fetch.filters.add(new DataSourceFetch.Filter(criteria, value));
		}
	}
    
	/**
	 * For form actions, param(2) holds a filter count n, params 3 to n+2 hold "criteria=value"
	 * filters, param n+3 holds the default sort field and param n+4 is "1" for descending.
	 * Example: param(2)="1", param(3)="city=Paris", param(4)="name", param(5)="1" gives filter
	 * city=Paris, sorted by name descending.
	 */
	public void fetchSource(DataSourceFetch fetch, boolean initializeFetchCriteria)
	{       	
    	this.fetch = fetch;
    	
		loaded = false;
		
		dso.action = new Action(dataSource);
		// For an invalid action, the list is replaced by an empty one and the receiver is
		// notified, so it still gets a loaded result.
		if (! dso.action.isValidAction())
		{
			Log.e("BrineTec", "Invalid data source URL " + dataSource);
			dsl = new DataSourceList();
			notifyDataSourceReceived();
		}		
		else
		{
			dso.executing = true;
			System.out.println("dso.action.type()=" + dso.action.type());
			if (dso.action.type().equals("form"))
			{
                if (initializeFetchCriteria)
                {
                    if (dso.action.param(2) != null)
                    {
                        // A non-numeric param(2) makes Integer.parseInt throw
                        // NumberFormatException.
                        String defaultsortby = dso.action.param(Integer.parseInt(dso.action.param(2)) + 3);
                        if (!defaultsortby.equals(""))
                        {
                            DataSourceMng.SortDirection sd;
                            if (dso.action.param(Integer.parseInt(dso.action.param(2)) + 3 + 1).equals("1"))
                                sd = DataSourceMng.SortDirection.SORT_DESCENDING;
                            else
                                sd = DataSourceMng.SortDirection.SORT_ASCENDING;
                            setSortCriteria(defaultsortby, sd);
                        }
                    }

					if (dso.action.param(2) != null) {
						int filterNb = Integer.parseInt(dso.action.param(2));

						for (int i = 0; i < filterNb; i++) {
							String filterstr = dso.action.param(i + 3);
							int delimiterPos = filterstr.indexOf('=');

							// Entries without '=' are skipped; the others are appended to the
							// fetch's existing filters.
							if (delimiterPos != -1) {
								String criteria = filterstr.substring(0, delimiterPos);
								String value = filterstr.substring(delimiterPos + 1);

								addFilter(criteria, value);
							}
						}
					}
                }

				FormManager.fetchFormDataSource(dsReceiver, this, dso, fetch);
			}
			else if (dso.action.type().equals("json"))
			{
				JSONHTTPDataSourceManager.fetchJSONHTTPDataSource(dsReceiver, this, dso, fetch);
			}
			else if (dso.action.type().equals("newsfeed"))
			{
				NewsDataSourceMng.fetchDataSource(dsReceiver, this, dso, fetch);
			}
			else
				Log.e("BrineTec", "Unhandled action type " + dso.action.type() + " in data source manager.");
		}		
	}
	
	public void fetchMore()
	{		
		// Reuses the last criteria and leaves the form defaults unapplied; before any fetchSource
		// call, the fetch is null.
		fetchSource(fetch, false);
	}
	
	public void fetchRestart()
	{		
		loaded = false;
		
		dsl.items.clear();
		// The receiver sees an empty list before refetching; loaded stays false because
		// notifyDataSourceReceived is bypassed.
		dsReceiver.handleDataSourceReceived(dsl);
		
		fetchSource(fetch, false);
	}
	
	public boolean isFetching()
	{
		return dso.executing;
	}
	
	public boolean isLoaded()
	{		
		return loaded;
	}
	
	public void notifyDataSourceReceived() 
	{
		loaded = true;
		dsReceiver.handleDataSourceReceived(dsl);
	}
	
	public void terminateAll() 
	{
		Log.v("BrineTec", "Data source manager calls terminate all, executing=" + dso.executing);
		
		// Only form fetches are stopped and marked not executing; for other types, executing is
		// left as it is.
		if (dso.executing)
			if (dso.action.type().equals("form"))
			{
				FormManager.stopFetchingFormDataSource();
				
				dso.executing = false;
			}		
	}

	/**
	 * Walks up parentCT to the nearest control that has an item. If none has one, it falls back to
	 * the first item of the starting control's state list, or to a new empty item, so the result
	 * is never null.
	 */
	public static DataSourceItem getDataSourceItemForControl(ControlCT ct)
	{
		Configuration.State state = ct.control.state;

		DataSourceItem item;
		while (ct.getDataSourceItem() == null) {
			ct = ct.parentCT;
			if (ct == null)
				break;
		}

		if (ct == null) {
			if (state.dsl == null || state.dsl.itemCount() == 0) {
				item = new DataSourceItem();
			} else {
				if (state.dsl.items.get(0) != null)
					item = state.dsl.items.get(0);
				else
					item = new DataSourceItem();
			}
		} else
			item = ct.getDataSourceItem();

        return item;
    }
}
