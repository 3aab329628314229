package com.dsi.efmaudit.custom;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.R;

import java.util.ArrayList;

/**
 * One custom field of an audit, a tag or a question. The value is held here, not only in the
 * views, so it can be read, checked and reset whether or not GetView has built the controls.
 * Dropdown values are map keys as strings, and key 0 is the "--- Select ---" placeholder, which
 * counts as no value.
 */
public class CustomAuditField
{
	public enum Types
	{
		TYPE_TEXT,
		TYPE_NUMBER,
		TYPE_DROPDOWN,
		DOUBLE_DROPDOWN
	}

	public String strLabel;
	/**
	 * Set by CheckValue on failure. Callers show strLabel + strValueError.
	 */
	public String strValueError = "";
	public String strValueName = "";
	public String strValue2Name = "";
	public boolean bBiggerMargins = false;
	/**
	 * Context for the views GetView builds. When null, Globals.activity is used.
	 */
	public Context contextParent = null;

	Types nType;
	boolean bMandatory;
	TwoWayHashmap<Integer, String> mapValues;
	/**
	 * For DOUBLE_DROPDOWN only: the second list for each key of the first.
	 */
	TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapSecondValues = null;
	String strLabel2 = "";

	String strValue = "";
	String strValue2 = "";

	LinearLayout layoutField = null;
	EditText_Ext editValue = null;
	Spinner spinValue = null;
	Spinner spinValue2 = null;

	public CustomAuditField(Types nType, String strLabel, TwoWayHashmap<Integer, String> mapValues, boolean bMandatory)
	{
		this.nType = nType;
		this.strLabel = strLabel;
		this.mapValues = mapValues;
		this.bMandatory = bMandatory;
	}

	/**
	 * mapFirst replaces the field's values and should hold the key-0 placeholder. The second list
	 * is mapSecond.get(chosen first key).
	 */
	public void InitDoubleSpinner(TwoWayHashmap<Integer, String> mapFirst, TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapSecond, String strLabel2)
	{
		mapValues = mapFirst;
		mapSecondValues = mapSecond;
		this.strLabel2 = strLabel2;
	}

