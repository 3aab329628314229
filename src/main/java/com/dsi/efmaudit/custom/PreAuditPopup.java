/*
 * Shows a modal dialog in which the user picks a multi target and, when the active object has risk
 * areas, an area inside it. Initialize clears the active audit's target id and fills a dropdown
 * from the object's or the client's two-way id/name map. It preselects an entry from the scanned
 * tag or from the audit being continued, and attaches listeners that turn the chosen names back
 * into ids on the active audit. Choosing a target rebuilds the area list, and choosing an area
 * records its id. The Yes button sets nAuditResult to 1, calls GetInfo and closes.
 */
package com.dsi.efmaudit.custom;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.MainActivity;
import com.dsi.efmaudit.R;
import com.dsi.efmaudit.ServerManager;

public class PreAuditPopup {

    /**
     * View ids given to the target and area spinners so the listeners can fetch them again with
     * findViewById on the dialog.
     */
    private static final int SPIN_MULTI_TARGET = 9079;
    private static final int SPIN_AREA = 9064;

    ServerManager m_objServer;
    /**
     * Static so the static Close can reach it; each Initialize overwrites it, so Close acts on the
     * dialog built last and needs Initialize to have run first.
     */
    public static Dialog initialDialog;

    /**
     * Cleared on every Initialize and set to 1 only by the Yes button, so closing the dialog any
     * other way leaves 0.
     */
    public static int nAuditResult=0;//1 - audit started, 0 - audit hasn't started yet

    public void Initialize(ServerManager objServer){
        m_objServer=objServer;
        // -1 means no multi target chosen yet. The first spinner selection then differs from it
        // and is treated as a change, unless a real id is -1. The audit's current target is kept
        // for continuing with another area.
        final int nCurrentMultitargetID = objServer.GetActiveAudit(true).nMultitargetID;
        objServer.GetActiveAudit(true).nMultitargetID=-1;
        initialDialog = new Dialog(Globals.activity, R.style.Dialog);

        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.pre_audit_layout);
        final LinearLayout mainLinLayout = initialDialog.findViewById(R.id.mainLinLayout);

