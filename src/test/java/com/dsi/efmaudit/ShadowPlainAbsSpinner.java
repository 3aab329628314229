package com.dsi.efmaudit;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own AbsSpinner shadow calls the selection listener at once, with a null view,
 * which Android never does; this one leaves setSelection to Android, which reports the selection
 * after layout, with the selected view.
 */
@Implements(AbsSpinner.class)
public class ShadowPlainAbsSpinner extends ShadowAbsSpinner
{
    @RealObject
    AbsSpinner realSpinner;


    @Implementation
    @Override
    protected void setSelection(int nPosition)
    {
        reflector(AbsSpinnerReflector.class, realSpinner).setSelection(nPosition);
    }

    @Implementation
    @Override
    protected void setSelection(int nPosition, boolean bAnimate)
    {
        reflector(AbsSpinnerReflector.class, realSpinner).setSelection(nPosition, bAnimate);
    }

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector
    {
        @Direct
        void setSelection(int nPosition);

        @Direct
        void setSelection(int nPosition, boolean bAnimate);
    }
}