	/**
	 * Builds a new row each call and keeps it for GetLayoutField. strValue becomes the field's
	 * value; the second value of a double dropdown is kept only if the first value is unchanged.
	 * With bVertical the label sits above the control instead of beside it.
	 */
	public View GetView(boolean bEditable, String strValue, boolean bVertical)
	{
		Context context = contextParent != null ? contextParent : Globals.activity;

		editValue = null;
		spinValue = null;
		spinValue2 = null;
		if (!NormalizeValue(strValue).equals(this.strValue))
			SetValue(strValue);

		layoutField = new LinearLayout(context);
		layoutField.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if (bBiggerMargins)
			layout.setMargins(10, 10, 10, 0);
		else
			layout.setMargins(5, 5, 5, 0);
		layoutField.setLayoutParams(layout);

		if (nType == Types.TYPE_TEXT || nType == Types.TYPE_NUMBER)
		{
			editValue = new EditText_Ext(context);
			editValue.setSingleLine(true);
			editValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			if (nType == Types.TYPE_NUMBER)
				editValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			editValue.setText(this.strValue);
			editValue.setEnabled(bEditable);
			editValue.addTextChangedListener(new TextWatcher()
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
					// Written directly, not through SetValue, which would set the text again.
					CustomAuditField.this.strValue = s.toString();
				}
			});
			layoutField.addView(GetRow(context, strLabel, editValue, bVertical));
			return layoutField;
		}

		spinValue = new Spinner(context);
		spinValue.setBackgroundResource(R.drawable.item_rounded_gray);
		spinValue.setAdapter(GetAdapter(context, mapValues));
		spinValue.setEnabled(bEditable);
		// The listener is set before the first selection, so the value also follows a spinner
		// that has to show another entry than the stored key.
		spinValue.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int nPosition, long nId)
			{
				String strKey = GetKeyAt(mapValues, nPosition);
				// A repeat of the stored key must not clear the second value.
				if (!strKey.equals(CustomAuditField.this.strValue))
					SetValue(strKey);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		if (spinValue.getCount() > 0)
			spinValue.setSelection(GetPosition(mapValues, this.strValue), false);
		layoutField.addView(GetRow(context, strLabel, spinValue, bVertical));

		if (nType == Types.DOUBLE_DROPDOWN)
		{
			spinValue2 = new Spinner(context);
			spinValue2.setBackgroundResource(R.drawable.item_rounded_gray);
			spinValue2.setEnabled(bEditable);
			spinValue2.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int nPosition, long nId)
				{
					strValue2 = GetKeyAt(GetSecondMap(), nPosition);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
			ShowSecondList();
			layoutField.addView(GetRow(context, strLabel2, spinValue2, bVertical));
		}

		return layoutField;
	}

	/**
	 * The row built by the last GetView, or null before the first one.
	 */
	public View GetLayoutField()
	{
		return layoutField;
	}

	/**
	 * Entered text, or the chosen key as a string. "" when nothing is chosen.
	 */
	public String GetValue()
	{
		return strValue;
	}

	/**
	 * The chosen key of the second list of a double dropdown, "" when nothing is chosen.
	 */
	public String GetValue2()
	{
		return strValue2;
	}

	/**
	 * For a double dropdown this also clears the second value, since the second list depends on
	 * the first. Shown controls follow the new value.
	 */
	public void SetValue(String strValue)
	{
		this.strValue = NormalizeValue(strValue);
		if (nType == Types.DOUBLE_DROPDOWN)
			strValue2 = "";
		ShowValue();
	}

	public void SetValue2(String strValue)
	{
		strValue2 = NormalizeValue(strValue);
		if (spinValue2 != null && spinValue2.getCount() > 0)
			spinValue2.setSelection(GetPosition(GetSecondMap(), strValue2), false);
	}

	/**
	 * Mandatory fields need a value (both values for a double dropdown), and a number field's
	 * text must parse as a number. On failure strValueError says why.
	 */
	public boolean CheckValue()
	{
		strValueError = "";

		if (bMandatory)
		{
			if (strValue.trim().length() == 0 || (nType == Types.DOUBLE_DROPDOWN && strValue2.length() == 0))
			{
				strValueError = " is mandatory";
				return false;
			}
		}

		if (nType == Types.TYPE_NUMBER && strValue.trim().length() > 0)
		{
			try
			{
				Double.parseDouble(strValue.trim());
			}
			catch (NumberFormatException e)
			{
				strValueError = " must be a number";
				return false;
			}
		}

		return true;
	}

	public void ResetValue()
	{
		SetValue("");
	}

	public void ResetAnswer()
	{
		ResetValue();
	}

	/**
	 * For dropdowns the name of the stored key in mapValues ("" for an unknown key); for text and
	 * number fields the stored value itself.
	 */
	public String GetValueAsText(String strStoredValue)
	{
		if (nType == Types.TYPE_TEXT || nType == Types.TYPE_NUMBER)
			return strStoredValue;

		try
		{
			String strName = mapValues.get(Integer.parseInt(strStoredValue.trim()));
			return strName != null ? strName : "";
		}
		catch (NumberFormatException e)
		{
			return "";
		}
	}

	boolean IsDropDown()
	{
		return nType == Types.TYPE_DROPDOWN || nType == Types.DOUBLE_DROPDOWN;
	}

	/**
	 * null becomes "", and so does the placeholder key "0" of a dropdown.
	 */
	String NormalizeValue(String strVal)
	{
		if (strVal == null)
			return "";
		if (IsDropDown() && strVal.equals("0"))
			return "";
		return strVal;
	}

	/**
	 * Makes the shown controls, if any, match the stored values.
	 */
	void ShowValue()
	{
		if (editValue != null && !editValue.getText().toString().equals(strValue))
			editValue.setText(strValue);

		if (spinValue != null && spinValue.getCount() > 0)
			spinValue.setSelection(GetPosition(mapValues, strValue), false);

		if (spinValue2 != null)
			ShowSecondList();
	}

	/**
	 * Refills the second spinner with the list for the current first value (empty when there is
	 * none) and selects the stored second value.
	 */
	void ShowSecondList()
	{
		Context context = contextParent != null ? contextParent : Globals.activity;
		TwoWayHashmap<Integer, String> mapSecond = GetSecondMap();

		spinValue2.setAdapter(GetAdapter(context, mapSecond));
		if (spinValue2.getCount() > 0)
			spinValue2.setSelection(GetPosition(mapSecond, strValue2), false);
	}

	TwoWayHashmap<Integer, String> GetSecondMap()
	{
		if (mapSecondValues == null || strValue.length() == 0)
			return null;
		try
		{
			return mapSecondValues.get(Integer.parseInt(strValue));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * The map's names in its iteration order; a null map gives an empty list.
	 */
	SpinnerAdapter GetAdapter(Context context, TwoWayHashmap<Integer, String> mapItems)
	{
		ArrayList<String> arItems = new ArrayList<String>();
		if (mapItems != null)
			arItems.addAll(mapItems.values());

		SpinnerAdapter dataAdapter = new SpinnerAdapter(context, android.R.layout.simple_spinner_item, arItems);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return dataAdapter;
	}

	/**
	 * Position of the key strKey, where "" means the placeholder key 0. Falls back to 0.
	 */
	int GetPosition(TwoWayHashmap<Integer, String> mapItems, String strKey)
	{
		if (mapItems == null)
			return 0;

		String strFind = strKey.length() == 0 ? "0" : strKey;
		int nPos = 0;
		for (Integer nKey : mapItems.keySet())
		{
			if (nKey.toString().equals(strFind))
				return nPos;
			nPos++;
		}
		return 0;
	}

	/**
	 * Key at position nPosition as a string; "" for the placeholder key 0 or no such position.
	 */
	String GetKeyAt(TwoWayHashmap<Integer, String> mapItems, int nPosition)
	{
		if (mapItems == null)
			return "";

		int nPos = 0;
		for (Integer nKey : mapItems.keySet())
		{
			if (nPos == nPosition)
				return nKey == 0 ? "" : nKey.toString();
			nPos++;
		}
		return "";
	}

	/**
	 * Label and control side by side (40/60 of the width), or stacked when bVertical.
	 */
	LinearLayout GetRow(Context context, String strRowLabel, View control, boolean bVertical)
	{
		LinearLayout layoutRow = new LinearLayout(context);
		layoutRow.setOrientation(bVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		layoutRow.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams paramsLabel;
		LinearLayout.LayoutParams paramsControl;
		if (bVertical)
		{
			paramsLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsControl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		else
		{
			layoutRow.setWeightSum(100);
			paramsLabel = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsLabel.weight = 40;
			paramsControl = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsControl.weight = 60;
		}
		if (bBiggerMargins)
			paramsControl.setMargins(0, 10, 0, 10);

		TextView tvLabel = new TextView(context);
		tvLabel.setText(strRowLabel);
		tvLabel.setGravity(Gravity.LEFT);
		tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		layoutRow.addView(tvLabel, paramsLabel);

		control.setLayoutParams(paramsControl);
		layoutRow.addView(control);

		return layoutRow;
	}
}
