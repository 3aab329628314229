package com.dsi.efmaudit.custom.Tags;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.R;
import com.dsi.efmaudit.ServerManager;
import com.dsi.efmaudit.custom.CustomAuditField;

import java.util.ArrayList;

/**
 * Dialog with the custom fields of a scanned sub-location. Save sends them with SendNFC_CAFs; the
 * dialog stays open until Close() runs on the server's reply.
 */
public class TagCafsAudit_Dialog
{
	/**
	 * Static, so callers set it before Initialize. Null means no fields.
	 */
	public static ArrayList<CustomAuditField> arCafs;

	public static Dialog initialDialog;

	public void Initialize(final ServerManager objServer)
	{
		if (arCafs == null)
			arCafs = new ArrayList<CustomAuditField>();

		initialDialog = new Dialog(Globals.activity, R.style.Dialog);
		initialDialog.setCanceledOnTouchOutside(false);
		initialDialog.setContentView(R.layout.tag_layout);
		initialDialog.setTitle("Sub-location " + objServer.tagInfo.nSubLocationID);

		LinearLayout dialogLayout = initialDialog.findViewById(R.id.mainLayout);

		Button btn_tagSave = initialDialog.findViewById(R.id.btn_tagSave);
		btn_tagSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		btn_tagSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (int i = 0; i < arCafs.size(); i++)
				{
					if (!arCafs.get(i).CheckValue())
					{
						String strMsg = arCafs.get(i).strLabel + arCafs.get(i).strValueError;
						Toast.makeText(Globals.activity, strMsg, Toast.LENGTH_SHORT).show();

						return;
					}
				}

				objServer.SendNFC_CAFs();
			}
		});

		// Each field goes in before the last child, so the save button stays at the bottom.
		for (int i = 0; i < arCafs.size(); i++)
		{
			dialogLayout.addView(arCafs.get(i).GetView(true, arCafs.get(i).GetValue(), false), dialogLayout.getChildCount() - 1);
		}

		initialDialog.show();
	}

	/**
	 * Called by MainActivity when the server's reply 30 arrives.
	 */
	public static void Close()
	{
		initialDialog.cancel();
	}
}
