/*
 * Shows a dialog for switching the running audit to another risk area within the same
 * multi-target. Initialize must run first: it builds the dialog and, when the client has
 * multi-targets, a locked target spinner and an area spinner that exclude the current area. Show
 * refills the area list for the shown target and opens the dialog. Selecting an area writes the
 * target and area ids into the server's currAuditInfo. The confirm button copies that area id into
 * currRiskArea, calls GetInfo on the server and closes the static dialog.
 */
package com.dsi.efmaudit.custom;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.MainActivity;
import com.dsi.efmaudit.R;
import com.dsi.efmaudit.ServerManager;

public class CurrentAuditPopup 
{
	/**
	 * View ids given to the built spinners and label so that listeners can find them with
	 * findViewById and the RelativeLayout rules can position the spinner against the label.
	 */
	private static final int SPIN_AREA = 9064;
	private static final int TV_AUDIT_AREA = 9063;
	private static final int SPIN_MULTI_TARGET=9079;
	
	/**
	 * Static so the static Close can cancel it; each Initialize call replaces it with a new
	 * dialog.
	 */
	public static Dialog initialDialog;
	ServerManager m_objServer;
	
	@SuppressWarnings("rawtypes")
	public TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapRiskAreas = null;
	
	@SuppressWarnings("unchecked")
	public void Initialize(final ServerManager objServer)
	 {
		m_objServer = objServer;
		initialDialog = new Dialog(Globals.activity, R.style.Dialog);
	    initialDialog.setCanceledOnTouchOutside(false);
		initialDialog.setContentView(R.layout.pre_audit_layout);
		LinearLayout layout = initialDialog.findViewById(R.id.mainLinLayout);
		final Button btn = initialDialog.findViewById(R.id.btn_binYes);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
		btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The area spinner's listener has already written the chosen area into
                // currAuditInfo, so currRiskArea records the user's choice.
                currRiskArea = objServer.currAuditInfo.nRiskAreaId;
                Globals.activity.objServer.GetInfo(10, false, false, 0, 0, "", false);
                Close();
            }
        });

		// The removal below acts on the map returned by TwoWayHashmap.deepCopy, not directly on
		// the active object's map.
		mapRiskAreas = TwoWayHashmap.deepCopy(objServer.GetActiveObject().mapRiskAreas);
		// Drops the audit's current area from its own multi-target's list, so the spinner offers
		// only other areas to move to.
		mapRiskAreas.get(objServer.currAuditInfo.nMultitargetID).remove(objServer.currAuditInfo.nRiskAreaId);
		TextView title = initialDialog.findViewById(android.R.id.title);
		title.setSingleLine(false);

		//If client has multi-targets and we have risk areas (object scope) create area spinner
		if ((objServer.GetActiveClient().bHaveMultiTargets) && (objServer.GetActiveClient().mapMultiTargets != null))
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 10, 0);
			final TwoWayHashmap mapMultiTargets;
			// An object-level multi-target map takes priority; the client's map is the fallback.
			if (objServer.GetActiveObject().mapMultiTargets != null)
				mapMultiTargets = objServer.GetActiveObject().mapMultiTargets;
			else
				mapMultiTargets = objServer.GetActiveClient().mapMultiTargets;
			// Spinner entries are the map's values in iteration order, and getPosition below finds
			// the current target's name in that same order.
			SpinnerAdapter multiTargetSpinnerAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, (String[])mapMultiTargets.values().toArray(new String[mapMultiTargets.size()]));
			multiTargetSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			int mapPosition = multiTargetSpinnerAdapter.getPosition((String) mapMultiTargets.get(objServer.currAuditInfo.nMultitargetID));

			int defaultLabelId  = 0;
			// Picks the default caption by client type: 14 gives Region, 12 or 15 gives
			// TypeOfCleaning, and any other type gives TypeOfAudit. For example, type 15 without a
			// MultiTargetLabel config entry shows TypeOfCleaning.
			if(objServer.GetActiveClient().nType == 14) {
				defaultLabelId = R.string.Region;
			} else if (objServer.GetActiveClient().nType == 12 || objServer.GetActiveClient().nType == 15) {
				defaultLabelId = R.string.TypeOfCleaning;
			} else {
				defaultLabelId = R.string.TypeOfAudit;
			}
			// A MultiTargetLabel entry in the client config overrides the type-based caption.
			String multiTargetLabel = objServer.GetActiveClient().mapClientConfig.containsKey("MultiTargetLabel")
					? objServer.GetActiveClient().mapClientConfig.get("MultiTargetLabel")
					: Globals.activity.getString(defaultLabelId);

			multiField = MainActivity.GetDropDownField(-1, SPIN_MULTI_TARGET, null, true, mapPosition,multiTargetSpinnerAdapter,false, null, false, multiTargetLabel);
			multiField.layout.setLayoutParams(layoutParams);
			multiField.spinner.setSelection(mapPosition);
			// The target spinner is locked on the audit's current target, so only the area can
			// change.
			multiField.spinner.setEnabled(false);
			
			// Index 0 puts the target row above the layout's existing content, and the area row
			// added at index 1 follows directly after it.
			layout.addView(multiField.layout,0);
				
			if (mapRiskAreas != null)
			{
				areaSpinner = new Spinner(Globals.activity);
				// Turns the selected target name back into its id with getSwapped, then counts
				// that target's remaining areas to size the array.
				int nAreaCount = mapRiskAreas.get( mapMultiTargets.getSwapped(multiField.spinner.getSelectedItem().toString())).size();
				SpinnerAdapter dataAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapRiskAreas.get( mapMultiTargets.getSwapped(multiField.spinner.getSelectedItem().toString())).values().toArray(new String[nAreaCount]));
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				areaSpinner.setAdapter(dataAdapter);
				areaSpinner.setSelection(dataAdapter.getPosition(mapRiskAreas.get(Globals.activity.objServer.currAuditInfo.nMultitargetID).get(objServer.currAuditInfo.nRiskAreaId)));
				// The label takes a fifth of the screen width; a width of 1080 gives 216.
				int width = (int) (Globals.width * 0.2F);
				LayoutParams paramsAuditAreaTV = new LayoutParams(width , ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsAuditAreaTV.setMargins(0, 10, 0, 0);
				
				RelativeLayout rllAuditArea = new RelativeLayout(Globals.activity);
				rllAuditArea.setLayoutParams(layoutParams);
				
				//Areas combo
				if (mapRiskAreas != null)
				{
					TextView tvArea = new TextView(Globals.activity);
					 tvArea.setText(R.string.Area);
					 if(objServer.GetActiveClient().mapClientConfig.containsKey("AreaLabel"))
					     tvArea.setText(objServer.GetActiveClient().mapClientConfig.get("AreaLabel"));
					 tvArea.setLayoutParams(paramsAuditAreaTV);
					 tvArea.setId(TV_AUDIT_AREA);
					 tvArea.setGravity(Gravity.LEFT);
					 tvArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
					 rllAuditArea.addView(tvArea);
					 

					LayoutParams paramsSpinner = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					paramsSpinner.setMargins(0, 10, 0, 0);
					// Baseline and RIGHT_OF rules place the spinner beside the label, which only
					// works because the label carries TV_AUDIT_AREA as its id.
					paramsSpinner.addRule(RelativeLayout.ALIGN_BASELINE, TV_AUDIT_AREA);
					paramsSpinner.addRule(RelativeLayout.RIGHT_OF, TV_AUDIT_AREA);
					areaSpinner.setAdapter(dataAdapter);
					areaSpinner.setId(SPIN_AREA);

					areaSpinner.setLayoutParams(paramsSpinner);
					areaSpinner.setBackgroundResource(R.drawable.item_rounded_gray);
					
					OnItemSelectedListener liListener = new OnItemSelectedListener()
					{
						@Override
						public void onNothingSelected(AdapterView<?> parent){}

						@Override
						public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
						{
							String selectedTarget = ((Spinner)initialDialog.findViewById(SPIN_MULTI_TARGET)).getSelectedItem().toString();
							objServer.currAuditInfo.nMultitargetID =(Integer) mapMultiTargets.getSwapped(selectedTarget);
													
							if (mapRiskAreas != null)
							{
								String sSelectedArea = ((Spinner)initialDialog.findViewById(SPIN_AREA)).getSelectedItem().toString();
								int nNewID = mapRiskAreas.get(objServer.currAuditInfo.nMultitargetID).getSwapped(sSelectedArea);
								// Returns early when the chosen area already matches
								// currAuditInfo, leaving it unchanged.
								if (objServer.currAuditInfo.nRiskAreaId == nNewID)
									return;

								objServer.currAuditInfo.nRiskAreaId = nNewID;
							}
						}
					};

					OnItemSelectedListener liListener2 = new OnItemSelectedListener()
					{
						@Override
						public void onNothingSelected(AdapterView<?> parent){}

						@Override
						public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
						{
							String selectedTarget = ((Spinner)initialDialog.findViewById(SPIN_MULTI_TARGET)).getSelectedItem().toString();
							// Re-reads the target from the locked target spinner, so
							// nMultitargetID stays the audit's current target.
							objServer.currAuditInfo.nMultitargetID =(Integer) mapMultiTargets.getSwapped(selectedTarget);
													
							if (mapRiskAreas != null)
							{
								try
								{
									Thread.sleep(40);
									String tempRiskAreaName = ((Spinner)initialDialog.findViewById(SPIN_AREA)).getSelectedItem().toString();
									// Converts the selected area name back to its id within the
									// current target's area map and stores it as the audit's risk
									// area.
									objServer.currAuditInfo.nRiskAreaId = mapRiskAreas.get(objServer.currAuditInfo.nMultitargetID).getSwapped(tempRiskAreaName);
								}
								
								catch(Exception e){e.printStackTrace();}							
							}
						}
					};
					
					// liListener2 is the listener attached, so selection changes update both ids
					// in currAuditInfo.
					areaSpinner.setOnItemSelectedListener(liListener2);
					rllAuditArea.addView(areaSpinner);
					layout.addView(rllAuditArea,1);
				}
			}			
		}
	 }
	private MainActivity.CustomField multiField;
	private Spinner areaSpinner;
	public int currRiskArea;

	/**
	 * Relies on multiField and areaSpinner built by Initialize's multi-target branch. Any
	 * exception, including from their absence, is printed and the dialog is not shown.
	 */
	public void Show()
	 {
		try
		{
			int nAreaCount;
			SpinnerAdapter dataAdapter;
			TwoWayHashmap mapMultiTargets;
			if (m_objServer.GetActiveObject().mapMultiTargets != null)
				mapMultiTargets = m_objServer.GetActiveObject().mapMultiTargets;
			else
				mapMultiTargets = m_objServer.GetActiveClient().mapMultiTargets;
			
			// Rebuilds the adapter from mapRiskAreas for the target currently shown, so every
			// opening lists that target's remaining areas.
			nAreaCount = mapRiskAreas.get(mapMultiTargets.getSwapped(multiField.spinner.getSelectedItem().toString())).size();
			dataAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapRiskAreas.get(mapMultiTargets.getSwapped(multiField.spinner.getSelectedItem().toString())).values().toArray(new String[nAreaCount]));
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			areaSpinner.setAdapter(dataAdapter);
			// Preselects the first area. The spinner then reports this selection to its listener,
			// which stores that area in currAuditInfo.
			areaSpinner.setSelection(0);
			initialDialog.show();
		}
		catch(Exception e){e.printStackTrace();}
	 }

	/**
	 * Cancels the shared dialog, so Initialize must have created it before this is called.
	 */
	public static void Close()
	 {
	    initialDialog.cancel();
	 }
}
