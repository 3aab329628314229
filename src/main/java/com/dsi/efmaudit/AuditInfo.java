/*
 * Record of one audit: its ids, date, note, auditor name, custom field values by the object's
 * field position, answers keyed by question id (1 shown as Yes), and score.
 */
package com.dsi.efmaudit;

import java.util.LinkedHashMap;

public class AuditInfo
{
    public int nId;
    public int nObjectId;
    public int nTreeIndex;
    /**
     * Starts at -1; OnNewAudit opens the location dialog while this is below zero.
     */
    public int nLocationsId = -1;
    public int nLocationsFloorId = -1;
    public int nMultitargetID = -1;
    public int nRiskAreaId = -1;
    public int nTypeOfClean;
    public String strDate = "";
    public String strName = "";
    public String strNote = "";
    public String strUserName = "";
    public String[] arCafVals = new String[0];
    public LinkedHashMap <Integer, Integer> mapAnswers = new LinkedHashMap<>();
    public float fScore;
}
