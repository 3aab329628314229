/*
 * Bundles an error: the given description, the exception's stack trace as text, and the server
 * manager's current user name. A null description or exception leaves that field as an empty
 * string.
 */
package com.dsi.efmaudit;

import android.util.Log;

public class ErrorDescription
{
    public String ErrorDescription = "";
    public String strException = "";
    public String strUserName = "";

    public ErrorDescription(ServerManager objServer, Exception e, String strDescription)
    {
        if (strDescription != null)
            ErrorDescription = strDescription;
        if (e != null)
            strException = Log.getStackTraceString(e);
        strUserName = objServer.strUserName;
    }
}
