/*
 * One audit question holding its chosen answer and its own custom fields.
 */
package com.dsi.efmaudit;

import com.dsi.efmaudit.custom.CustomAuditField;

import java.util.ArrayList;

public class QuestionInfo
{
    public int nId;
    public int nUniqueID;
    public String strText = "";
    public int nAnswer;
    public ArrayList <CustomAuditField> arQuestionCafs = new ArrayList<>();
}
