/*
 * Shows a heading and a help text in one layout, and reads them aloud through the text-to-speech
 * helper when the TTS setting is on. The help text goes in through newInstance or setHelpText
 * before the view exists. It is saved under "help_text" and restored in onCreate, which runs
 * before onCreateView, so the view reads the restored value. Every tap, and stopping the fragment,
 * cuts off speech that is playing.
 */
package com.selrara;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralviren.brucha.FragmentActivity;
import com.ralviren.brucha.fragments.BaseFragment;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;
import com.ralviren.texttospeech.TTS;
import com.gdthaigirlsdating.R;

public class HowToFragment extends BaseFragment {
	/**
	 * Shown in the second TextView and spoken after the heading; null if nothing set it and there
	 * was no saved state.
	 */
	private String helpText;

	/**
	 * Factory that stores the text on the instance; the instance keeps it in its saved state, so a
	 * fragment the system rebuilds has it again.
	 */
	public static HowToFragment newInstance(String text) {
		HowToFragment fragment = new HowToFragment();
		fragment.setHelpText(text);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a recreated fragment gets a bundle, so on first creation the text passed to
		// newInstance is kept rather than replaced with null.
		if (savedInstanceState != null) {
			setHelpText(savedInstanceState.getString("help_text"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key that onCreate reads; changing one without the other loses the text after
		// recreation.
		outState.putString("help_text", helpText);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.im_card_item_horizontal, container, false);

		TextView heading = (TextView) view.findViewById(R.id.gender_color);
		// Interrupts any speech, then reads the tapped view's current text, but only when the TTS
		// setting is on.
		heading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TTS.interruptTts();
				// The setting is read again on every tap, so a change takes effect without
				// rebuilding the view.
				if (SettingsManager.getTtsSettings(getActivity()) == SettingsDialog.Tts.TTS_ON)
					TTS.play(((TextView) v).getText()
							.toString());
			}
		});
		heading.setText(PlaceboSelraRaResources.how_it_works);

		TextView help = (TextView) view.findViewById(com.gamainmodule.R.id.avatar_layout);
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TTS.interruptTts();
				if (SettingsManager.getTtsSettings(getActivity()) == SettingsDialog.Tts.TTS_ON)
					TTS.play(((TextView) v).getText()
							.toString());
			}
		});
		help.setText(helpText);

		// Spoken once per view creation as heading, comma, help text; for example heading "A" and
		// help "B" give "A, B".
		if (SettingsManager.getTtsSettings(getActivity()) == SettingsDialog.Tts.TTS_ON) {
			TTS.play(PlaceboSelraRaResources.how_it_works +
					", " +
					helpText);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title becomes "<welcome>, <user_name>!" and is editable only when the whole user
		// name is digits, for example "12345" yes, "user1" or "" no.
		setTitle(Resources.welcome + ", " + DeviceInfoSingleton.getInstance()
				.getDeviceInfo().user_name + "!", true);
		((FragmentActivity) getActivity()).setTitleEditable(DeviceInfoSingleton.getInstance()
				.getDeviceInfo().user_name.matches("[0-9]+"));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops speech when the fragment leaves the screen.
		TTS.interruptTts();
	}

	/**
	 * Affects the screen only if called before onCreateView, since the TextView reads the field
	 * just once.
	 */
	public void setHelpText(String text) {
		this.helpText = text;
	}
}
