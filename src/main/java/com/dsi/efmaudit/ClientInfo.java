/*
 * Record of one client: its objects, cities, configuration keys, audit type names, targets, tag
 * field types and date periods, read by the tree, audit and dashboard screens.
 */
package com.dsi.efmaudit;

import com.dsi.efmaudit.custom.CustomAuditField;
import com.dsi.efmaudit.custom.TwoWayHashmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ClientInfo
{
    public int nId;
    /**
     * The tree skips the client while this is below zero, and SetActiveClient is given this value.
     */
    public int nTreeIndex;
    public int nType;
    public String strName = "";
    public String strCity = "";
    public String strAddress = "";
    public ObjectInfo[] arObjects = new ObjectInfo[0];
    public ArrayList <String> arCities = new ArrayList<>();
    public boolean bHaveClientOption;
    public boolean bHaveMultiTargets;
    public boolean bLoydsDashboard;
    public boolean bSantanderDashboard;
    public LinkedHashMap <String, String> mapClientConfig = new LinkedHashMap<>();
    public LinkedHashMap <Integer, String> mapAuditTypesNames = new LinkedHashMap<>();
    public LinkedHashMap <Integer, String> mapAdditionalAuditTypes = null;
    /**
     * Starts null; OnNewAudit opens the target dialog only when this is set and bHaveMultiTargets
     * is true.
     */
    public TwoWayHashmap <Integer, String> mapMultiTargets = null;
    public LinkedHashMap <String, ArrayList<CustomAuditField>> mapTagTypes = new LinkedHashMap<>();
    public ArrayList <DatePeriodInfo> arDatePeriods = new ArrayList<>();
}
