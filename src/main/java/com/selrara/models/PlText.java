/*
 * Gson model of one text step: its text, two buttons each with a value and a label, and a timer
 * with type and action. Fields without annotations use their own names as JSON keys, and every
 * value stays a string.
 */
package com.selrara.models;

import com.google.gson.annotations.SerializedName;

public class PlText {
	String step;
	String text;
	String button1;
	@SerializedName("button1_text") String button1Text;
	String button2;
	@SerializedName("button2_text") String button2Text;
	String timer;
	@SerializedName("timer_type") String timerType;
	@SerializedName("timer_action") String timerAction;

	public String getStep() {
		return step;
	}

	public String getText() {
		return text;
	}

	public String getButton1() {
		return button1;
	}

	public String getButton1Text() {
		return button1Text;
	}

	public String getButton2() {
		return button2;
	}

	public String getButton2Text() {
		return button2Text;
	}

	public String getTimer() {
		return timer;
	}

	public String getTimerType() {
		return timerType;
	}

	public String getTimerAction() {
		return timerAction;
	}
}
