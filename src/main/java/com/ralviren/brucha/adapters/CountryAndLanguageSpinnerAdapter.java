/*
 * Supplies spinner rows that each show a name and a user count, read from parallel lists by row
 * position. The ids list given to the superclass sets how many rows there are. The closed spinner
 * and its drop-down use the same layout, and each row is filled the same way.
 */
package com.ralviren.brucha.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralviren.brucha.registration.Resources;
import com.gamainmodule.R;

import java.util.ArrayList;

public class CountryAndLanguageSpinnerAdapter extends ArrayAdapter<String>
{
	ArrayList<String> mNames;
	ArrayList<String> mCounts;
	Context			  context;
	int mDropDownResource;
	int mResource;
	
	public CountryAndLanguageSpinnerAdapter(Context context,int res,ArrayList<String> names,ArrayList<String> counts,ArrayList<String> ids)
	{
		// Only ids goes to the superclass, so it alone sets the row count; names and counts are
		// read at the same positions and need at least as many entries, or get throws
		// IndexOutOfBoundsException.
		super(context, res, ids);
		mNames = names;
		mCounts = counts;
		this.context =  context;
		mDropDownResource = res;
		mResource = res;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return createCustomViewFromResource(position, convertView, parent, mResource);
	}
	
	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
		return createCustomViewFromResource(position, convertView, parent, mDropDownResource);
	}

	private View createCustomViewFromResource(int position, View convertView, ViewGroup parent, int resource) 
	{
		View view;
		if (convertView == null)
		{
			 // The cast needs the context to be an Activity; any other Context throws
			 // ClassCastException on the first new row.
			 LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			 view = inflater.inflate(resource, parent, false);
		}
		else
			view = convertView;
		
		TextView name = (TextView)view.findViewById(R.id.name);
		TextView count = (TextView)view.findViewById(R.id.count);
		
		name.setText(mNames.get(position));
		// A count of "12" shows as "12", then a space, then the text of Resources.users.
		count.setText(mCounts.get(position) + " " + Resources.users);
		
		return view;
	}
}
