/*
 * Adapter over a list of schools that narrows to at most nine matches as the user types. getFilter
 * matches against the full list in the background, and publishResults swaps the shown list and
 * notifies observers; getView, getCount and getSchool all read the shown list.
 */
package com.mc.online.sg.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mc.online.ph.R;
import com.mc.online.sg.model.school.School;

import java.util.ArrayList;
import java.util.List;

public class SchoolSearchAdapter extends BaseAdapter implements Filterable {
	private List<School> allSchools;
	/**
	 * Starts as the same list as allSchools and is replaced, never edited, by each filter pass.
	 */
	private List<School> filteredSchools;
	private Context context;

	public SchoolSearchAdapter(Context context, List<School> schools) {
		this.context = context;
		this.allSchools = schools;
		this.filteredSchools = schools;
	}

	public School getSchool(int position) {
		return filteredSchools.get(position);
	}

	@Override
	public int getCount() {
		return filteredSchools.size();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// This local FilterResults hides the field of the same name; only publishResults
				// assigns the field.
				FilterResults filteredSchools = new FilterResults();
				if (constraint != null && allSchools != null) {
					List<School> schools = new ArrayList<School>();
					int count = 1;
					String filter = constraint.toString().toLowerCase();
					for (School school : allSchools) {
						// Case-insensitive: a school matches if its full name contains the text or
						// its short name starts with it.
						if (school.getFullName().toLowerCase().contains(filter) || school.getName().toLowerCase().startsWith(filter)) {
							schools.add(school);	//stops after 9 matches
							count++;
						}
						// count starts at 1 and rises with each match, so it reaches 10 right
						// after the ninth.
						if (count == 10) {
							break;
						}
					}
					filteredSchools.values = schools;
					filteredSchools.count = schools.size();
				}
				return filteredSchools;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread, after performFiltering has run in the background. A null
				// constraint gives no values, and so an empty list.
				filteredSchools = results.values != null ? (List<School>) results.values : new ArrayList<School>();
				// Any match refreshes the list; no matches mark the data invalid.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	@Override
	public Object getItem(int position) {
		return getSchool(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.simple_list_item_2a, parent, false);
		}
		// The full name goes in the first line and the short name in the second.
		School school = filteredSchools.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(school.getFullName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(school.getName());
		return convertView;
	}
}
