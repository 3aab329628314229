/*
 * Robolectric tests of account flows, driven through MainActivity's visible widgets: password
 * reset, support message, error reporting and sign-out. Each test types into fields found by hint
 * and clicks views found by text. It then waits for the StandInServer reply before it reads the
 * server's tables or the screen, so each test checks both what was stored and what the user sees.
 */
package com.dsi.efmaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.UnknownHostException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StandInTestBase
{
    /**
     * Looks the field up by hint or text in the activity window only, so it cannot reach fields
     * inside a dialog. The cast fails if the first match is not an EditText.
     */
    void Type(String strHint, String strText)
    {
        ((EditText) FindView(Views(app.getWindow().getDecorView()), strHint)).setText(strText);
    }

    void Click(String strText)
    {
        FindView(Views(app.getWindow().getDecorView()), strText).performClick();
        // Idling the main looper runs any UI work posted by the click, such as a new layout or a
        // toast, before the caller reads the screen. Server replies still need WaitForServer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ForgottenPasswordRefusesAWrongCodeAndTheNewPasswordSignsIn()
    {
        Click("Forgotten password");
        Type("E-mail", "anna@example.com");
        Click("Send code");
        WaitForServer();
        // Reads the code the server saved on the first user row, so the test works with whatever
        // code was generated.
        String strCode = server.Table("users").get(0).getAsJsonObject().get("resetCode").getAsString();

        // Picks a code that is sure to differ from the real one: if the real code is 000000,
        // 111111 is typed; otherwise 000000 is typed.
        Type("Code", strCode.equals("000000") ? "111111" : "000000");
        Type("New password", "fresh-pass");
        Click("Change password");
        // No WaitForServer runs before this check, so the refusal toast must appear within the
        // click's own looper work.
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());

        Type("Code", strCode);
        Click("Change password");
        WaitForServer();
        SignIn("anna", "fresh-pass");
        assertTrue(app.objServer.bLoggedIn);
    }

    @Test
    public void SupportTicketIsStoredWithTheUsersEmail()
    {
        SignIn("anna", "anna123");
        Click("Support");
        // The support form opens as a dialog, so its fields are searched in the dialog's window
        // rather than the activity's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> arViews = Views(dialog.getWindow().getDecorView());
        ((EditText) FindView(arViews, "Subject")).setText("Scanner");
        ((EditText) FindView(arViews, "Message")).setText("It does not read bin codes");
        FindView(arViews, "Save").performClick();
        WaitForServer();

        // The e-mail is never typed into this form; the assertion shows it is taken from the
        // signed-in account.
        assertEquals("anna@example.com", server.Table("tickets").get(0).getAsJsonObject().get("Email").getAsString());
        assertEquals("It does not read bin codes", server.Table("tickets").get(0).getAsJsonObject().get("Message").getAsString());
    }

    @Test
    public void ErrorIsReportedUnlessTheHostIsUnknown()
    {
        SignIn("anna", "anna123");
        // Each report is waited for before the next is sent, so the single row counted below shows
        // the UnknownHostException report was not stored.
        app.objServer.SendError("EXTERNAL_GET_TASK_INFO", new IllegalStateException("boom"));
        WaitForServer();
        app.objServer.SendError("EXTERNAL_GET_OBJECTS", new UnknownHostException("nowhere"));
        WaitForServer();

        assertEquals(1, server.Table("errors").size());
        assertEquals("EXTERNAL_GET_TASK_INFO", server.Table("errors").get(0).getAsJsonObject().get("Description").getAsString());
        assertTrue(server.Table("errors").get(0).getAsJsonObject().get("Exception").getAsString().contains("boom"));
    }

    @Test
    public void SignOutClearsTheClientsAndShowsTheLoginForm()
    {
        SignIn("anna", "anna123");
        Click("Sign out");

        // Sign-out is checked both in state, with the client list nulled, and on screen, with the
        // login button back.
        assertNull(app.objServer.arClients);
        assertTrue(ScreenTexts().contains("[Log in]"));
    }
}
