/*
 * Supplies a ListView with one row per File in an array, each row showing a folder or file icon
 * and the file's name in white text. Rows are built in code, and a recycled row's child views are
 * found again through two fixed view ids, so new views are built only when no row is passed in. A
 * null array counts as an empty list. setItems swaps the array and notifies the list so it
 * redraws.
 */
package com.norlevio.android.dialog.file;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlevio.library.R;

import java.io.File;

class FileAdapter extends BaseAdapter {
	
	/**
	 * Height in pixels used directly in the icon's layout params, with no scaling by screen
	 * density.
	 */
	private static final int ICON_HEIGHT = 36;
	/**
	 * Fixed ids let a recycled row find its icon and text again with findViewById; they only need
	 * to differ from each other within one row.
	 */
	private static final int ICON_ID = 1;
	private static final int TEXT_ID = 2;
	private Context context;
	private File[] items;
	
	public FileAdapter(Context context, File[] items){
		this.context = context;
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		LinearLayout layout = (LinearLayout)convertView;
		ImageView icon;
		TextView text;
		if(layout == null){
			layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(7, 13, 7, 13);
			
			icon = new ImageView(getContext());
			icon.setId(ICON_ID);
			text = new TextView(getContext());
			text.setId(TEXT_ID);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setMinHeight(30);
			text.setTextSize(24);
			text.setTextColor(Color.WHITE);
			
			// Zero widths with weights 0.2 and 1 split the space left after padding about 1:5,
			// e.g. 60 and 300 of 360 pixels.
			layout.addView(icon, new LinearLayout.LayoutParams(0, ICON_HEIGHT, 0.2f));
			layout.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		} else {
			icon = layout.findViewById(ICON_ID);
			text = layout.findViewById(TEXT_ID);
		}
		
		File item = getItem(position);
		// With a null array getItem returns null, and the row keeps whatever icon and name it
		// showed before.
		if(item != null){
			icon.setImageResource(item.isDirectory() ? R.drawable.folder : R.drawable.file);
			text.setText(item.getName());
		}
		
		return layout;
	}

	private Context getContext(){
		return this.context;
	}

	@Override
	public int getCount(){
		// A null array, such as listFiles returns for an unreadable directory, gives zero rows
		// instead of a crash.
		return this.items == null ? 0 : this.items.length;
	}
	
	@Override
	public File getItem(int position){
		return this.items == null ? null : this.items[position];
	}

	@Override
	public long getItemId(int position){
		// Ids are plain positions, so an id refers to a different file after setItems.
		return position;
	}
	
	public void setItems(File[] items){
		this.items = items;
        notifyDataSetChanged();
	}
}
