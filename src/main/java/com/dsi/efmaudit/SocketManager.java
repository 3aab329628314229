package com.dsi.efmaudit;

public class SocketManager
{
    public void ChatSendMessage(String strMessage)
    {
    }
}
