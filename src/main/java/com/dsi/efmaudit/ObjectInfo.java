/*
 * Holds one audited object of a client as read from a server reply: its identity and address, its
 * custom fields, question groups with answers, score rules, and lookups for locations, targets and
 * risk areas.
 */
package com.dsi.efmaudit;

import com.dsi.efmaudit.custom.CustomAuditField;
import com.dsi.efmaudit.custom.QuestionScoreRule;
import com.dsi.efmaudit.custom.TwoWayHashmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ObjectInfo
{
    public int nId;
    public int nTreeIndex;
    public String strName = "";
    public String strCity = "";
    public String strAddress = "";
    public ArrayList <CustomAuditField> arCafs = new ArrayList<>();
    public QuestionGroup[] arqGroups = new QuestionGroup[0];
    public ArrayList <QuestionScoreRule> arScoreRules = new ArrayList<>();
    public LinkedHashMap <String, String> mapAuditConfig = new LinkedHashMap<>();
    /**
     * These four lookups stay null unless the reply carries them, while the fields above start as
     * empty values.
     */
    public LinkedHashMap <Integer, String> mapCustomLocation = null;
    public LinkedHashMap <Integer, LinkedHashMap<Integer, String>> mapLocationFloors = null;
    public TwoWayHashmap <Integer, String> mapMultiTargets = null;
    public TwoWayHashmap <Integer, TwoWayHashmap<Integer, String>> mapRiskAreas = null;
}
