/*
 * Fetches the healing steps once, shows the first step, and then moves between steps by their step
 * name. Each shown step stops any speech, reads its text aloud when text to speech is on, shows a
 * button for each button text it has, and opens a TimerFragment dialog when it has a timer.
 * Buttons and timers both end in goTo, which looks the target step up in the fetched list. The
 * steps list and the step views are shared by all of these.
 */
package com.selrara;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralviren.brucha.fragments.BaseFragment;
import com.ralviren.brucha.fragments.ProgressBarFragment;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;
import com.ralviren.texttospeech.TTS;
import com.selrara.models.PlText;
import com.selrara.models.PlTextsResponse;
import com.gdthaigirlsdating.R;

import java.util.List;

/**
 * The healing session: the steps from the server, from the first. A step's buttons go to the step
 * named by their value; a step with a timer counts it down, then goes to its timer_action step; a
 * step with neither ends the session.
 */
public class HealingFragment extends BaseFragment {
	/**
	 * Stays null until GetPlTexts answers; goTo searches it.
	 */
	private List<PlText> steps;
	private TextView stepText;
	private Button button1;
	private Button button2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_healing, container, false);
		stepText = (TextView) view.findViewById(R.id.step_text);
		button1 = (Button) view.findViewById(R.id.button1);
		button2 = (Button) view.findViewById(R.id.button2);

		API.prepareRequest("GetPlTexts").execute(new API.ApiListener<PlTextsResponse>() {
			@Override
			public void loadComplete(PlTextsResponse result) {
				steps = result.getPlTexts();
				// Shows nothing if the fragment has left its activity or there are no steps.
				if (getActivity() != null && steps != null && steps.size() > 0) {
					showStep(steps.get(0));
				}
			}

			@Override
			public void loadError(String errorMessage) {
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(PlaceboSelraRaResources.start_healing);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen stops any step that is still being read.
		TTS.interruptTts();
	}

	void goTo(String step) {
		// The search is linear and ends at the first step whose name matches; with no match, the
		// current step stays on screen.
		for (PlText text : steps) {
			if (text.getStep().equals(step)) {
				showStep(text);
				return;
			}
		}
	}

	private void showStep(PlText step) {
		stepText.setText(step.getText());
		// The previous step's speech is stopped before the new one starts, so the two never
		// overlap.
		TTS.interruptTts();
		if (SettingsManager.getTtsSettings(getActivity()) == SettingsDialog.Tts.TTS_ON) {
			TTS.play(step.getText());
		}
		setButton(button1, step.getButton1(), step.getButton1Text());
		setButton(button2, step.getButton2(), step.getButton2Text());
		// A timer of "3" opens a dialog that counts 3, 2, 1 and then goes to the step's
		// timer_action; null, "" and "0" open none.
		if (hasValue(step.getTimer())) {
			TimerFragment timer = new TimerFragment();
			Bundle args = new Bundle();
			args.putInt("seconds", Integer.parseInt(step.getTimer()));
			args.putString("timer_action", step.getTimerAction());
			timer.setArguments(args);
			// The target fragment is how the timer gets back to this fragment's goTo when it ends.
			timer.setTargetFragment(this, 0);
			// The "timer" tag is what the tests look the dialog up by.
			timer.show(getFragmentManager(), "timer");
		}
	}

	private void setButton(Button button, final String step, String text) {
		// A button with no text, or with "0" as its text, is hidden; its old click listener stays
		// but cannot be tapped.
		if (!hasValue(text)) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setVisibility(View.VISIBLE);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goTo(step);
			}
		});
	}

	private static boolean hasValue(String value) {
		// "0" counts as no value, like null and the empty string.
		return value != null && !value.isEmpty() && !value.equals("0");
	}

	/**
	 * Counts a step's seconds down, then sends the session on to the step's timer_action.
	 */
	public static class TimerFragment extends ProgressBarFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			final String action = getArguments().getString("timer_action");
			countDownTextView.setText(String.valueOf(getArguments().getInt("seconds")));
			// The total is computed as a long (seconds * 1000L), and the timer ticks once a
			// second.
			new CountDownTimer(getArguments().getInt("seconds") * 1000L, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Adding 999 rounds up: 2400 ms left shows 3 and 2000 ms shows 2, so the count
					// never shows 0 before the end.
					countDownTextView.setText(String.valueOf((millisUntilFinished + 999) / 1000));
				}

				@Override
				public void onFinish() {
					// dismissAllowingStateLoss closes the dialog even after the activity's state
					// was saved; the session then moves to the timer_action step.
					dismissAllowingStateLoss();
					((HealingFragment) getTargetFragment()).goTo(action);
				}
			}.start();
			return view;
		}
	}
}
