package URLS;

import android.content.Context;
import android.graphics.Typeface;

public class URLS_2
{
	/**
	 * The app uses the system fonts, so the context is not needed to load an asset font.
	 */
	public static Typeface GetTypeFace(Context context, boolean bBold)
	{
		if (bBold)
			return Typeface.DEFAULT_BOLD;
		return Typeface.DEFAULT;
	}
}
