/*
 * Drives the bin audit dialogs that follow a QR scan. Initialize reads the bin ID from the scanned
 * JSON into static state and shows a confirmation dialog. Yes records a positive result and asks
 * the server manager to send the bin info. No swaps to a reject form with remedial action and
 * comment fields, a camera attach button, and a Done button that sends a negative result. The
 * result, bin ID, fields and dialogs are all static, and Close uses the stored result to cancel
 * whichever dialog is open.
 */
package com.dsi.efmaudit.custom;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.MainActivity;
import com.dsi.efmaudit.R;
import com.dsi.efmaudit.ServerManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class BarcodeReaderAssistant
{
	public ArrayList<File> arFilePhotImg;

	public static int nBinID;

	public static int nAuditID;

	/**
	 * 1 after Yes, 0 after the reject form's Done; Close reads it to pick the dialog.
	 */
	public static int nAuditResult;

	private String m_strQrCode;
	public static Dialog initialDialog, NegativeDialog;

	ServerManager m_objServer;
	public static File photoFile;
	public static EditText RemedialAction = null;
	public static EditText Comment = null;


	/**
	 * The QR text must be JSON with an integer "ID": {"ID":42} sets nBinID to 42, while anything
	 * else shows a toast and returns before any dialog is built.
	 */
	public void Initialize(String strQrCode, ServerManager objServer)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(strQrCode);

			nBinID = jsonObject.getInt("ID");
		}
		catch(Exception e)
		{
			e.printStackTrace();

			Toast.makeText(Globals.activity, "Invalid QR Code.", Toast.LENGTH_SHORT).show();

			return;
		}
		m_objServer = objServer;

		m_strQrCode = strQrCode;

		arFilePhotImg = new ArrayList<File>();

		initialDialog = new Dialog(Globals.activity, R.style.Dialog);

		initialDialog.setCanceledOnTouchOutside(false);

		initialDialog.setContentView(R.layout.bin_layout);

		if (Globals.GetSystemType() == Globals.eSystemTypes.CitAudit)
		{
			initialDialog.setTitle("This bin has been emptied\n");
		}
		else
		{
			initialDialog.setTitle("The bin is checked and everything is in accordance to the Health and Safety regulations.\n");
		}

		Button btn_Yes = initialDialog.findViewById(R.id.btn_binYes);

		btn_Yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

		btn_Yes.setOnClickListener( view ->
		{
			nAuditResult = 1;

			// The dialog stays open here; closing it is left to Close.
			Globals.activity.objServer.SendBinInfo();
		});

		Button btn_No = initialDialog.findViewById(R.id.btn_binNo);

		btn_No.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

		btn_No.setOnClickListener( view ->
		{
			initialDialog.dismiss();

			BarcodeReaderAssistant.ShowNegativeScreen();
		});

		TextView title = initialDialog.findViewById(android.R.id.title);

		// The platform title view is made multi-line so the long regulation sentence wraps.
		title.setSingleLine(false);

		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

		initialDialog.show();
	}

	/**
	 * The form cannot be cancelled by back or an outside touch, so it leaves only through Close.
	 * The two fields are built here and placed first in mainLayout: remedial action at index 0,
	 * comment at 1.
	 */
	public static void ShowNegativeScreen()
	{
		NegativeDialog = new Dialog(Globals.activity, R.style.Dialog);

		NegativeDialog.setCanceledOnTouchOutside(false);

		NegativeDialog.setCancelable(false);

		NegativeDialog.setContentView(R.layout.reject_bin_layout);

		RemedialAction = new EditText_Ext(Globals.activity);

		RemedialAction.setLines(1);

		RemedialAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

		RemedialAction.setGravity(Gravity.CENTER_HORIZONTAL);

		RemedialAction.setHint( Globals.activity.getString(R.string.RemedialAction));

		Comment = new EditText_Ext(Globals.activity);

		Comment.setLines(1);

		Comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

		Comment.setGravity(Gravity.CENTER_HORIZONTAL);

		Comment.setHint( Globals.activity.getString(R.string.Comment));

		LinearLayout mainLayout = NegativeDialog.findViewById(R.id.mainLayout);

		mainLayout.addView(RemedialAction, 0);

		mainLayout.addView(Comment, 1);

		Button btn_Atach = NegativeDialog.findViewById(R.id.btnAtach);

		btn_Atach.setVisibility(View.VISIBLE);

		btn_Atach.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

		btn_Atach.setOnClickListener( view ->
		{
			Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// Nothing happens when no app can handle image capture.
			if (photoCaptureIntent.resolveActivity(Globals.activity.getPackageManager()) != null)
			{
				try
				{
					photoFile = Globals.activity.createImageFile();
				}
				catch(Exception e) 
				{
					e.printStackTrace();
					// No camera is started, so an earlier photo is not overwritten.
					photoFile = null;

					Toast.makeText(Globals.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
				}

				if(photoFile != null)
				{
					// The content URI lets the camera app write the photo into photoFile; the
					// result returns to the activity under REQUEST_PHOTO.
					Uri fileUri = FileProvider.getUriForFile(Globals.activity, "com.dsi.efmaudit.provider", photoFile);

					photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

					photoCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					Globals.activity.startActivityForResult(photoCaptureIntent, MainActivity.REQUEST_PHOTO);
				}
			}
		});

		Button btn_Done = NegativeDialog.findViewById(R.id.btnDone);

		btn_Done.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

		btn_Done.setOnClickListener( view ->
		{
			nAuditResult = 0;

			Globals.activity.objServer.SendBinInfo();
		});

		NegativeDialog.show();
	}

	/**
	 * Picks the dialog from nAuditResult, so call it after the result is set: 0 cancels the reject
	 * form, anything else the confirmation dialog.
	 */
	public static void Close()
	{
		if(nAuditResult == 0)
		{
			NegativeDialog.cancel();
		}
		else
		{
			initialDialog.cancel();
		}
	}
}
