/*
 * Builds the settings screen from the shared static state in EvnenexApplication and EffectsUtil.
 * Each control is first set to the stored value, then its listener writes every new choice
 * straight back to the same static field, so nothing is saved on exit. Spinners use the Selection
 * listener, which passes the chosen position and its text, and the timer and duration values are
 * parsed from that text. White balance and focus are offered only when the camera's supported
 * lists hold entries, and the effect list keeps SELECTED_EFFECTS in pick order.
 */
package com.evnenex.activity;

import static com.evnenex.application.EvnenexApplication.FOCUSES;
import static com.evnenex.application.EvnenexApplication.SELECTED_EFFECTS;
import static com.evnenex.application.EvnenexApplication.WHITE_BALANCES;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.evnenex.R;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.util.EffectsUtil;
import com.evnenex.util.EffectsUtil.EvnenexEffect;
import com.evnenex.view.RecorderView;

import java.util.List;
import java.util.Locale;

/**
 * The settings: start delay, auto-stop, flips, white balance, focus and the automatic effect list.
 * Each choice is stored at once; MainActivity shows them when it resumes.
 */
public class ListOptionsActivity extends Activity {

	/**
	 * onStop releases the camera only while this is false.
	 */
	private boolean insideApp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_options);
		setUpTimers();
		setUpFlips();
		setUpCameraChoice(R.id.whiteBalance, R.id.whiteBalanceLabel, WHITE_BALANCES, EvnenexApplication.WHITE_BALANCE);
		setUpCameraChoice(R.id.focus, R.id.focusLabel, FOCUSES, EvnenexApplication.FOCUS);
		setUpEffectList();
	}

	private void setUpTimers() {
		Spinner startDelay = (Spinner) findViewById(R.id.startDelay);
		// Positions are stored alongside the parsed values because the spinner is restored by
		// position, not by value.
		startDelay.setSelection(EvnenexApplication.TIMER_START_POSITION);
		startDelay.setOnItemSelectedListener(new Selection() {
			@Override
			void onSelected(int position, String value) {
				EvnenexApplication.TIMER_START_POSITION = position;
				// The start-delay entry is a plain integer, so its text parses straight into
				// TIMER_DELAY.
				EvnenexApplication.TIMER_DELAY = Integer.parseInt(value);
			}
		});
		Spinner stopTime = (Spinner) findViewById(R.id.stopTime);
		stopTime.setSelection(EvnenexApplication.TIMER_STOP_POSITION);
		stopTime.setOnItemSelectedListener(new Selection() {
			@Override
			void onSelected(int position, String value) {
				// Held as M:SS
				String[] minutesAndSeconds = value.split(":");
				EvnenexApplication.TIMER_STOP_POSITION = position;
				// For example "1:30" splits into 1 minute and 30 seconds.
				EvnenexApplication.TIME_TO_STOP_MINS = Integer.parseInt(minutesAndSeconds[0]);
				EvnenexApplication.TIME_TO_STOP_SECS = Integer.parseInt(minutesAndSeconds[1]);
			}
		});
		Spinner duration = (Spinner) findViewById(R.id.effectDuration);
		String[] durations = getResources().getStringArray(R.array.effect_durations);
		// Selects the entry whose number equals the stored duration; with no match the spinner
		// keeps its first entry, and if several match the last one wins.
		for (int i = 0; i < durations.length; i++) {
			if (Integer.parseInt(durations[i]) == EvnenexApplication.DURATION_FOR_EFFECT_CHANGE) {
				duration.setSelection(i);
			}
		}
		duration.setOnItemSelectedListener(new Selection() {
			@Override
			void onSelected(int position, String value) {
				EvnenexApplication.DURATION_FOR_EFFECT_CHANGE = Integer.parseInt(value);
			}
		});
	}

	private void setUpFlips() {
		CheckBox horizontal = (CheckBox) findViewById(R.id.flipHorizontal);
		horizontal.setChecked(EffectsUtil.FLIP_HORIZONTAL);
		horizontal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EffectsUtil.FLIP_HORIZONTAL = isChecked;
			}
		});
		CheckBox vertical = (CheckBox) findViewById(R.id.flipVertical);
		vertical.setChecked(EffectsUtil.FLIP_VERTICAL);
		vertical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EffectsUtil.FLIP_VERTICAL = isChecked;
			}
		});
	}

	/**
	 * The camera's modes are listed upper-cased; the choice is stored as the camera's own value.
	 */
	private void setUpCameraChoice(int spinnerId, int labelId, final List<String> modes, String current) {
		Spinner spinner = (Spinner) findViewById(spinnerId);
		// With no supported modes, both the spinner and its label are hidden, so the screen shows
		// no empty choice.
		if (modes == null || modes.isEmpty()) {
			spinner.setVisibility(View.GONE);
			findViewById(labelId).setVisibility(View.GONE);
			return;
		}
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modes));
		if (current != null) {
			// The list is upper case, so current is upper-cased to match, e.g. "auto" finds
			// "AUTO"; an unlisted value gives indexOf -1, which is clamped to the first entry.
			spinner.setSelection(Math.max(0, modes.indexOf(current.toUpperCase(Locale.ENGLISH))));
		}
		// Only the white-balance and focus spinners use this method, so any id other than
		// whiteBalance is treated as focus.
		final boolean whiteBalance = spinnerId == R.id.whiteBalance;
		spinner.setOnItemSelectedListener(new Selection() {
			@Override
			void onSelected(int position, String value) {
				// Lowered back into the camera's form, e.g. "AUTO" is stored as "auto".
				String mode = value.toLowerCase(Locale.ENGLISH);
				if (whiteBalance) {
					EvnenexApplication.WHITE_BALANCE = mode;
				} else {
					EvnenexApplication.FOCUS = mode;
				}
			}
		});
	}

	/**
	 * Effects are listed by their readable names and kept in the order they are picked.
	 */
	private void setUpEffectList() {
		final ListView effectList = (ListView) findViewById(R.id.effectList);
		effectList.setAdapter(new ArrayAdapter<EvnenexEffect>(this, android.R.layout.simple_list_item_multiple_choice,
				EvnenexEffect.values()));
		for (EvnenexEffect effect : SELECTED_EFFECTS) {
			effectList.setItemChecked(effect.ordinal(), true);
		}
		effectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EvnenexEffect effect = EvnenexEffect.values()[position];
				// The list toggles the row before the click arrives, so isItemChecked gives the
				// new state.
				if (effectList.isItemChecked(position)) {
					// Appending keeps the pick order; remove takes out the first matching entry.
					SELECTED_EFFECTS.add(effect);
				} else {
					SELECTED_EFFECTS.remove(effect);
				}
				// The flag follows the list: true while at least one effect is picked.
				EvnenexApplication.EFFECT_LIST_PREPARED = !SELECTED_EFFECTS.isEmpty();
			}
		});
	}

	public void onHomeClicked(View v) {
		// Leaves the same way as back, so the camera is kept.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		insideApp = true;
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		insideApp = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!insideApp) {
			try {
				RecorderView.releaseCamera();
			} catch (RuntimeException e) {
			}
		}
	}

	/**
	 * A spinner choice, handed on with its position and its text.
	 */
	private abstract static class Selection implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The item's toString is passed, which for these string adapters is the text shown.
			onSelected(position, parent.getItemAtPosition(position).toString());
		}

		/**
		 * Nothing is stored when the selection clears, so the last stored value stays.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		abstract void onSelected(int position, String value);
	}
}
