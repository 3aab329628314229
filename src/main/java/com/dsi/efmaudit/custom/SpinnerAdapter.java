package com.dsi.efmaudit.custom;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Plain string adapter for the app's spinners. Items are shown in the order given.
 */
public class SpinnerAdapter extends ArrayAdapter<String>
{
	public SpinnerAdapter(Context context, int nResource, String[] arItems)
	{
		super(context, nResource, arItems);
	}

	public SpinnerAdapter(Context context, int nResource, List<String> arItems)
	{
		super(context, nResource, arItems);
	}
}
