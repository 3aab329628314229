package com.dsi.efmaudit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dsi.efmaudit.DataModels.ChatMessage;
import com.dsi.efmaudit.custom.ChatPopup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat connection: a plain socket to the chat service, on the host of the WSAddress setting
 * and the port of the ChatPort setting. One JSON object per line each way:
 * <pre>
 * app to service:  {"Type":"History"}
 *                  {"Type":"Send","UserID":1,"UserName":"Anna Smith","Text":"Hello"}
 * service to app:  {"Type":"History","Messages":[message, ...]}   (oldest first)
 *                  {"Type":"Message","Message":message}   (every sent message, to every user)
 *                  {"Type":"Error","Error":"..."}
 * message:         {"UserID":1,"Sender":"Anna Smith","Text":"Hello","DateTime":"2025-01-31 09:15"}
 * </pre>
 * Connecting and writing run on one background thread, reading on another; what arrives is
 * handed to the open ChatPopup on the main thread. Failures are only logged.
 */
public class SocketManager
{
    static final String TAG = "SocketManager";
    static final int CONNECT_TIMEOUT_MS = 5000;

    final ServerManager objServer;
    final String strWSAddress;
    final String strPort;
    final Handler hndMain = new Handler(Looper.getMainLooper());
    final ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
    {
        Thread thread = new Thread(runnable, "chat-writer");
        thread.setDaemon(true);
        return thread;
    });

    // Used only on the executor's thread.
    Socket socket;
    PrintWriter writer;

    // Used only on the main thread.
    ChatPopup popup;

    public SocketManager(Context context, ServerManager objServer)
    {
        this.objServer = objServer;
        strWSAddress = objServer.WSAddress;
        strPort = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("ChatPort", context.getString(R.string.ChatPort));
    }

    /** Connects in the background unless already connected. */
    public void Connect()
    {
        executor.execute(() ->
        {
            if (socket != null)
                return;
            Socket newSocket = new Socket();
            try
            {
                newSocket.connect(new InetSocketAddress(new URI(strWSAddress).getHost(), Integer.parseInt(strPort.trim())), CONNECT_TIMEOUT_MS);
                writer = new PrintWriter(new OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8), true);
                socket = newSocket;
                Thread reader = new Thread(() -> Read(newSocket), "chat-reader");
                reader.setDaemon(true);
                reader.start();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Chat connection to " + strWSAddress + " port " + strPort + " failed", e);
                Close(newSocket);
            }
        });
    }

    public void Disconnect()
    {
        executor.execute(() ->
        {
            if (socket != null)
                Close(socket);
            socket = null;
            writer = null;
        });
    }

    /** The popup that shows the chat from now on; it is sent the history. */
    public void OpenChat(ChatPopup chatPopup)
    {
        popup = chatPopup;
        Connect();
        JSONObject jRequest = new JSONObject();
        try
        {
            jRequest.put("Type", "History");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Chat history request", e);
            return;
        }
        Send(jRequest);
    }

    public void ChatSendMessage(String strMessage)
    {
        JSONObject jRequest = new JSONObject();
        try
        {
            jRequest.put("Type", "Send");
            jRequest.put("UserID", objServer.nUserId);
            jRequest.put("UserName", objServer.strUserName);
            jRequest.put("Text", strMessage);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Chat message", e);
            return;
        }
        Send(jRequest);
    }

    void Send(JSONObject jRequest)
    {
        String strLine = jRequest.toString();
        executor.execute(() ->
        {
            if (writer == null)
            {
                Log.e(TAG, "Chat not connected, not sent: " + strLine);
                return;
            }
            writer.println(strLine);
            if (writer.checkError())
                Log.e(TAG, "Chat send failed: " + strLine);
        });
    }

    void Read(Socket readSocket)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(readSocket.getInputStream(), StandardCharsets.UTF_8));
            String strLine;
            while ((strLine = reader.readLine()) != null)
            {
                try
                {
                    Receive(new JSONObject(strLine));
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Chat: bad line " + strLine, e);
                }
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Chat connection lost", e);
        }
        Close(readSocket);
        executor.execute(() ->
        {
            // Lets the next Connect open a new connection.
            if (socket == readSocket)
            {
                socket = null;
                writer = null;
            }
        });
    }

    void Receive(JSONObject jReply) throws JSONException
    {
        String strType = jReply.optString("Type");
        ArrayList<ChatMessage> arMessages = new ArrayList<>();
        if (strType.equals("History"))
        {
            JSONArray jMessages = jReply.getJSONArray("Messages");
            // ChatPopup takes the history newest first, and shows it oldest at the top.
            for (int nIndex = 0; nIndex < jMessages.length(); nIndex++)
                arMessages.add(0, ToMessage(jMessages.getJSONObject(nIndex)));
        }
        else if (strType.equals("Message"))
        {
            arMessages.add(ToMessage(jReply.getJSONObject("Message")));
        }
        else
        {
            Log.e(TAG, "Chat: " + jReply);
            return;
        }
        boolean bAll = strType.equals("History");
        hndMain.post(() ->
        {
            // Without an open chat the message is not shown; opening the chat fetches the history.
            if (popup == null || ChatPopup.initialDialog == null || !ChatPopup.initialDialog.isShowing())
                return;
            if (bAll)
                popup.ReceivedMessages(arMessages);
            else
                popup.ReceivedSingleMessage(arMessages);
        });
    }

    static ChatMessage ToMessage(JSONObject jMessage)
    {
        ChatMessage message = new ChatMessage();
        message.nUserID = jMessage.optInt("UserID");
        message.strSender = jMessage.optString("Sender");
        message.strText = jMessage.optString("Text");
        message.strDateTime = jMessage.optString("DateTime");
        return message;
    }

    static void Close(Socket closeSocket)
    {
        try
        {
            closeSocket.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Chat close", e);
        }
    }
}
