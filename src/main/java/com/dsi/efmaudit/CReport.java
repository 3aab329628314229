/*
 * One dashboard report row: name, count, average, and the filters that fetch its audits.
 */
package com.dsi.efmaudit;

public class CReport
{
    public String strName = "";
    public int nClientID;
    public int nMonth;
    public int nType;
    public String strObjectType = "";
    public boolean bFailed;
    public int nCount;
    public float fAverage;
}
