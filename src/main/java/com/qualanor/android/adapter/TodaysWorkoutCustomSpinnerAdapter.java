/*
 * Supplies spinner rows for a list of location workout counts, each showing the location name
 * followed by its count in brackets. The closed spinner and its drop-down both go through one row
 * builder. That builder inflates a new row, applies a condensed typeface loaded from assets, and
 * stretches the row to at least the screen width.
 */
package com.qualanor.android.adapter;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualanor.android.R;
import com.qualanor.android.model.WODTodaysWorkoutCounts;

import java.util.List;

public class TodaysWorkoutCustomSpinnerAdapter extends ArrayAdapter<WODTodaysWorkoutCounts> {

	/**
	 * Kept as an Activity rather than a plain Context because the row builder needs its layout
	 * inflater and window manager.
	 */
	private Activity context=null;
	private List<WODTodaysWorkoutCounts> data = null;

	public TodaysWorkoutCustomSpinnerAdapter(Activity context, int resource, List<WODTodaysWorkoutCounts> data) {
		super(context, resource, data);
		this.context = context;
		this.data = data;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	private View getCustomView(int position, View convertView, ViewGroup parent) {
		Typeface typeface = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Regular.ttf");

		LayoutInflater inflater=context.getLayoutInflater();
		View row=inflater.inflate(R.layout.custom_todaysworkout_spinner_row, parent, false);

		TextView location_name = (TextView)row.findViewById(R.id.location_name);

		// Indexes the same list handed to the superclass, so position must lie within its size.
		WODTodaysWorkoutCounts entry = data.get(position);

		location_name.setTypeface(typeface);
		// Example: a location named Gym with a count of 3 shows as Gym (3).
		location_name.setText(entry.getLocation_name().concat(" ("+entry.getWorkout_count()+")"));

		Display display = context.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Width of the default display in pixels, which becomes the row's minimum width.
		int width = size.x;

		row.setMinimumWidth(width);

		return row;
	}

}
