/*
 * Describes what a scanned NFC tag resolves to: the action OnTagInfo switches on, the target ids,
 * a message, and the yes/no query result. clone is Object's shallow copy, so a clone shares
 * arTagCafs with the tag it came from.
 */
package com.dsi.efmaudit.DataModels;

import com.dsi.efmaudit.ServerManager;
import com.dsi.efmaudit.custom.CustomAuditField;

import java.util.ArrayList;

public class NfcTagInfo implements Cloneable
{
    public ServerManager.TagActions action = ServerManager.TagActions.NO_ACTION;
    public int nClientID;
    public int nObjectID;
    public int nLocationID;
    public int nSubLocationID;
    public int nMultitargetID;
    public int nRiskAreaID;
    public String strCustomerID = "";
    public String strObjectID = "";
    public String strTagType = "";
    public String strMessage = "";
    /**
     * 1 for Yes or 2 for No, set by SendQueryResult.
     */
    public int nQueryResult;
    public ArrayList <CustomAuditField> arTagCafs = new ArrayList<>();

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
