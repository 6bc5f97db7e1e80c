/*
 * Keeps the category filters stored in Settings in step with the categories sent by the server,
 * and turns disabled filters into the nocat value of the ads request.
 */
package com.obrovia.smartad.model;

import android.content.Context;

import java.util.ArrayList;

public class CategoryMgr {

	public static ArrayList<CategoryFilter> getFilters(Context context) {
		return SettingsMgr.getSettings(context, false).categoryFilters;
	}

	/**
	 * Update the list depending on new categories coming from server.
	 * 
	 * @param context
	 * @param categories
	 */
	public static void updateFilters(Context context,
			ArrayList<Category> categories) {
		boolean needtosavesettings = false;
		ArrayList<CategoryFilter> filters = getFilters(context);

		for (int i = 0; i < categories.size(); i++) {
			Category cat = categories.get(i);
			boolean found = false;

			// Matching is by id and stops at the first hit; only canFilter is copied, so the
			// enabled choice survives updates.
			for (int j = 0; j < filters.size() && !found; j++) {
				if (cat.id == filters.get(j).id) {
					found = true;
					if (cat.canFilter != filters.get(j).canFilter) {
						filters.get(j).canFilter = cat.canFilter;
						needtosavesettings = true;
					}
				}
			}
			// New categories are added enabled; filters for categories the server no longer sends
			// are kept.
			if (!found) {
				CategoryFilter filter = new CategoryFilter();
				filter.id = cat.id;
				filter.enabled = true;
				filter.canFilter = cat.canFilter;
				filters.add(filter);
				needtosavesettings = true;
			}
		}

		if (needtosavesettings) {
			SettingsMgr.saveSettings();
		}
	}

	public static String getFilteredCategoriesURLEntity(Context context) {
		String result = "";
		ArrayList<CategoryFilter> filters = getFilters(context);

		// Example: filters 3 enabled, 5 disabled, 8 disabled give "5,8"; with none disabled the
		// result is empty.
		boolean foundfirst = true;
		for (int i = 0; i < filters.size(); i++) {
			if (!filters.get(i).enabled) {
				if (!foundfirst) {
					result += ",";
				} else {
					foundfirst = false;
				}
				result += filters.get(i).id;
			}
		}
		return result;
	}

}
