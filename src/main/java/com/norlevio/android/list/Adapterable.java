package com.norlevio.android.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface to generate item view for ListAdapterable
 */
public interface Adapterable {

    /**
     * Generate the view of the instance
     * @param context Activity or application context
     * @param convertView See documentation
     * @param parent See documentation
     * @return The View object with content
     */
    public View getListView(Context context, View convertView, ViewGroup parent);

}
