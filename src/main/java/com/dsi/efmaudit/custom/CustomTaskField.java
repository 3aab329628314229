/*
 * Builds a labelled text row for a task field: GetView lays out a label and a value view, chooses
 * between an editable and a read-only value, and returns a new layout on each call without keeping
 * it. The shown text comes from the strValue argument, not from Value, and GetView reads none of
 * nType, mapValues or bMandatory.
 */
package com.dsi.efmaudit.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dsi.efmaudit.Globals;

/**
 * One labelled field in the task details. Only the task's assignee can edit it, and edits go
 * straight into Value.
 */
public class CustomTaskField
{
	public enum Types
	{
		TYPE_TEXT
	}

	public int nGroupID = 0;
	public boolean bIsHidden = false;
	/**
	 * Stays null until the user edits an editable row; afterwards it holds that row's whole text
	 * as a String, replaced on every change.
	 */
	public Object Value = null;
	public String strLabel;
	public String strValueName;
	public boolean bBiggerMargins = false;
	public boolean bBiggerPaddings = false;
	/**
	 * Context for the views GetView builds. When null, Globals.activity is used.
	 */
	public Context contextParent = null;

	Types nType;
	TwoWayHashmap<Integer, String> mapValues;
	boolean bMandatory;

	public CustomTaskField(Types nType, String strLabel, TwoWayHashmap<Integer, String> mapValues, String strValueName, boolean bMandatory)
	{
		this.nType = nType;
		this.strLabel = strLabel;
		this.mapValues = mapValues;
		this.strValueName = strValueName;
		this.bMandatory = bMandatory;
	}

	/**
	 * Label and strValue, beside each other or stacked when bVertical. The value is an EditText_Ext
	 * only when bEditable and bMyAssignee are both true, otherwise a TextView.
	 */
	public View GetView(boolean bEditable, String strValue, boolean bVertical, boolean bMyAssignee)
	{
		Context context = contextParent != null ? contextParent : Globals.activity;

		LinearLayout layoutField = new LinearLayout(context);
		layoutField.setOrientation(bVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		layoutField.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only top and side margins are set; the bottom margin stays 0.
		if (bBiggerMargins)
			layout.setMargins(10, 10, 10, 0);
		else
			layout.setMargins(5, 5, 5, 0);
		layoutField.setLayoutParams(layout);
		if (bBiggerPaddings)
			layoutField.setPadding(10, 10, 10, 10);

		LinearLayout.LayoutParams paramsLabel;
		LinearLayout.LayoutParams paramsValue;
		if (bVertical)
		{
			paramsLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsValue = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		else
		{
			// With weights 40 and 60 over a sum of 100 and zero widths, the label takes two fifths
			// of the row and the value three fifths, e.g. 160 and 240 pixels of 400.
			layoutField.setWeightSum(100);
			paramsLabel = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsLabel.weight = 40;
			paramsValue = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsValue.weight = 60;
		}

		TextView tvLabel = new TextView(context);
		tvLabel.setText(strLabel);
		tvLabel.setGravity(Gravity.LEFT);
		tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		layoutField.addView(tvLabel, paramsLabel);

		TextView tvValue;
		// Both flags must hold; bEditable true with bMyAssignee false still gives a read-only
		// TextView, so Value never changes.
		if (bEditable && bMyAssignee)
		{
			tvValue = new EditText_Ext(context);
			tvValue.setSingleLine(true);
			// A null strValue shows as empty text in both branches.
			tvValue.setText(strValue != null ? strValue : "");
			// Added after setText, so filling in the initial text does not set Value; only the
			// user's later edits do.
			tvValue.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int nStart, int nCount, int nAfter)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int nStart, int nBefore, int nCount)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					Value = s.toString();
				}
			});
		}
		else
		{
			tvValue = new TextView(context);
			tvValue.setText(strValue != null ? strValue : "");
		}
		// Applied after the branch so both views get them, which works because EditText_Ext is a
		// TextView.
		tvValue.setGravity(Gravity.LEFT);
		tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		layoutField.addView(tvValue, paramsValue);

		return layoutField;
	}
}
