/*
 * Tests chat between the app and a raw socket client on the ChatStandIn port. The socket client
 * writes JSON Send lines and reads each message relayed back as a Message line. The app side signs
 * in and opens the chat popup, and the popup's texts are polled until the expected message
 * appears. The test checks history order, sending from the popup, messages that arrive while the
 * popup is open, and that empty messages are not sent.
 */
package com.dsi.efmaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dsi.efmaudit.custom.ChatPopup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends StandInTestBase
{
    @Test
    public void TwoUsersChat() throws Exception
    {
        // The chat port is read from the same preferences the base class wrote, so the socket
        // reaches this test's ChatStandIn.
        int nChatPort = Integer.parseInt(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("ChatPort", ""));
        try (Socket mark = new Socket(InetAddress.getLoopbackAddress(), nChatPort))
        {
            // Reads time out after 10 seconds, so a missing relay fails the test instead of
            // hanging it.
            mark.setSoTimeout(10000);
            // Autoflush makes each println reach the service at once.
            PrintWriter markOut = new PrintWriter(new OutputStreamWriter(mark.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader markIn = new BufferedReader(new InputStreamReader(mark.getInputStream(), StandardCharsets.UTF_8));

            // Mark writes before Anna opens the chat: she gets it as history, oldest at the top.
            markOut.println(MarkSays("Morning all"));
            // Each message is relayed back to this socket as well, which confirms the service took
            // it before the app connects.
            assertEquals("Morning all", Relayed(markIn).getString("Text"));
            markOut.println(MarkSays("Use lift A"));
            assertEquals("Use lift A", Relayed(markIn).getString("Text"));

            SignIn("anna", "anna123");
            FindView(Views(app.getWindow().getDecorView()), "Chat").performClick();
            // The popup shows the sender and the text separated by CRLF; finding this pair proves
            // the history was drawn.
            WaitForPopup("Mark Jones\r\nUse lift A");
            assertTrue(PopupText().indexOf("Morning all") < PopupText().indexOf("Use lift A"));

            List<View> arViews = Views(ChatPopup.initialDialog.getWindow().getDecorView());
            EditText editMessage = (EditText) FindView(arViews, "Type a message");
            editMessage.setText("Hello Mark");
            FindView(arViews, "Send").performClick();
            // The input box is cleared as soon as Send is clicked.
            assertEquals("", editMessage.getText().toString());
            JSONObject jMessage = Relayed(markIn);
            assertEquals("Anna Smith", jMessage.getString("Sender"));
            // The relayed message carries the app user's id 1, the sender name from the account
            // and a non-empty timestamp.
            assertEquals(1, jMessage.getInt("UserID"));
            assertEquals("Hello Mark", jMessage.getString("Text"));
            assertTrue(jMessage.getString("DateTime").length() > 0);
            WaitForPopup("Hello Mark");

            // Mark answers twice before the chat is redrawn: each is added below once, the history stays.
            markOut.println(MarkSays("Hi Anna"));
            markOut.println(MarkSays("See you at 3"));
            assertEquals("Hi Anna", Relayed(markIn).getString("Text"));
            assertEquals("See you at 3", Relayed(markIn).getString("Text"));
            // A short pause lets both relays reach the app before the popup is polled.
            Thread.sleep(300);
            WaitForPopup("Mark Jones\r\nSee you at 3");
            assertTrue(PopupText().contains("Morning all"));
            assertTrue(PopupText().indexOf("Use lift A") < PopupText().indexOf("Hi Anna"));
            assertTrue(PopupText().indexOf("Hi Anna") < PopupText().indexOf("See you at 3"));

            // An empty message is not sent: the next one Mark gets is "Bye".
            editMessage.setText("");
            FindView(arViews, "Send").performClick();
            editMessage.setText("Bye");
            FindView(arViews, "Send").performClick();
            assertEquals("Bye", Relayed(markIn).getString("Text"));
        }
    }

    /**
     * Builds one Send line as the socket client, with user id 2.
     */
    static String MarkSays(String strText) throws Exception
    {
        return new JSONObject().put("Type", "Send").put("UserID", 2).put("UserName", "Mark Jones").put("Text", strText).toString();
    }

    /** The next message the service relays to the second client. */
    static JSONObject Relayed(BufferedReader reader) throws Exception
    {
        // Each line is one JSON object. A line of any other Type fails the test before its Message
        // is read.
        JSONObject jLine = new JSONObject(reader.readLine());
        assertEquals("Message", jLine.getString("Type"));
        return jLine.getJSONObject("Message");
    }

    String PopupText()
    {
        // ScreenTexts reads the showing dialog when there is one, so while the chat popup is open
        // this is the popup's text.
        return String.join("\n", ScreenTexts());
    }

    void WaitForPopup(String strText) throws InterruptedException
    {
        // Polls for up to 10 seconds, idling the looper every 20 ms so incoming messages get
        // drawn. It then fails with the current popup text.
        long nEnd = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < nEnd)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (PopupText().contains(strText))
                return;
            Thread.sleep(20);
        }
        fail("The chat does not show " + strText + ": " + PopupText());
    }
}