        Button btn_Yes = initialDialog.findViewById(R.id.btn_binYes);
        btn_Yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        nAuditResult=0;
        btn_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nAuditResult=1;
                Globals.activity.objServer.GetInfo(4, false, false, 0, 0, "", false);
                Close();
            }
        });

        // Turning off single-line on the dialog's title view lets a long title wrap.
        final TextView textView = initialDialog.findViewById(android.R.id.title);
        textView.setSingleLine(false);


        // Ids map to display names; the spinners show only names, so each selection is turned back
        // into an id with getSwapped.
        final TwoWayHashmap<Integer,String> mapMultiTargetsToUse ;
        // The dropdowns are built only when the client has a multi-target map; otherwise the
        // dialog shows just its layout and the target id stays -1.
        if(objServer.GetActiveClient().bHaveMultiTargets && objServer.GetActiveClient().mapMultiTargets!=null) {
            if (objServer.GetActiveObject().mapMultiTargets != null){
                mapMultiTargetsToUse = objServer.GetActiveObject().mapMultiTargets;
            }else{
                mapMultiTargetsToUse = objServer.GetActiveClient().mapMultiTargets;
            }

            final SpinnerAdapter multiTargetsAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapMultiTargetsToUse.values().toArray(new String[mapMultiTargetsToUse.size()]));
            multiTargetsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The label defaults to TypeOfAudit, becomes Region for client type 14 and
            // TypeOfCleaning for types 12 and 15, and a MultiTargetLabel entry in the client
            // config replaces all of these.
            int resForTypeOfAudit=R.string.TypeOfAudit;
            if(objServer.GetActiveClient().nType == 14){
                resForTypeOfAudit=R.string.Region;
            }else
            if(objServer.GetActiveClient().nType == 12 || objServer.GetActiveClient().nType == 15){
                resForTypeOfAudit=R.string.TypeOfCleaning;
            }
            String strTypeOfAudit=(objServer.GetActiveClient().mapClientConfig.containsKey("MultiTargetLabel")?objServer.GetActiveClient().mapClientConfig.get("MultiTargetLabel"):Globals.activity.getString(resForTypeOfAudit));
            // Position 0 unless a rule below picks another. The continue rule runs after the tag
            // rule, so it wins when both apply: with a tag on target 5 and a current target of 3,
            // the spinner opens on target 3.
            int SelectedType=0;
            if(objServer.GetActiveObject().mapAuditConfig.containsKey("tag_choose_area")) {
                if(objServer.tagInfo != null){
                    if(objServer.tagInfo.nMultitargetID>0) {
                        SelectedType = multiTargetsAdapter.getPosition(mapMultiTargetsToUse.get(objServer.tagInfo.nMultitargetID));
                    }
                }
            }
            if (Globals.bContinueAuditWithAnotherArea == true && objServer.GetActiveObject().mapAuditConfig.containsKey("continue_audit_with_other_area")) {
                // This value was read before the reset to -1, so it still holds the audit's
                // previous target; zero or negative keeps the default.
                if (nCurrentMultitargetID > 0) {
                    SelectedType = multiTargetsAdapter.getPosition(mapMultiTargetsToUse.get(nCurrentMultitargetID));
                }
            }
            final MainActivity.CustomField cfMultiTargets = MainActivity.GetDropDownField(-1, SPIN_MULTI_TARGET, null, true, SelectedType, multiTargetsAdapter, false, null, false, strTypeOfAudit);
            mainLinLayout.addView(cfMultiTargets.layout, 0);
            if (objServer.GetActiveObject().mapRiskAreas != null) {
                // Created before the target listener so that listener can swap its adapter; its
                // id, layout and listener are set further down.
                final Spinner areaSpinner = new Spinner(Globals.activity);

                // Reload the area list whenever a different multi target is chosen
                cfMultiTargets.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        if(v.isEnabled()) {
                            final Spinner spinner = initialDialog.findViewById(SPIN_MULTI_TARGET);
                            String strMultitartget = spinner.getSelectedItem().toString();
                            int selectedMultitarget = mapMultiTargetsToUse.getSwapped(strMultitartget);
                            // After the reset to -1 the first real selection passes; picking the
                            // recorded target again leaves the area list and its choice untouched.
                            if (objServer.GetActiveAudit(true).nMultitargetID == selectedMultitarget) {
                                return;
                            }
                            objServer.GetActiveAudit(true).nMultitargetID = selectedMultitarget;
                            try{
                                Thread.sleep(40);
                                // mapRiskAreas is keyed by target id, each value mapping area ids
                                // to names; a target with no entry makes this throw, and the
                                // spinner keeps its previous list.
                                final SpinnerAdapter areaAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, Globals.activity.objServer.GetActiveObject().mapRiskAreas.get(mapMultiTargetsToUse.getSwapped(cfMultiTargets.spinner.getSelectedItem().toString())).values().toArray(new String[Globals.activity.objServer.GetActiveObject().mapRiskAreas.get(mapMultiTargetsToUse.getSwapped(cfMultiTargets.spinner.getSelectedItem().toString())).size()]));
                                areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                areaSpinner.setAdapter(areaAdapter);
                                int nSelectedIndex=0;
                                // With tag_choose_area configured and a scanned tag present, the
                                // target spinner is locked and the area preselected from the tag,
                                // looked up under the tag's own target id rather than the
                                // spinner's.
                                if(objServer.GetActiveObject().mapAuditConfig.containsKey("tag_choose_area")){
                                    if(objServer.tagInfo != null){
                                        spinner.setEnabled(false);
                                        if(objServer.tagInfo.nRiskAreaID>0){
                                            nSelectedIndex = areaAdapter.getPosition(objServer.GetActiveObject().mapRiskAreas.get(objServer.tagInfo.nMultitargetID).get(objServer.tagInfo.nRiskAreaID));
                                        }
                                    }
                                }
                                // Continuing with another area also locks the target, so only the
                                // area can change.
                                if (Globals.bContinueAuditWithAnotherArea == true && objServer.GetActiveObject().mapAuditConfig.containsKey("continue_audit_with_other_area")) {
                                    spinner.setEnabled(false);
                                }
                                // Cleared after the first rebuild, so later Initialize calls
                                // neither preselect the continued target nor lock the spinner.
                                Globals.bContinueAuditWithAnotherArea = false;
                                areaSpinner.setSelection(nSelectedIndex);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

            LinearLayout.LayoutParams params_space = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params_space.setMargins(0, 10, 0, 0);

            final LinearLayout lineLayout = new LinearLayout(Globals.activity);
            lineLayout.setLayoutParams(params_space);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            // With a weight sum of 100 the label gets 40 and the spinner 100 - 40 = 60; both have
            // zero width so the weights alone split the row.
            lineLayout.setWeightSum(100);
            lineLayout.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.weight = 40;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 100 - 40;
                if (objServer.GetActiveObject().mapRiskAreas != null) {
                    //Label for Areas
                    final TextView lblArea = new TextView(Globals.activity);
                    lblArea.setText(R.string.Area);
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("AreaLabel")) {
                        lblArea.setText(objServer.GetActiveClient().mapClientConfig.get("AreaLabel"));
                    }

                    lblArea.setLayoutParams(params2);
                    lblArea.setId(MainActivity.generateViewId());
                    lblArea.setGravity(Gravity.START);

                    lblArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                    lineLayout.addView(lblArea);

                    // A single "NA" entry fills the spinner until the target listener loads the
                    // real areas.
                    final String[] arAreasValues={"NA"};
                    SpinnerAdapter areaAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, arAreasValues);
                    areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    areaSpinner.setAdapter(areaAdapter);
                    areaSpinner.setSelection(0);
                    areaSpinner.setId(SPIN_AREA);

                    areaSpinner.setLayoutParams(params);
                    areaSpinner.setBackgroundResource(R.drawable.item_rounded_gray);

                    areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                            final Spinner spinner = initialDialog.findViewById(SPIN_MULTI_TARGET);
                            String strMultitartget = spinner.getSelectedItem().toString();
                            // The target id is re-read on every area change, so the recorded area
                            // always belongs to the target shown.
                            objServer.GetActiveAudit(true).nMultitargetID = mapMultiTargetsToUse.getSwapped(strMultitartget);
                            if (objServer.GetActiveObject().mapRiskAreas != null) {
                                try {
                                    final Spinner spinnerArea = initialDialog.findViewById(SPIN_AREA);
                                    String strArea = spinnerArea.getSelectedItem().toString();
                                    // Looks the area name up in the current target's map; if that
                                    // map is missing this throws and nRiskAreaId keeps its old
                                    // value.
                                    objServer.GetActiveAudit(true).nRiskAreaId = objServer.GetActiveObject().mapRiskAreas.get(objServer.GetActiveAudit(true).nMultitargetID).getSwapped(strArea);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                }
                lineLayout.addView(areaSpinner);
                mainLinLayout.addView(lineLayout, 1);
                // Applied after both listeners are attached, so the delivered selection makes the
                // target listener load the preselected target's areas.
                cfMultiTargets.spinner.setSelection(SelectedType);
            } else {
                // Without risk areas only the target is chosen, and the audit takes it as shown.
                cfMultiTargets.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Records the shown target's id on every selection, with no comparison and
                        // no area to update.
                        objServer.GetActiveAudit(true).nMultitargetID = mapMultiTargetsToUse.getSwapped(parent.getSelectedItem().toString());
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }


        initialDialog.show();
    }

    public static void Close()
    {
        initialDialog.cancel();
    }
}
