/*
 * Builds the header row for a group of tasks. The constructor reads the group's caption and hidden
 * flag from a JSON object, and GetView wraps a centered, bold-typeface caption in a backgrounded
 * LinearLayout. Each GetView call creates new views and stores them in the public fields.
 */
package com.dsi.efmaudit.custom;

import URLS.URLS_2;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CustomTaskGroupView 
{
	public TextView tvGroup;
	public LinearLayout layTaskGroup;
	public String strGroupText = "";
	public boolean bHidden = false;
	public int nGroupID = 0;
	
	/**
	 * Values are read in order. A missing "Group" key leaves both fields at their defaults, while
	 * a missing "HiddenGroup" key keeps the caption and leaves bHidden false; the JSONException is
	 * only printed.
	 */
	public CustomTaskGroupView (JSONObject jsonGroup, int nGroupID) 
	{
		try 
		{
			this.nGroupID = nGroupID;
			strGroupText = jsonGroup.getString("Group"); 
			bHidden = jsonGroup.getBoolean("HiddenGroup");
		} catch (JSONException e) { e.printStackTrace(); }
	}

	public View GetView(boolean bAlignRight)
	{
		layTaskGroup = new LinearLayout(Globals.activity);
	    layTaskGroup.setBackgroundDrawable(Globals.activity.getResources().getDrawable(R.drawable.group_back));
		tvGroup = new TextView(Globals.activity);
		tvGroup.setText(strGroupText);
		tvGroup.setTypeface(URLS_2.GetTypeFace(Globals.activity.getBaseContext(), true));
		// Kamarrah systems use the TextColor resource for the caption; every other system type
		// uses white.
		if(Globals.GetSystemType() == Globals.eSystemTypes.Kamarrah)
			tvGroup.setTextColor(Globals.activity.getResources().getColor(R.color.TextColor));
		else
			tvGroup.setTextColor(Color.WHITE);
		tvGroup.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
		tvGroup.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		
		LayoutParams layInsideText = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tvGroup.setLayoutParams(layInsideText);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Right alignment narrows the row to 45% of the screen width, so 1080 gives 486, and
		// pushes the caption to the right edge.
		if(bAlignRight)
		{
			params = new LayoutParams((int)(Globals.width * 0.45f), LayoutParams.WRAP_CONTENT);
			layTaskGroup.setGravity(Gravity.RIGHT);
		}
		
		params.setMargins(10, 20, 10, 0);
		layTaskGroup.setLayoutParams(params);
		
		layTaskGroup.addView(tvGroup);
		
		return layTaskGroup;
	}
}
