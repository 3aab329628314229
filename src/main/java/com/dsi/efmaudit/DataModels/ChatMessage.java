/*
 * One chat message: the sender's user id and name, its text, and its time as a string.
 */
package com.dsi.efmaudit.DataModels;

public class ChatMessage
{
    public int nUserID;
    public String strSender = "";
    public String strText = "";
    public String strDateTime = "";
}
