/*
 * A question group; only active groups have their answers sent.
 */
package com.dsi.efmaudit;

public class QuestionGroup
{
    public int nUniqueID;
    public String strName = "";
    public boolean bIsActive;
    public QuestionInfo[] arQuestion = new QuestionInfo[0];
}
