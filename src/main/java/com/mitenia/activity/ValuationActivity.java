/*
 * Shows a five-row rating screen where tapping a row picks a level from 5 down to 1; confirming
 * sends that level through ChatActivity's shared instance, and cancelling just closes. The int
 * field selectedLevel is the only selection state: each row's click listener writes it and then
 * calls updateSelection, which repaints all five icon and label pairs. onCreate must look up every
 * view before its first updateSelection call, because that method touches all ten icon and label
 * fields.
 */
package com.mitenia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.res.R;

public class ValuationActivity extends Activity {

	/**
	 * Icons and labels pair up by row: updateSelection maps level 5 to the vgood pair, 4 to good,
	 * 3 to ordinary, 2 to displeasure and 1 to ungood.
	 */
	ImageView vgoodIcon, goodIcon, ordinaryIcon, displeasureIcon, ungoodIcon;
	TextView vgoodLabel, goodLabel, ordinaryLabel, displeasureLabel,
			ungoodLabel;
	TextView cancelButton, defineButton;
	/**
	 * Whole-row containers that receive the taps, so a tap anywhere in a row selects it.
	 */
	RelativeLayout vgoodLayout, goodLayout, ordinaryLayout, displeasureLayout,
			ungoodLayout;
	/**
	 * Starts at 5, so the top row is preselected and a confirm with no tap sends 5.
	 */
	int selectedLevel = 5;

	/**
	 * Five independent ifs each set either the selected or the unselected drawable and color, so
	 * the old selection never needs remembering. For example, checkedId 3 marks only the ordinary
	 * row and resets the other four. A value outside 1 to 5, such as 0, leaves every row
	 * unselected.
	 */
	protected final void updateSelection(int checkedId) {
		if (checkedId == 5) {
			vgoodIcon
					.setImageResource(R.drawable.sdk_pj_item_select);
			vgoodLabel.setTextColor(getResources().getColor(
					R.color.xn_sdk_val_selected));
		} else {
			vgoodIcon
					.setImageResource(R.drawable.sdk_pj_item_un);
			vgoodLabel.setTextColor(getResources().getColor(
					R.color.xn_sdk_val_unselected));
		}
		if (checkedId == 4) {
			goodIcon.setImageResource(R.drawable.sdk_pj_item_select);
			goodLabel.setTextColor(getResources().getColor(
					R.color.xn_sdk_val_selected));
		} else {
			goodIcon.setImageResource(R.drawable.sdk_pj_item_un);
			goodLabel.setTextColor(getResources().getColor(
					R.color.xn_sdk_val_unselected));
		}
		if (checkedId == 3) {
			ordinaryIcon
					.setImageResource(R.drawable.sdk_pj_item_select);
			ordinaryLabel.setTextColor(getResources().getColor(
					R.color.xn_sdk_val_selected));
		} else {
			ordinaryIcon
					.setImageResource(R.drawable.sdk_pj_item_un);
			ordinaryLabel.setTextColor(getResources().getColor(
					R.color.xn_sdk_val_unselected));
		}
		if (checkedId == 2) {
			displeasureIcon
					.setImageResource(R.drawable.sdk_pj_item_select);
			displeasureLabel.setTextColor(getResources().getColor(
					R.color.xn_sdk_val_selected));
		} else {
			displeasureIcon
					.setImageResource(R.drawable.sdk_pj_item_un);
			displeasureLabel.setTextColor(getResources().getColor(
					R.color.xn_sdk_val_unselected));
		}
		if (checkedId == 1) {
			ungoodIcon
					.setImageResource(R.drawable.sdk_pj_item_select);
			ungoodLabel.setTextColor(getResources().getColor(
					R.color.xn_sdk_val_selected));
		} else {
			ungoodIcon
					.setImageResource(R.drawable.sdk_pj_item_un);
			ungoodLabel.setTextColor(getResources().getColor(
					R.color.xn_sdk_val_unselected));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_valuationpage);
		vgoodIcon = (ImageView) findViewById(R.id.item_vgood);
		vgoodLabel = (TextView) findViewById(R.id.sdk_item_vgood);
		goodIcon = (ImageView) findViewById(R.id.item_good);
		goodLabel = (TextView) findViewById(R.id.sdk_item_good);
		ordinaryIcon = (ImageView) findViewById(R.id.item_ordinary);
		ordinaryLabel = (TextView) findViewById(R.id.sdk_item_ordinary);
		displeasureIcon = (ImageView) findViewById(R.id.item_displeasure);
		displeasureLabel = (TextView) findViewById(R.id.sdk_item_displeasure);
		ungoodIcon = (ImageView) findViewById(R.id.item_ungood);
		ungoodLabel = (TextView) findViewById(R.id.sdk_item_ungood);

		cancelButton = (TextView) this
				.findViewById(R.id.sdk_cancel);
		defineButton = (TextView) this
				.findViewById(R.id.sdk_define);

		vgoodLayout = (RelativeLayout) this.findViewById(R.id.re_vgood);
		goodLayout = (RelativeLayout) this.findViewById(R.id.re_good);
		ordinaryLayout = (RelativeLayout) this.findViewById(R.id.re_ordinary);
		displeasureLayout = (RelativeLayout) this.findViewById(R.id.re_displeasure);
		ungoodLayout = (RelativeLayout) this.findViewById(R.id.re_ungood);

		// Paints the preselected row before any listener exists, so the screen never opens with
		// all rows unselected.
		updateSelection(selectedLevel);

		// Each row listener stores its fixed level first and then repaints from that stored value,
		// which keeps selectedLevel and the display in step.
		vgoodLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				selectedLevel = 5;
				updateSelection(selectedLevel);
			}
		});
		
		goodLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				selectedLevel = 4;
				updateSelection(selectedLevel);
			}
		});
		
		ordinaryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				selectedLevel = 3;
				updateSelection(selectedLevel);
			}
		});
		
		displeasureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				selectedLevel = 2;
				updateSelection(selectedLevel);
			}
		});
		
		ungoodLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				selectedLevel = 1;
				updateSelection(selectedLevel);
			}
		});

		// Cancel closes the screen without sending anything and leaves ChatActivity.evaluable
		// as it was.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		defineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ChatActivity.evaluable is cleared only on confirm. The chosen level goes as the
				// last of three string arguments after the fixed values 5 and 1, and finish runs
				// only after sendTextMessage returns.
				ChatActivity.evaluable = 0;
				ChatActivity.getInstance().sendTextMessage(
						ValuationActivity.this, String.valueOf(5),
						String.valueOf(1), String.valueOf(selectedLevel));
				finish();
			}
		});
	}
}
