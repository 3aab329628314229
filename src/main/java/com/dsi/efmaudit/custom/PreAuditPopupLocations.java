/*
 * Shows a title-less dialog with one dropdown of the active object's custom locations and stores
 * the chosen location's id in the active audit's nLocationsId. The spinner shows only names, so
 * the listener finds the id by scanning mapCustomLocation for the first entry with the selected
 * name. The Yes button calls GetInfo and closes the dialog, which is kept in a static field for
 * the static Close.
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

import java.util.Map;

public class PreAuditPopupLocations {

    private static final int SPIN_LOCATIONS = 90791;

    ServerManager m_objServer;
    public static Dialog initialDialog;

    public void Initialize(ServerManager objServer){
        m_objServer=objServer;
        // -1 marks that no location is chosen yet, so the first real selection differs from it and
        // gets stored.
        objServer.GetActiveAudit(true).nLocationsId=-1;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        // The window feature has to be requested before setContentView, or the platform rejects
        // it.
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

        // Spinner positions follow the order of mapCustomLocation.values(), the same map the
        // listener scans.
        SpinnerAdapter locationsAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item,  objServer.GetActiveObject().mapCustomLocation.values().toArray(new String[objServer.GetActiveObject().mapCustomLocation.size()]));
        locationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String strLocationName=Globals.activity.getString(R.string.Location);
        // A LocationsLabel entry in the audit config replaces the default Location text.
        strLocationName=(objServer.GetActiveObject().mapAuditConfig.containsKey("LocationsLabel")?objServer.GetActiveObject().mapAuditConfig.get("LocationsLabel"):strLocationName);
        MainActivity.CustomField cfLocations= MainActivity.GetDropDownField(-1, SPIN_LOCATIONS, null, true, 0, locationsAdapter, false, null, false,strLocationName);
        cfLocations.layout.setLayoutParams(params_space);


        mainLinLayout.addView(cfLocations.layout, 0);

        cfLocations.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(v.isEnabled()) {
                    Spinner spinner = initialDialog.findViewById(SPIN_LOCATIONS);
                    String strValue = spinner.getSelectedItem().toString();
                    Integer nSelectedLocationId=null;
                    // Linear reverse lookup from name to id; if two locations share a name, the
                    // one met first in iteration order is chosen.
                    for (Map.Entry<Integer, String> itmLocation : objServer.GetActiveObject().mapCustomLocation.entrySet())
                    {
                        if(strValue.equals(itmLocation.getValue())){
                            nSelectedLocationId=itmLocation.getKey();
                            break;
                        }
                    }
                    // A name with no matching entry leaves the stored id unchanged.
                    if (nSelectedLocationId == null) {
                        return;
                    }

                    if (objServer.GetActiveAudit(true).nLocationsId == nSelectedLocationId) {
                        return;
                    }
                    objServer.GetActiveAudit(true).nLocationsId= nSelectedLocationId;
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
