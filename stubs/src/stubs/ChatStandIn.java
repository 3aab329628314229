package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat service (the real one can't be had here): a socket server on loopback, a
 * thread per connection, the history kept in memory. One JSON object per line each way:
 * <pre>
 * client to service:  {"Type":"History"}
 *                     {"Type":"Send","UserID":1,"UserName":"Anna Smith","Text":"Hello"}
 * service to client:  {"Type":"History","Messages":[message, ...]}   (to the asking client, oldest first)
 *                     {"Type":"Message","Message":message}  (each sent message, to every client)
 *                     {"Type":"Error","Error":"..."}
 * message:            {"UserID":1,"Sender":"Anna Smith","Text":"Hello","DateTime":"2025-01-31 09:15"}
 * </pre>
 * The service stamps each message with the sender's name and the time.
 */
public class ChatStandIn
{
    ServerSocket serverSocket;
    final List<JsonObject> arHistory = new ArrayList<>();
    final List<Socket> arSockets = new ArrayList<>();
    final List<PrintWriter> arWriters = new ArrayList<>();

    /** Starts on the given port (0 = a free one) and returns the port. */
    public int Start(int nPort) throws IOException
    {
        serverSocket = new ServerSocket(nPort, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::Accept, "chat-standin-accept");
        accept.setDaemon(true);
        accept.start();
        return serverSocket.getLocalPort();
    }

    /** Stops accepting and closes every connection. */
    public void Stop()
    {
        Close(serverSocket);
        synchronized (this)
        {
            for (Socket socket : arSockets)
                Close(socket);
            arSockets.clear();
            arWriters.clear();
        }
    }

    void Accept()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> Serve(socket), "chat-standin-client");
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    void Serve(Socket socket)
    {
        PrintWriter writer = null;
        try
        {
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            synchronized (this)
            {
                if (serverSocket.isClosed())
                    return;
                arSockets.add(socket);
                arWriters.add(writer);
            }
            String strLine;
            while ((strLine = reader.readLine()) != null)
            {
                JsonObject jRequest;
                try
                {
                    jRequest = JsonParser.parseString(strLine).getAsJsonObject();
                }
                catch (RuntimeException e)
                {
                    writer.println(Error("Bad request: " + strLine));
                    continue;
                }
                Handle(writer, jRequest);
            }
        }
        catch (IOException e)
        {
            // The connection is gone; only its entry is removed below.
        }
        finally
        {
            synchronized (this)
            {
                arSockets.remove(socket);
                arWriters.remove(writer);
            }
            Close(socket);
        }
    }

    synchronized void Handle(PrintWriter writer, JsonObject jRequest)
    {
        String strType = jRequest.has("Type") ? jRequest.get("Type").getAsString() : "";
        if (strType.equals("History"))
        {
            JsonArray jMessages = new JsonArray();
            for (JsonObject jMessage : arHistory)
                jMessages.add(jMessage);
            JsonObject jReply = new JsonObject();
            jReply.addProperty("Type", "History");
            jReply.add("Messages", jMessages);
            writer.println(new Gson().toJson(jReply));
        }
        else if (strType.equals("Send"))
        {
            String strText = jRequest.has("Text") ? jRequest.get("Text").getAsString() : "";
            if (strText.isEmpty() || !jRequest.has("UserID") || !jRequest.has("UserName"))
            {
                writer.println(Error("A message needs UserID, UserName and Text"));
                return;
            }
            JsonObject jMessage = new JsonObject();
            jMessage.add("UserID", jRequest.get("UserID"));
            jMessage.add("Sender", jRequest.get("UserName"));
            jMessage.addProperty("Text", strText);
            jMessage.addProperty("DateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
            arHistory.add(jMessage);
            JsonObject jRelay = new JsonObject();
            jRelay.addProperty("Type", "Message");
            jRelay.add("Message", jMessage);
            String strRelay = new Gson().toJson(jRelay);
            for (PrintWriter clientWriter : arWriters)
                clientWriter.println(strRelay);
        }
        else
        {
            writer.println(Error("Unknown request " + strType));
        }
    }

    static String Error(String strError)
    {
        JsonObject jReply = new JsonObject();
        jReply.addProperty("Type", "Error");
        jReply.addProperty("Error", strError);
        return new Gson().toJson(jReply);
    }

    static void Close(Closeable closeable)
    {
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            // Already closed.
        }
    }
}
