/*
 * Shown after a tag scan, this dialog lets the user choose a floor within the tag's location and
 * then acts on the tag. The dropdown lists mapLocationFloors for tagInfo.nLocationID, and each
 * selection is stored as the audit's nLocationsFloorId. On Yes that floor id becomes the tag's
 * nSubLocationID. A START_AUDIT tag then starts an audit by tag, while a CAF_SCAN tag either adds
 * a copy of itself to arScannedTags or, when that sub-location was already scanned, removes it and
 * opens the cafs dialog. objServer.tagInfo must be set before Initialize, since both the list and
 * the Yes handler read it.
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

import com.dsi.efmaudit.DataModels.NfcTagInfo;
import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.MainActivity;
import com.dsi.efmaudit.R;
import com.dsi.efmaudit.ServerManager;
import com.dsi.efmaudit.custom.Tags.TagCafsAudit_Dialog;

import java.util.Map;

public class PreAuditPopupLocations_SUB {

    private static final int SPIN_LOCATIONS = 90791;

    public static Dialog initialDialog;

    public void Initialize(ServerManager objServer){
        objServer.GetActiveAudit(true).nLocationsId=-1;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.pre_audit_layout);
        final LinearLayout mainLinLayout = initialDialog.findViewById(R.id.mainLinLayout);
        mainLinLayout.setWeightSum(2);
        Button btn_Yes = initialDialog.findViewById(R.id.btn_binYes);
        btn_Yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        btn_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copied first because both actions below key on the tag's sub-location.
                objServer.tagInfo.nSubLocationID=objServer.GetActiveAudit(true).nLocationsFloorId;
                if(objServer.tagInfo.action == ServerManager.TagActions.START_AUDIT) {
                    // The audit opens only when StartAuditByTag succeeds; a separate copy of the
                    // tag is kept as startAuditTagInfo so later scans that replace tagInfo leave
                    // it intact.
                    if (objServer.StartAuditByTag()) {
                        try {
                            objServer.startAuditTagInfo = (NfcTagInfo) objServer.tagInfo.clone();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        Globals.activity.bAuditByTag=true;
                        Globals.activity.OnNewAudit();
                    }
                }
                if(objServer.tagInfo.action == ServerManager.TagActions.CAF_SCAN) {
                    boolean bTagFound=false;
                    // Searches earlier scans for the same sub-location; a match is removed and
                    // marks this scan as the second one for it.
                    for (int i = 0; i < objServer.arScannedTags.size(); i++) {
                        if (objServer.arScannedTags.get(i).nSubLocationID == objServer.tagInfo.nSubLocationID) {
                            bTagFound = true;
                            objServer.arScannedTags.remove(i);
                            continue;
                        }
                    }
                    // First scan of this sub-location: a copy of the tag is stored and the user is
                    // told the activity started.
                    if(bTagFound==false) {
                        NfcTagInfo tagInfo = null;
                        try {
                            tagInfo = (NfcTagInfo) objServer.tagInfo.clone();
                            objServer.arScannedTags.add(tagInfo);
                            Globals.ShowMessage(Globals.activity, "Activity Started!");

                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Second scan: the static arCafs is filled with that sub-location's cafs
                        // before Initialize, which reads it.
                        TagCafsAudit_Dialog tcafs = new TagCafsAudit_Dialog();
                        TagCafsAudit_Dialog.arCafs=objServer.mapCafsToSubLocation.get(objServer.tagInfo.nSubLocationID);
                        tcafs.Initialize(objServer);
                    }
                }
                // Closes for any tag action, including ones neither branch handles.
                Close();
            }
        });

        LinearLayout.LayoutParams params_space = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_space.setMargins(10, 0, 10, 0);

        // mapLocationFloors is keyed by location id, each value mapping floor ids to names; the
        // spinner shows only the names.
        SpinnerAdapter locationsAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item,  objServer.GetActiveObject().mapLocationFloors.get(objServer.tagInfo.nLocationID).values().toArray(new String[objServer.GetActiveObject().mapLocationFloors.get(objServer.tagInfo.nLocationID).size()]));
        locationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String strLocationName=Globals.activity.getString(R.string.Location);
        // One system type from Globals.GetSystemType() shows the Task label instead, and a
        // LocationsLabel entry in the audit config overrides both.
        if(Globals.GetSystemType() == Globals.eSystemTypes.AGSOne) {
            strLocationName = Globals.activity.getString(R.string.Task);
        }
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
                    // Same first-match name-to-id scan as for locations, but over the floors of
                    // the tag's location.
                    for (Map.Entry<Integer, String> itmLocation : objServer.GetActiveObject().mapLocationFloors.get(objServer.tagInfo.nLocationID).entrySet())
                    {
                        if(strValue.equals(itmLocation.getValue())){
                            nSelectedLocationId=itmLocation.getKey();
                            break;
                        }
                    }
                    if (nSelectedLocationId == null) {
                        return;
                    }

                    if (objServer.GetActiveAudit(true).nLocationsFloorId == nSelectedLocationId) {
                        return;
                    }
                    objServer.GetActiveAudit(true).nLocationsFloorId= nSelectedLocationId;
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
