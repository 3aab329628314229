/*
 * Builds and runs the modal dialog that registers a tag. The user picks a customer and fills in
 * the custom fields of the chosen type; unless the active client's config holds
 * "register_only_customer_to_tag", they also pick a tag type, an object, an optional location and
 * an optional target or target-plus-area. Initialize must run first: it creates the static dialog,
 * stores each fixed row in arViews and wires the spinners. Picking a customer fetches that
 * client's objects through ServerManager and rebuilds the object, type and field rows; picking an
 * object calls OnObjectSelected to rebuild the location and target rows; RefreshCafs redraws
 * everything from arViews and arCafs. The save button checks the fields, copies the selections
 * into the server's tagInfo and calls SendTagInfo.
 */
package com.dsi.efmaudit.custom.Tags;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.efmaudit.ClientInfo;
import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.MainActivity;
import com.dsi.efmaudit.ObjectInfo;
import com.dsi.efmaudit.R;
import com.dsi.efmaudit.ServerManager;
import com.dsi.efmaudit.custom.CustomAuditField;
import com.dsi.efmaudit.custom.CustomAuditField.Types;
import com.dsi.efmaudit.custom.SpinnerAdapter;
import com.dsi.efmaudit.custom.TwoWayHashmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class TagRegisterCustom {
	
	/**
	 * Set by Initialize; the listeners below reach the server through the captured parameter or
	 * Globals.activity.objServer instead.
	 */
	ServerManager m_objServer;
	public Spinner spinClient;
	public Spinner spinObject;
	public Spinner spinType;
	public Spinner spinLocation;
	/**
	 * Row holding the location spinner. The constructor gives it an empty, unattached layout so
	 * OnObjectSelected can test getParent() even when Initialize built no location row; a null
	 * parent there means a row must be built.
	 */
	LinearLayout layoutFieldLoc;		
	/**
	 * Rows drawn above the custom fields, in order; RefreshCafs re-adds them after clearing the
	 * dialog, so adding or removing a row here only shows after the next RefreshCafs. Index 0 is
	 * the save button.
	 */
	ArrayList<View> arViews;
	/**
	 * Double dropdown for target and area, made by OnObjectSelected when the selected object has
	 * risk areas; read by the save handler.
	 */
	CustomAuditField cafMultiTargets;
	/**
	 * Single target dropdown, made by OnObjectSelected when the object has no risk areas; read by
	 * the save handler.
	 */
	CustomAuditField cafTarget;
	/**
	 * Custom fields of the selected tag type, taken from the active client's mapTagTypes by type
	 * name, or the tag's own arTagCafs when the dialog first opens. Static, so every instance
	 * shares it, and null when the type name has no entry in the map.
	 */
	public static ArrayList<CustomAuditField> arCafs;
	
	public TagRegisterCustom() {
		layoutFieldLoc = new LinearLayout(Globals.activity);
		// Both target fields start null; the save handler and OnObjectSelected test them for null
		// before use.
		cafMultiTargets = null;
		cafTarget = null;
	}
	
	/**
	 * Builds the dialog and shows it. Rows go into arViews in the order save button, customer,
	 * type, object, location; with the customer-only config it stops after the customer row. At
	 * least one client is needed, and in the full form the first client needs at least one object,
	 * since both are read at index 0.
	 */
	public void Initialize(ServerManager objServer) {
		m_objServer = objServer;

		arViews = new ArrayList<View>();
		LinearLayout.LayoutParams layout;
		
		arCafs = new ArrayList<CustomAuditField>();
		// The dialog is static, so a second Initialize replaces the one that Close and RefreshCafs
		// act on.
		initialDialog = new Dialog(Globals.activity, R.style.Dialog);
		initialDialog.setCanceledOnTouchOutside(false);
		
		initialDialog.setContentView(R.layout.tag_layout);
		initialDialog.setTitle("Register TAG # " + objServer.strTagID);
		
		// The title view is made multi-line so a long tag ID wraps instead of being cut.
		TextView tv = initialDialog.findViewById(android.R.id.title);
		tv.setSingleLine(false);
	    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
	    tv.setGravity(Gravity.CENTER);
	    
	    final LinearLayout dialogLayout = initialDialog.findViewById(R.id.mainLayout);
		
		Button btn_tagSave = initialDialog.findViewById(R.id.btn_tagSave);
		btn_tagSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		
		btn_tagSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A type with no field list leaves arCafs null; it then has no fields to send.
				if (arCafs == null)
					arCafs = new ArrayList<CustomAuditField>();
				// Validate inputs
				for (int i=0; i<arCafs.size(); i++) {
					// The first field whose CheckValue fails stops the save: its label plus its
					// error text is shown, and nothing is written to tagInfo.
					if (!arCafs.get(i).CheckValue()) {
						
						String strMsg = arCafs.get(i).strLabel + arCafs.get(i).strValueError; 
						Toast.makeText(Globals.activity,strMsg, Toast.LENGTH_SHORT).show();
						
						return;
					}
				}
				
				// Target and area are reset to 0 first, so they stay 0 when the client has no
				// multi-targets or when parsing below fails.
				Globals.activity.objServer.tagInfo.nMultitargetID = 0;
				Globals.activity.objServer.tagInfo.nRiskAreaID = 0;
				// With "register_only_customer_to_tag" set, only the customer, type (where the dialog
				// shows one) and fields are filled. The object, multi-target and location stay unset.
				if (!objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag")) {
					// The spinner position doubles as the index into arClients and into the
					// client's object list, which holds as long as the adapters were built from
					// those same lists in the same order.
					int nClientID = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId;
					Globals.activity.objServer.tagInfo.strObjectID = "" + Globals.activity.objServer.GetObjectInfoByClient(nClientID).get(spinObject.getSelectedItemPosition()).nId;
					
					// The object is looked up again across all clients to reach its risk areas and
					// custom locations.
					ObjectInfo objInfo = Globals.activity.objServer.GetObjectByIDFromAll(Globals.activity.objServer.GetObjectInfoByClient(nClientID).get(spinObject.getSelectedItemPosition()).nId);
					
					ClientInfo ci = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()];
					if (ci.bHaveMultiTargets && ci.mapMultiTargets != null) {
						// Follows the branch OnObjectSelected took: objects with risk areas got
						// the double dropdown, others the single one.
						if (objInfo.mapRiskAreas != null && cafMultiTargets != null) {
							try {
								// A non-numeric value throws and the exception is only printed. If
								// the first parse fails, both IDs stay 0; if only the second
								// fails, the target is kept and the area stays 0.
								Globals.activity.objServer.tagInfo.nMultitargetID = Integer.parseInt(cafMultiTargets.GetValue());
								Globals.activity.objServer.tagInfo.nRiskAreaID = Integer.parseInt(cafMultiTargets.GetValue2());
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								Globals.activity.objServer.tagInfo.nMultitargetID = Integer.parseInt(cafTarget.GetValue());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					// Check the location
					if (objInfo.mapCustomLocation!=null) 
					{
						// The location spinner shows names only, so the ID is found by matching
						// the selected name against the map values. The first entry with that name
						// wins, and if none matches, nLocationID keeps its earlier value.
						String strLocationName = spinLocation.getSelectedItem().toString();
						for(Map.Entry<Integer, String> entry : objInfo.mapCustomLocation.entrySet())
						{
							if(strLocationName.equals(entry.getValue())) 
							{
								Globals.activity.objServer.tagInfo.nLocationID = entry.getKey(); 
								break;
							}
						}
					}
				}
								
				// The customer is written in both modes, from the same spinner position used
				// above.
				Globals.activity.objServer.tagInfo.strCustomerID = ""+Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId;
				// The customer-only dialog has no type spinner, and the tag keeps its type.
				if (spinType != null)
					Globals.activity.objServer.tagInfo.strTagType = spinType.getSelectedItem().toString();
											
				// The field list is handed over as it stands, holding the values CheckValue just
				// accepted.
				Globals.activity.objServer.tagInfo.arTagCafs = arCafs;
			
				// Sending follows only after tagInfo is filled; this handler does not close the
				// dialog itself.
				Globals.activity.objServer.SendTagInfo();
			}
		});
		
		arViews.add(btn_tagSave);
		
		layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		// Each row gets a 10 px margin on the left, top and right, and none below.
		layout.setMargins(10, 10, 10, 0);
		
		LinearLayout layoutField = new LinearLayout(Globals.activity);
		layoutField.setOrientation(LinearLayout.HORIZONTAL);
		// The weight sum of 100 is split 40 to the label and 60 to the control; both use width 0,
		// so the weights alone set the widths.
		layoutField.setWeightSum(100);
		layoutField.setGravity(Gravity.CENTER_VERTICAL);
		layoutField.setLayoutParams(layout);
		
		LinearLayout.LayoutParams textContent = new LinearLayout.LayoutParams(
				0, 
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		
		textContent.weight = 40;
		
		LinearLayout.LayoutParams controlPlace = new LinearLayout.LayoutParams(
				0, 
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		
		controlPlace.weight = 60;
		
		final TextView textView = new TextView(Globals.activity);
		textView.setText("Customer");
		textView.setLayoutParams(textContent);
		textView.setId(MainActivity.generateViewId());
		
		textView.setGravity(Gravity.LEFT);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		
		layoutField.addView(textView);
		
		spinClient = new Spinner(Globals.activity);
		spinClient.setBackgroundResource(R.drawable.item_rounded_gray);
		
		// Client names and arClients share their order, so spinner position i names arClients[i];
		// the save handler and the listener below rely on that.
		SpinnerAdapter dataAdapter = new SpinnerAdapter(Globals.activity,android.R.layout.simple_spinner_item, objServer.arClientNames);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		spinClient.setLayoutParams(controlPlace);
		spinClient.setBackgroundResource(R.drawable.item_rounded_gray);
		layoutField.addView(spinClient);				
		
		spinClient.setAdapter(dataAdapter);			
					
		spinClient.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				
				// Each selection makes a new handler, which runs once GetClientObjectsExternal has
				// fetched the client's objects.
				Handler handlerClientObjects = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						
						// Only the message whose what equals 125 is handled; any other message is
						// ignored.
						if (msg.what == 125) {
							if (objServer.isResultOK()) {
								
								// The empty branch leaves the object and type rows alone in the
								// customer-only form, which has none.
								if (objServer.arClients[spinClient.getSelectedItemPosition()].mapClientConfig.containsKey("register_only_customer_to_tag")) { // Only client and type are needed
									
								} else {
									SpinnerAdapter dataAdapter = new SpinnerAdapter(Globals.activity,android.R.layout.simple_spinner_item, 
											objServer.GetObjectsByClient(Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId));
									dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
																				
									spinObject.setAdapter(dataAdapter);
									
									// OnObjectSelected is called directly because setSelection on
									// an already selected position does not fire the spinner
									// listener, and the location and target rows must follow the
									// new object list.
									spinObject.setSelection(0);
									OnObjectSelected();			
									
									// Makes the object row's parent visible when that parent is
									// not itself one of the arViews rows.
									if (spinObject.getParent()!=null && !arViews.contains(spinObject.getParent())) {									
										((View)spinObject.getParent()).setVisibility(View.VISIBLE);
									}	
																	
									// The type list is rebuilt from the newly active client, since
									// tag types are read per client.
									ArrayList<String> arTags = new ArrayList<String>(objServer.GetActiveClient().mapTagTypes.keySet());
									
									final SpinnerAdapter dataAdapter1 = new SpinnerAdapter(Globals.activity,android.R.layout.simple_spinner_item, 
											arTags);
									dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									
									spinType.setAdapter(dataAdapter1);															
								}
												
								// Old field views leave the dialog before arCafs is replaced,
								// because after the swap the old views can no longer be reached.
								if (arCafs!=null) {
									for (int i=0; i<arCafs.size(); i++) {
										View view = arCafs.get(i).GetLayoutField();
										if (view!=null)
											dialogLayout.removeView(view);
									}										
								}											
								
								// The field list comes from the active client's map for the
								// selected type name. If that type has no fields, arCafs becomes
								// null and the layout is not rebuilt.
								// The customer-only dialog has no type spinner and keeps the tag's fields.
								if (spinType != null)
									arCafs = objServer.GetActiveClient().mapTagTypes.get(spinType.getSelectedItem().toString());
								if (arCafs!=null) {
									Iterator<CustomAuditField> it = arCafs.iterator();									
				
									while (it.hasNext()) {
										CustomAuditField obj = it.next();
										// Every field of the new type is drawn with larger margins
										// in this dialog.
										obj.bBiggerMargins = true;
									}
									
									RefreshCafs();
								}
								
							} else {
								// On failure the error is shown to the user and reported to the
								// server under EXTERNAL_GET_OBJECTS.
								Toast.makeText(Globals.activity,"Operation failed!\r\n"+objServer.GetLastError(), Toast.LENGTH_LONG).show();
								objServer.SendError("EXTERNAL_GET_OBJECTS",objServer.GetLastException());
							}							
						}
					}			
					
				};	
				
				// The client is made active before the fetch, because the handler reads
				// GetActiveClient for tag types and fields.
				Globals.activity.objServer.SetActiveClient(spinClient.getSelectedItemPosition());
				
				objServer.GetClientObjectsExternal(handlerClientObjects);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}			
		});
		
		arViews.add(layoutField);
		
		// Customer-only form: the fields are the tag's existing arTagCafs, no type, object or
		// location rows are built, and spinType stays null, which the save and client handlers
		// check.
		if (objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag")) { // Only client and type are needed
			arCafs = objServer.tagInfo.arTagCafs;
			RefreshCafs();
			
			initialDialog.show();
			return;
		}
		
		LinearLayout layoutType = new LinearLayout(Globals.activity);
		layoutType.setOrientation(LinearLayout.HORIZONTAL);
		layoutType.setWeightSum(100);
		layoutType.setLayoutParams(layout);
		layoutType.setGravity(Gravity.CENTER_VERTICAL);
							
		final TextView textViewType = new TextView(Globals.activity);
		textViewType.setText("Type");
		textViewType.setLayoutParams(textContent);
		textViewType.setId(MainActivity.generateViewId());
		
		textViewType.setGravity(Gravity.LEFT);
		textViewType.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		
		layoutType.addView(textViewType);
		
		spinType = new Spinner(Globals.activity);
		
		spinType.setLayoutParams(controlPlace);
		spinType.setBackgroundResource(R.drawable.item_rounded_gray);
		layoutType.addView(spinType);	

		// Type names come from the keys of the active client's mapTagTypes, in that map's
		// iteration order.
		ArrayList<String> arTags = new ArrayList<String>(objServer.GetActiveClient().mapTagTypes.keySet());
		
		final SpinnerAdapter dataAdapter1 = new SpinnerAdapter(Globals.activity,android.R.layout.simple_spinner_item, 
				arTags);
		dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinType.setAdapter(dataAdapter1);	
		

		// Choosing a type swaps the custom fields: old views are removed, arCafs is reloaded for
		// the new name and the dialog is redrawn. If the new type has no entry, arCafs becomes
		// null and no redraw happens, so the old fields stay removed.
		spinType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				if (arCafs!=null) {
					for (int i=0; i<arCafs.size(); i++) {
						View view = arCafs.get(i).GetLayoutField();
						if (view!=null)
							dialogLayout.removeView(view);
					}										
				}					
				
				arCafs = objServer.GetActiveClient().mapTagTypes.get(spinType.getSelectedItem().toString());
				if (arCafs!=null) {
					Iterator<CustomAuditField> it = arCafs.iterator();									
					
					while (it.hasNext()) {
						CustomAuditField obj = it.next();
						obj.bBiggerMargins = true;
					}
					
					RefreshCafs();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}			
		});
		
		arViews.add(layoutType);
		
		LinearLayout layoutObjName = new LinearLayout(Globals.activity);
		layoutObjName.setOrientation(LinearLayout.HORIZONTAL);
		layoutObjName.setWeightSum(100);
		layoutObjName.setLayoutParams(layout);
		layoutObjName.setGravity(Gravity.CENTER_VERTICAL);
							
		final TextView textViewObj = new TextView(Globals.activity);
		// The label reads Task on the AGSOne system type and Location otherwise.
		if (Globals.GetSystemType() == Globals.eSystemTypes.AGSOne)
			textViewObj.setText("Task");
		else
			textViewObj.setText("Location");
		textViewObj.setLayoutParams(textContent);
		textViewObj.setId(MainActivity.generateViewId());
		
		textViewObj.setGravity(Gravity.LEFT);
		textViewObj.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		
		layoutObjName.addView(textViewObj);
		
		spinObject = new Spinner(Globals.activity);
		spinObject.setBackgroundResource(R.drawable.item_rounded_gray);
		spinObject.setLayoutParams(controlPlace);
		
		spinObject.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {


				OnObjectSelected();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}			
		});
		
		layoutObjName.addView(spinObject);
		
		// The first object list belongs to arClients[0], matching the customer spinner's starting
		// position 0.
		dataAdapter = new SpinnerAdapter(Globals.activity,android.R.layout.simple_spinner_item, objServer.GetObjectsByClient(objServer.arClients[0].nId));
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
													
		spinObject.setAdapter(dataAdapter);			
		
		arViews.add(layoutObjName);
		
		// Whether a location row exists at start depends only on the first object of the first
		// client; OnObjectSelected adds or drops the row for later objects.
		if (objServer.arClients[0].arObjects[0].mapCustomLocation!=null) {
			layoutFieldLoc = new LinearLayout(Globals.activity);
			layoutFieldLoc.setOrientation(LinearLayout.HORIZONTAL);
			layoutFieldLoc.setWeightSum(100);
			layoutFieldLoc.setLayoutParams(layout);
			layoutFieldLoc.setGravity(Gravity.CENTER_VERTICAL);
								
			final TextView textViewSite = new TextView(Globals.activity);
			textViewSite.setText("Location");
			textViewSite.setLayoutParams(textContent);
			textViewSite.setId(MainActivity.generateViewId());
			
			textViewSite.setGravity(Gravity.LEFT);
			textViewSite.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			
			layoutFieldLoc.addView(textViewSite);
			
			spinLocation = new Spinner(Globals.activity);
			
			spinLocation.setLayoutParams(controlPlace);
			spinLocation.setBackgroundResource(R.drawable.item_rounded_gray);
			layoutFieldLoc.addView(spinLocation);			
			
			// The spinner lists location names in the map's value order; the save handler maps a
			// name back to its key.
			dataAdapter = new SpinnerAdapter(Globals.activity,android.R.layout.simple_spinner_item, objServer.arClients[0].arObjects[0].mapCustomLocation.values().toArray(
					  new String[objServer.arClients[0].arObjects[0].mapCustomLocation.size()]));
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
														
			spinLocation.setAdapter(dataAdapter);
			
			arViews.add(layoutFieldLoc);
		}
		
		if (!objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag")) {
			// The tag's existing fields are shown at first; a later type or client selection
			// replaces them.
			arCafs = objServer.tagInfo.arTagCafs;			
		}
		
		// Draws all rows built so far, then shows the dialog.
		RefreshCafs();
		
		initialDialog.show();
	}
	
	/**
	 * Rebuilds the location and target rows for the current client and object spinner positions,
	 * then redraws. Any exception is only printed, which can leave the rows partly rebuilt.
	 */
	public void OnObjectSelected() {
		try {
			ObjectInfo objInfo = Globals.activity.objServer.GetObjectByIndex(spinClient.getSelectedItemPosition(), spinObject.getSelectedItemPosition());
			if (objInfo==null) {
				Globals.ShowMessage(Globals.activity, "Could not get active object!");
				return;
			}

			if (objInfo.mapCustomLocation!=null) {
				// A location row with no parent is not on screen, so a fresh row labelled Site is
				// built and appended to arViews.
				if (layoutFieldLoc.getParent()==null) {
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT); 
					layout.setMargins(10, 10, 10, 0);
					
					layoutFieldLoc = new LinearLayout(Globals.activity);
					layoutFieldLoc.setOrientation(LinearLayout.HORIZONTAL);
					layoutFieldLoc.setWeightSum(100);
					layoutFieldLoc.setLayoutParams(layout);
					layoutFieldLoc.setGravity(Gravity.CENTER_VERTICAL);
					
					LinearLayout.LayoutParams textContent = new LinearLayout.LayoutParams(
							0, 
							LinearLayout.LayoutParams.WRAP_CONTENT); 		
					textContent.weight = 40;
					
					LinearLayout.LayoutParams controlPlace = new LinearLayout.LayoutParams(
							0, 
							LinearLayout.LayoutParams.WRAP_CONTENT); 
					controlPlace.weight = 60;
					
					final TextView textViewSite = new TextView(Globals.activity);
					textViewSite.setText("Site");
					textViewSite.setLayoutParams(textContent);
					textViewSite.setId(MainActivity.generateViewId());
					
					textViewSite.setGravity(Gravity.LEFT);
					textViewSite.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
					
					layoutFieldLoc.addView(textViewSite);
					
					spinLocation = new Spinner(Globals.activity);
					
					spinLocation.setLayoutParams(controlPlace);
					spinLocation.setBackgroundResource(R.drawable.item_rounded_gray);
					layoutFieldLoc.addView(spinLocation);	
					arViews.add(layoutFieldLoc);
				}
				
				// The spinner is refilled with this object's location names even when the row
				// already existed.
				SpinnerAdapter dataAdapter = new SpinnerAdapter(Globals.activity,android.R.layout.simple_spinner_item,
					  objInfo.mapCustomLocation.values().toArray(new String[objInfo.mapCustomLocation.size()]));
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
															
				spinLocation.setAdapter(dataAdapter);
			} else {
				// Objects without custom locations drop the row; ArrayList.remove does nothing
				// when the row is not in arViews.
				arViews.remove(layoutFieldLoc);
			}
			
			// Target rows of the previous object leave arViews before new ones are made. The
			// single target is dropped only while its row has a parent.
			if (cafMultiTargets!=null && cafMultiTargets.GetLayoutField()!=null) {
				arViews.remove(cafMultiTargets.GetLayoutField());
				cafMultiTargets = null;
			}
			if (cafTarget!=null && cafTarget.GetLayoutField()!=null && cafTarget.GetLayoutField().getParent()!=null) {
				arViews.remove(cafTarget.GetLayoutField());
				cafTarget = null;
			}
			
			ClientInfo ci = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()];
			
			// Targets are offered only when the client has multi-targets and the object's audit
			// config lacks no_multitarget_object.
			if (ci.bHaveMultiTargets && ci.mapMultiTargets != null && 
					!objInfo.mapAuditConfig.containsKey("no_multitarget_object")) {
				
				if (objInfo.mapRiskAreas != null) {
					// The object's own target map is preferred, falling back to the client's.
					TwoWayHashmap<Integer,String> mapMultiTargets = objInfo.mapMultiTargets;
					if (objInfo.mapMultiTargets == null) 
						mapMultiTargets = ci.mapMultiTargets;
					
					// Labels come from the client config keys MultiTargetLabel and AreaLabel when
					// present, else from string resources.
					String strRegionLabel = Globals.activity.getString(R.string.Region);
					if (ci.mapClientConfig.containsKey("MultiTargetLabel")) {
						strRegionLabel = ci.mapClientConfig.get("MultiTargetLabel");
					}
					
					String strAreaLabel = Globals.activity.getString(R.string.Area);
					if (ci.mapClientConfig.containsKey("AreaLabel")) {
						strAreaLabel = ci.mapClientConfig.get("AreaLabel");
					}
					
					cafMultiTargets = new CustomAuditField(Types.DOUBLE_DROPDOWN, strRegionLabel, mapMultiTargets, false);
					
					// Work on a copy so the key-0 "Select" entry is not added to the object's
					// or client's own map.
					TwoWayHashmap<Integer,String> mapTargetsWithSelect = TwoWayHashmap.shallowCopy(mapMultiTargets);
					
					mapTargetsWithSelect.put(0, "--- " + Globals.activity.getString(R.string.Select) + " ---");
					// The prompted region list and the object's risk areas feed the two linked
					// spinners, with the area label on the second.
					cafMultiTargets.InitDoubleSpinner(mapTargetsWithSelect, objInfo.mapRiskAreas, strAreaLabel);
					
					cafMultiTargets.strValueName = "TargetID";
					cafMultiTargets.strValue2Name = "AreaID";
					
					cafMultiTargets.bBiggerMargins = true;
					cafMultiTargets.contextParent = initialDialog.getContext();
					
					// The field's view joins arViews, so it appears among the fixed rows, above
					// the custom fields, after the next RefreshCafs.
					arViews.add(cafMultiTargets.GetView(true, cafMultiTargets.GetValue(), false));
				} else {
					TwoWayHashmap<Integer,String> mapMultiTargets = ci.mapMultiTargets;
					if (objInfo.mapMultiTargets != null)
						mapMultiTargets = objInfo.mapMultiTargets;
					else 
						mapMultiTargets = ci.mapMultiTargets;
					
					String strRegionLabel = Globals.activity.getString(R.string.Region);
					if (ci.mapClientConfig.containsKey("MultiTargetLabel")) {
						strRegionLabel = ci.mapClientConfig.get("MultiTargetLabel");
					}
					
					// The single dropdown gets a new map with the Select prompt at key 0 first and
					// the targets copied after it, leaving the source map unchanged.
					TwoWayHashmap<Integer,String> mapTargetsWithSelect = new TwoWayHashmap<Integer,String>();
					mapTargetsWithSelect.put(0, "--- " + Globals.activity.getString(R.string.Select) + " ---");
					mapTargetsWithSelect.putAll(mapMultiTargets);
					
					cafTarget = new CustomAuditField(Types.TYPE_DROPDOWN, strRegionLabel, mapTargetsWithSelect, false);
					
					cafTarget.strValueName = "TargetID";					
					cafTarget.bBiggerMargins = true;
					cafTarget.contextParent = initialDialog.getContext();
					
					arViews.add(cafTarget.GetView(true, cafTarget.GetValue(), false));
				}
			}
			
			RefreshCafs();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the dialog's main layout and re-adds, in order, arViews, the fields in arCafs and the
	 * tag's arTagCafs. Each view goes in at childCount-1; on an empty layout that is -1, which
	 * appends. For arViews [save, customer, type] the layout becomes [save], then [customer,
	 * save], then [customer, type, save]: the first view, the save button, stays last and the rest
	 * keep their order above it.
	 */
	public void RefreshCafs() {
		LinearLayout dialogLayout = initialDialog.findViewById(R.id.mainLayout);
		
		dialogLayout.removeAllViews();
		
		for (int i=0; i<arViews.size(); i++) {
			dialogLayout.addView(arViews.get(i),dialogLayout.getChildCount()-1);
		}
		
		for (int i=0; i<arCafs.size(); i++) {
			// ResetValue runs before each field is drawn, so values typed into the fields are
			// cleared on every redraw, including those caused by picking an object.
			arCafs.get(i).ResetValue();
			dialogLayout.addView(arCafs.get(i).GetView(true, arCafs.get(i).GetValue(), false),dialogLayout.getChildCount()-1);
		}
		
		// The tag's own fields are drawn after the type's fields.
		for (int i=0; i<Globals.activity.objServer.tagInfo.arTagCafs.size(); i++) {
			dialogLayout.addView(Globals.activity.objServer.tagInfo.arTagCafs.get(i).GetView(true, 
					Globals.activity.objServer.tagInfo.arTagCafs.get(i).GetValue(), false),dialogLayout.getChildCount()-1);
		}
	}
	
	/**
	 * Cancels the static dialog, so Initialize must have run first.
	 */
	public void Close() {
		initialDialog.cancel();
	}
	
	/**
	 * Static, so it outlives this instance and is shared with any other; each Initialize replaces
	 * it.
	 */
	public static Dialog initialDialog;
}
