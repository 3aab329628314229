/*
 * Checks the login form against the StandInServer. The right password loads the user's client
 * names and their objects. A wrong one shows the server's error text as a toast and leaves the app
 * on the form, logged out.
 */
package com.dsi.efmaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInTestBase
{
    @Test
    public void RightPasswordListsTheUsersClients()
    {
        SignIn("anna", "anna123");

        assertEquals(Arrays.asList("Northgate Retail", "Harbour Offices"), app.objServer.arClientNames);
        assertTrue(ScreenTexts().containsAll(Arrays.asList("Northgate Retail", "[Leeds Store]", "[York Store]", "Harbour Offices", "[Hull HQ]")));
        // A client the user has no rights to must not appear, so the list holds this user's
        // clients only and not every client.
        assertFalse(ScreenTexts().contains("Castle Hotels"));
    }

    @Test
    public void WrongPasswordShowsTheServersErrorAndStaysOnTheForm()
    {
        SignIn("anna", "nope");

        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertTrue(ScreenTexts().contains("[Log in]"));
        assertFalse(app.objServer.bLoggedIn);
    }
}
