/*
 * Shows an untitled, non-cancelable dialog built from the progress layout, and exposes its
 * count-down text view to subclasses and same-package code.
 */
package com.ralviren.brucha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gamainmodule.R;

public class ProgressBarFragment extends BaseDialogFragment {

	protected TextView countDownTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(
                STYLE_NO_TITLE,
                R.style.Theme_GD_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.progress_dialog, null);
		countDownTextView = (TextView) v.findViewById(R.id.count_down);

		// Retaining the instance keeps this fragment object and its field across configuration
		// changes, and disabling cancel stops back-press or outside taps from closing it.
		setRetainInstance(true);
		setCancelable(false);

		return v;
	}

}
