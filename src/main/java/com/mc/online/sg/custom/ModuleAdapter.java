/*
 * Shows string titles with matching icons in list_row_module rows, for both the closed view and
 * the drop-down list.
 */
package com.mc.online.sg.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.online.ph.R;

public class ModuleAdapter extends ArrayAdapter<String> {
	/**
	 * Parallel to the titles: imageIds[i] is the icon for title i, so it must be at least as long
	 * as the titles array.
	 */
	private int[] imageIds;

	public ModuleAdapter(Context context, int textViewResourceId, String[] objects, int[] imageIds) {
		super(context, textViewResourceId, objects);
		this.imageIds = imageIds;
	}

	public View createView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows use this layout rather than the textViewResourceId given to the constructor;
			// parent only supplies layout params, since attach is false.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_module, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.tvTitle);
		text.setText(getItem(position));
		ImageView image = (ImageView) convertView.findViewById(R.id.imageItem);
		image.setImageResource(imageIds[position]);
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}
}
