package com.norlevio.android.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over Adapterable items: each item makes its own row view. The list is kept by
 * reference, so a caller changes it and then calls notifyDataSetChanged.
 */
public class ObjectAdapter extends BaseAdapter {

	private Context context;
	private List<? extends Adapterable> items;

	public ObjectAdapter(Context context, List<? extends Adapterable> items) {
		this.context = context;
		this.items = items;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).getListView(context, convertView, parent);
	}
}
