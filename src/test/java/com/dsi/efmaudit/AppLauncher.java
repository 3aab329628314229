package com.dsi.efmaudit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would: the stand-in, then MainActivity under Robolectric; prints what
 * the screen shows, signs in when -Duser and -Dpassword are given, and prints the screen again.
 * Run: mvn -q test -Dtest=AppLauncher -Duser=anna -Dpassword=anna123
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends StandInTestBase
{
    @Test
    public void Launch()
    {
        System.out.println("== screen ==\n" + String.join("\n", ScreenTexts()));
        if (System.getProperty("user") != null)
        {
            SignIn(System.getProperty("user"), System.getProperty("password", ""));
            System.out.println("== screen after signing in ==\n" + String.join("\n", ScreenTexts()));
        }
    }
}
