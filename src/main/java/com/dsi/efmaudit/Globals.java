/*
 * Static state shared across the app: the running MainActivity, the screen width and text sizes
 * used when building views, and the one socket manager, which MainActivity creates on demand and
 * drops on sign out. GetSystemType always returns EFMAudit.
 */
package com.dsi.efmaudit;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class Globals
{
    public enum eSystemTypes
    {
        EFMAudit,
        Kamarrah,
        CitAudit,
        AGSOne,
        Cordant
    }

    public static MainActivity activity;
    public static Handler hndMain;
    public static int width = 1080;
    public static int txtSize = 16;
    public static int txtSizeLarge = 20;
    public static boolean bContinueAuditWithAnotherArea = false;
    public static SocketManager socketManager;

    public static eSystemTypes GetSystemType()
    {
        return eSystemTypes.EFMAudit;
    }

    public static void ShowMessage(Context context, String strMessage)
    {
        Toast.makeText(context, strMessage, Toast.LENGTH_LONG).show();
    }
}
