/*
 * Lets the user choose which of the active client's objects to audit. The dropdown lists arObjects
 * names in array order, and each selection passes the spinner position straight to
 * SetActiveObject, so positions must stay aligned with array indexes. The Yes button calls GetInfo
 * and closes.
 */
package com.dsi.efmaudit.custom;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.MainActivity;
import com.dsi.efmaudit.R;
import com.dsi.efmaudit.ServerManager;

import java.util.ArrayList;

public class PreAuditPopupObject {

    private static final int SPIN_LOCATIONS = 90791;

    ServerManager m_objServer;
    public static Dialog initialDialog;

    public void Initialize(ServerManager objServer){
        m_objServer=objServer;
        // Reset to -1 on open, although nothing in this dialog sets it again.
        objServer.GetActiveAudit(true).nLocationsId=-1;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.pre_audit_layout);
        final LinearLayout mainLinLayout = initialDialog.findViewById(R.id.mainLinLayout);

        Button btn_Yes = initialDialog.findViewById(R.id.btn_binYes);
        btn_Yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        btn_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Globals.activity.objServer.GetInfo(4, false, false, 0, 0, "", false);
                Close();
            }
        });

        LinearLayout.LayoutParams params_space = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_space.setMargins(10, 0, 10, 0);

        ArrayList<String> arList=new ArrayList<>();
        // Added in index order so that spinner position i names arObjects[i]; the position is used
        // as that index below.
        for(int i=0;i<objServer.GetActiveClient().arObjects.length;i++){
            arList.add(objServer.GetActiveClient().arObjects[i].strName);
        }
        SpinnerAdapter locationsAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, arList);
        locationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Unlike the other popups this passes the Location string resource and an empty label
        // text.
        MainActivity.CustomField cfLocations= MainActivity.GetDropDownField(R.string.Location, SPIN_LOCATIONS, null, true, 0, locationsAdapter, false, null, false,"");
        cfLocations.layout.setLayoutParams(params_space);


        mainLinLayout.addView(cfLocations.layout, 0);

        cfLocations.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(v.isEnabled()) {
                    Spinner spinner = initialDialog.findViewById(SPIN_LOCATIONS);
                    // Each selection sets the active object by position, with no check against the
                    // current one.
                    objServer.SetActiveObject(spinner.getSelectedItemPosition());
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        initialDialog.show();
    }

    public static void Close()
    {
        initialDialog.cancel();
    }
}
