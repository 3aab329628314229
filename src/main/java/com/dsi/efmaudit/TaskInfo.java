/*
 * Holds one task's data in public fields with no behaviour: ints and booleans start at 0 and
 * false, every String starts as "" and every list starts empty, so none of them is null until
 * assigned.
 */
package com.dsi.efmaudit;

import com.dsi.efmaudit.custom.CustomTaskField;
import com.dsi.efmaudit.custom.CustomTaskGroupView;

import java.util.ArrayList;

public class TaskInfo
{
    public int nId;
    public int nClientID;
    public int nObjectID;
    public int nLocationID;
    public int nAssigneeUserID;
    public int BatchNumber;
    public boolean bCompleted;
    public boolean bForAudit;
    public boolean bHide;
    public String Subject = "";
    public String strTitle = "";
    public String dueDate = "";
    public String CreatedBy = "";
    public String Customer = "";
    public String Object = "";
    public String Location = "";
    public String Target = "";
    public String Area = "";
    /**
     * Each instance gets its own lists, which callers fill and read directly.
     */
    public ArrayList <CustomTaskGroupView> arGroupViews = new ArrayList<>();
    public ArrayList <String> arImageUrls = new ArrayList<>();
    public ArrayList <CustomTaskField> arTaskCafs = new ArrayList<>();
}
