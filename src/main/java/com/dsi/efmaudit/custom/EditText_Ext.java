/*
 * An AppCompatEditText that drops its focus when the back key is released while the input method
 * has first claim on key events.
 */
package com.dsi.efmaudit.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditText_Ext extends AppCompatEditText
{
	public EditText_Ext(Context context) {
		super(context);
	}

	public EditText_Ext(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditText_Ext(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Clears focus only on the ACTION_UP of BACK and still passes every event to super, so the
	 * default back handling of the input method continues to run.
	 */
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP)
		{
			clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
