/*
 * Represents one dashboard filter whose value is sent with report requests. It appears either as a
 * spinner over a TwoWayHashmap of keys to display texts or as a date-picker button, depending on
 * nType. In spinner mode the value string is built one of three ways: the offset plus the selected
 * position, the selected text itself, or the map key of the selected text. User changes update
 * that value or calDateTime and then ask the ServerManager to reload reports. For the string and
 * map modes, SetValues must run before ResetValue or SetDefaultSelected, because those index into
 * mapValues.
 */
package com.dsi.efmaudit.custom;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.MainActivity;
import com.dsi.efmaudit.R;
import com.dsi.efmaudit.ServerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DashboardFilter {
    public static enum FilterTypes {
        SPINNER,
        DATE_TIME
    }

    public int nSelectedIndex;
    public String strFilterName;
    public boolean bIsManagersFilter;
    public boolean bIsMultitargetFilter;
    public boolean bHide;
    public FilterTypes nType;
    ServerManager objServer;

    /**
     * If this is flagged -> the filter valueMap index is the filter value
     */
    boolean isIndexValueType = false;
    /**
     * If this is flagged -> the filter value is a string value (just display and the string itself as the value)
     */
    public boolean isStringValueType = false;
    String strLabel = "";
    /**
     * Added to the selected position in index mode, so offset 1 with position 2 yields "3".
     */
    int nValueOffset = 0;
    /**
     * Flag for whether the filter value is always appended in the filter list
     */
    public boolean bAlwaysPresent;
    public Calendar calDateTime;


    SpinnerAdapter dataAdapter;
    Spinner filterSpinner;
    Button timePickerControl;
    /**
     * Stays null in string and map modes until a selection is applied, because the constructor
     * fills it only in index mode.
     */
    String strFilterValue;
    /**
     * Display format for the date button; GetFilterValue sends the date as yyyy-MM-dd instead.
     */
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Text shown on the date button; it is carried over when GetDateTimeField rebuilds the button.
     */
    public Object Value;
    /**
     * The values' iteration order defines spinner positions, and getSwapped maps a displayed text
     * back to its key.
     */
    TwoWayHashmap<Integer, String> mapValues = new TwoWayHashmap<Integer, String>();
    public ArrayList<String> arFiltersToReset;

    public DashboardFilter(ServerManager obj, String strName, String strCaption, boolean isIndex, int offset)
    {
        bIsManagersFilter = false;
        bIsMultitargetFilter = false;
        bHide = false;
        bAlwaysPresent = false;
        nSelectedIndex = 0;
        objServer = obj;
        strFilterName = strName;
        strLabel = strCaption;
        isIndexValueType = isIndex;
        nValueOffset = offset;
        // Only index mode gets a starting value here: the offset plus position 0, so offset 1
        // gives "1".
        if (isIndexValueType)
            strFilterValue = "" + (nValueOffset+nSelectedIndex);
        arFiltersToReset = new ArrayList<String>();
        nType = FilterTypes.SPINNER;

        calDateTime = Calendar.getInstance();
        // The date button starts out showing today's date in the display format.
        Value = dateTimeFormat.format(calDateTime.getTime());
    }

    /**
     * Returns the selection to position 0. In string and map modes an empty mapValues makes the
     * [0] array access throw ArrayIndexOutOfBoundsException.
     */
    public void ResetValue()
    {
        nSelectedIndex = 0;
        if (isIndexValueType)
            strFilterValue = "" + (nValueOffset + nSelectedIndex);
        else if (isStringValueType)
            strFilterValue = "" + mapValues.values().toArray(new String[mapValues.size()])[nSelectedIndex];
        else strFilterValue = "" + mapValues.getSwapped(""+ mapValues.values().toArray(new String[mapValues.size()])[nSelectedIndex]);
    }

    /**
     * Date filters return calDateTime as yyyy-MM-dd, and any formatting exception yields null.
     * Spinner filters return the string set by the last selection.
     */
    public String GetFilterValue()
    {
        if (nType == FilterTypes.DATE_TIME) {
            try {
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
                return dateTimeFormat.format(calDateTime.getTime());
            }
            catch(Exception e)
            {
                return null;
            }
        }
        else {
            return strFilterValue;
        }
    }

    public String GetFilterName()
    {
        return strFilterName;
    }

    public void SetValues(TwoWayHashmap<Integer, String> vals)
    {
        mapValues = vals;
    }

    /**
     * Writes keys 0 to size-1 into the existing map, overwriting those keys. For example,
     * ["A","B"] gives {0:"A", 1:"B"}, and entries with higher keys remain.
     */
    public void SetValues(List<String> vals)
    {
        for (int i = 0; i < vals.size(); i++)
            mapValues.put(i, vals.get(i));
    }

    /**
     * Same computation as ResetValue, but for position nVal, which must be within the map's size
     * in string and map modes.
     */
    public void SetDefaultSelected(int nVal)
    {
        nSelectedIndex = nVal;
        if (isIndexValueType)
            strFilterValue = "" + (nValueOffset  + nSelectedIndex);
        else if (isStringValueType)
            strFilterValue = "" + mapValues.values().toArray(new String[mapValues.size()])[nSelectedIndex];
        else
            strFilterValue = "" + mapValues.getSwapped(""+ mapValues.values().toArray(new String[mapValues.size()])[nSelectedIndex]);
    }

    /**
     * Selects by map key instead of position. The key becomes the value string, and its position
     * in keySet order becomes nSelectedIndex; for keys [3,7,9] and nVal 7 the position is 1. A key
     * that is not present changes nothing.
     */
    public void SetDefaultSelectedMapType(int nVal)
    {
        if (mapValues.containsKey(nVal))
        {
            strFilterValue = ""+ nVal;
            for (int i = 0; i < mapValues.keySet().toArray().length; i++)
                if (strFilterValue.compareTo("" + mapValues.keySet().toArray()[i]) == 0)
                {
                    nSelectedIndex = i;
                    break;
                }
        }
    }

    public View GetView()
    {
        // Only DATE_TIME gets the date button; every other type is shown as a spinner.
        if (nType == FilterTypes.SPINNER)
            return GetSpinnerView();
        else if (nType == FilterTypes.DATE_TIME)
            return GetDateTimeField();
        else
            return GetSpinnerView();
    }

    RelativeLayout GetDateTimeField() {

        RelativeLayout.LayoutParams layTime = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                              RelativeLayout.LayoutParams.WRAP_CONTENT);
        layTime.setMargins(10, 0, (int)Globals.activity.getResources().getDimension(R.dimen.margin_10), 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                       RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 0, 0, 0);

        // main field layout
        RelativeLayout field = new RelativeLayout(Globals.activity);
        field.setLayoutParams(params);

        // caption
        TextView caption = new TextView(Globals.activity);
        caption.setText(strLabel);
        caption.setLayoutParams(layTime);
        // Generated ids let the button's RIGHT_OF and ALIGN_BASELINE rules reference the caption.
        caption.setId(MainActivity.generateViewId());
        caption.setGravity(Gravity.LEFT);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        caption.setTextColor(Globals.activity.getResources().getColor(R.color.SupportBtnColor));
        field.addView(caption);

        // Spinner, or in this case DateTime picker.
        RelativeLayout.LayoutParams paramsSpinner = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsSpinner.addRule(RelativeLayout.ALIGN_BASELINE, caption.getId());
        paramsSpinner.addRule(RelativeLayout.RIGHT_OF, caption.getId());
        paramsSpinner.setMargins(0, 0, 0, 0);

        // When the field is rebuilt, the old button's text is kept in Value so the new button
        // shows the same date.
        if(this.timePickerControl != null ){
            Value =   this.timePickerControl.getText();
        }
        // set the Data picker
        this.timePickerControl = new Button(Globals.activity);
        this.timePickerControl.setBackgroundResource(R.drawable.item_rounded_gray);
        this.timePickerControl.setId(MainActivity.generateViewId());
        this.timePickerControl.setSingleLine();
        this.timePickerControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        this.timePickerControl.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
        this.timePickerControl.setLayoutParams(paramsSpinner);
        this.timePickerControl.setPadding(5,5,5,5);

        if(Value != null) {
            this.timePickerControl.setText(Value.toString());
        }
        // An empty or null Value falls back to today and resets calDateTime to match.
        if(Value == null || Value.toString().length() == 0){
                 calDateTime = Calendar.getInstance();
                 Value = dateTimeFormat.format(calDateTime.getTime());
                 this.timePickerControl.setText(Value.toString());

            }
        this.timePickerControl.setOnClickListener((View v) -> {

                 // The picker opens on calDateTime's current year, month and day.
                 final DatePickerDialog dialog = new DatePickerDialog(Globals.activity,
                         R.style.MaterialDatePickerTheme,
                         new DatePickerDialog.OnDateSetListener() {
                            @Override
                             public void onDateSet(DatePicker view, int year, int monthOfYear,
                                     int dayOfMonth) {
                                 calDateTime.set(Calendar.YEAR, year);
                                 calDateTime.set(Calendar.MONTH, monthOfYear);
                                 calDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                 // A chosen date updates calDateTime and immediately reloads all
                                 // reports with the new value.
                                 objServer.GetAllReports();
                             } }
                             ,
                             calDateTime.get(Calendar.YEAR),
                             calDateTime.get(Calendar.MONTH),
                             calDateTime.get(Calendar.DAY_OF_MONTH));


                 // Runs on every dismissal, so a cancelled picker just shows calDateTime unchanged
                 // in dd/MM/yyyy.
                 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Value = dateTimeFormat.format(calDateTime.getTime());
                        timePickerControl.setText(Value.toString());
                    }
                });

                     // Caps the picker at the current moment, so future dates cannot be chosen.
                     dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

                     dialog.show();
                 });

                 field.addView(this.timePickerControl);
                 return field;
    }

    public View GetSpinnerView()
    {
        filterSpinner = new Spinner(Globals.activity);
        filterSpinner.setBackgroundResource(R.drawable.item_rounded_gray);
        filterSpinner.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
        // Spinner positions follow mapValues.values() order, which is the same order ResetValue
        // and SetDefaultSelected index into.
        dataAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapValues.values().toArray(new String[mapValues.size()]));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(dataAdapter);
        filterSpinner.setSelection(nSelectedIndex);

        OnItemSelectedListener onItemSelectedListener = new OnItemSelectedListener()
        {
            // The spinner reports its initial selection once after being laid out. Skipping that
            // first callback means building the view does not trigger a report reload.
            boolean bFirst = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (bFirst)
                {
                    bFirst = false;
                    return;
                }

                nSelectedIndex = position;

                if (isIndexValueType)
                {
                    strFilterValue = "" + (nValueOffset + nSelectedIndex);
                }
                else if (isStringValueType)
                {
                    strFilterValue = "" + parent.getItemAtPosition(nSelectedIndex);
                }
                else {
                    // Map mode turns the selected text back into its key, so the server receives
                    // the id rather than the display text.
                    strFilterValue = "" + mapValues.getSwapped("" + parent.getItemAtPosition(nSelectedIndex));
                }

                // Choosing anything other than position 0 clears the filters named in
                // arFiltersToReset before reports reload.
                if (nSelectedIndex  != 0)
                    objServer.ResetFilters(arFiltersToReset);

                // Managers filters reload the managers' reports; every other filter reloads all
                // reports.
                if (bIsManagersFilter)
                    objServer.GetManagersReports();
                else if (bIsMultitargetFilter)
                    objServer.GetAllReports();
                else
                    objServer.GetAllReports();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };
        filterSpinner.setOnItemSelectedListener(onItemSelectedListener);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 0, 0, 0);
        filterSpinner.setLayoutParams(params);

        // A non-empty label puts a white caption beside the spinner in a horizontal row; otherwise
        // the bare spinner is returned.
        if (strLabel.length() != 0)
        {
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params1.setMargins(10, 0, 0, 0);

            TextView filterTitle = new TextView(Globals.activity);
            filterTitle.setText(strLabel);
            filterTitle.setLayoutParams(params1);
            filterTitle.setGravity(Gravity.START);
            filterTitle.setTextColor(Color.WHITE);
            filterTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

            LinearLayout linLayout = new LinearLayout(Globals.activity);
            linLayout.setOrientation(LinearLayout.HORIZONTAL);
            linLayout.addView(filterTitle);
            linLayout.addView(filterSpinner);
            return linLayout;
        }
        else
            return filterSpinner;
    }
}
