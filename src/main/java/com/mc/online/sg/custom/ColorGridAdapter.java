/*
 * Binds a list of ModuleInfo entries to either grid tiles or list rows, showing each entry's title
 * and a mode-specific image. In grid mode each tile also gets a background color picked by
 * position from a fixed palette. Views are reused through a ViewHolder kept in each view's tag.
 */
package com.mc.online.sg.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.online.ph.R;

import java.util.List;

public class ColorGridAdapter extends BaseAdapter {

	Context context;
	/**
	 * Held by reference, not copied; getCount and getItem read it directly.
	 */
	List<ModuleInfo> items;
	boolean gridMode = false;	//set to true if the adapter is intended for the grid view

	/**
	 * Ten colors cycled by position, used only in grid mode.
	 */
	private final int[] colors = new int[] {
		Color.rgb(3, 169, 244),
		Color.rgb(86, 119, 252),
		Color.rgb(233, 30, 99),
		Color.rgb(156, 39, 176),
		Color.rgb(0, 150, 136),
		Color.rgb(139, 195, 74),
		Color.rgb(205, 220, 57),
		Color.rgb(255, 193, 7),
		Color.rgb(96, 125, 139),
		Color.rgb(63, 177, 181),
	};
	
	private final int colorCount = colors.length;

	public ColorGridAdapter(Context context, List<ModuleInfo> items, boolean gridMode) {
		this.context = context;
		this.items = items;
		this.gridMode = gridMode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModuleInfo rowItem = (ModuleInfo) getItem(position);

		LayoutInflater mInflater = LayoutInflater.from(context);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			if (gridMode) {
				convertView = mInflater.inflate(R.layout.grid_item_module, null);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.image = (ImageView) convertView.findViewById(R.id.imageItem);
				holder.title.setText(rowItem.getTitle());
				holder.image.setImageResource(rowItem.getGridImage());
				// position % colorCount wraps around the palette: with ten colors, position 13
				// uses colors[3].
				convertView.setBackgroundColor(colors[position % colorCount]);
			} else {
				convertView = mInflater.inflate(R.layout.list_row_module, null);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.image = (ImageView) convertView.findViewById(R.id.imageItem);
				holder.title.setText(rowItem.getTitle());
				holder.image.setImageResource(rowItem.getListImage());
			}
			
			convertView.setTag(holder);
		} else {
			// A recycled view may have shown another position, so the title, the image and, in
			// grid mode, the background color are all set again here.
			holder = (ViewHolder) convertView.getTag();
			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.image = (ImageView) convertView.findViewById(R.id.imageItem);
			holder.title.setText(rowItem.getTitle());
			if (gridMode) {
				holder.image.setImageResource(rowItem.getGridImage());
				convertView.setBackgroundColor(colors[position % colorCount]);
			} else {
				holder.image.setImageResource(rowItem.getListImage());
			}
		}

		return convertView;
	}

	private class ViewHolder {
		TextView title;
		ImageView image;
	}
}
