/*
 * One of a client's date periods: its id and its name.
 */
package com.dsi.efmaudit;

public class DatePeriodInfo
{
    public int nId;
    public String strName = "";
}
