/*
 * Base for the Robolectric tests. Before each test it starts a StandInServer loaded from a seed
 * file and a ChatStandIn, both on free ports. It writes their addresses into the app's settings
 * preferences, then builds MainActivity so that the app reads them. Helpers walk view trees, find
 * views by text or hint, list the visible texts and run the main looper until the last server
 * request is done. After each test both servers are stopped, so the next test starts again from
 * the seed.
 */
package com.dsi.efmaudit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.ChatStandIn;
import stubs.StandInServer;

/** Starts the stand-in on a free port and MainActivity pointed at it, as the app is started. */
public abstract class StandInTestBase
{
    protected StandInServer server;
    protected ChatStandIn chat;
    protected ActivityController<MainActivity> controller;
    protected MainActivity app;

    @Before
    public void StartApp() throws Exception
    {
        server = new StandInServer("stubs/seed.json");
        // Port 0 asks for any free port; the port actually bound is returned and written into the
        // preferences below.
        int nPort = server.Start(0);
        chat = new ChatStandIn();
        int nChatPort = chat.Start(0);
        // The preferences are written before setup() runs the activity's lifecycle, so the ports
        // are already in place when the app reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("WSAddress", "http://localhost:" + nPort + "/").putString("ChatPort", "" + nChatPort).commit();
        // Globals is static and outlives a single test, so the socket manager is cleared and a
        // previous test's instance does not carry over.
        Globals.socketManager = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
    }

    @After
    public void StopServer()
    {
        server.Stop();
        chat.Stop();
    }

    /** Runs the UI thread until the last request's reply has been handled. */
    protected void WaitForServer()
    {
        // Polls for up to 20 seconds, sleeping 10 ms between rounds, then fails the test.
        long nEnd = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < nEnd)
        {
            shadowOf(Looper.getMainLooper()).idle();
            ServerComm comm = app.objServer.serverComm;
            // The request is done when none exists or its AsyncTask has finished. The looper is
            // idled once more so its result is handled on the UI thread.
            if (comm == null || comm.task.getStatus() == AsyncTask.Status.FINISHED)
            {
                shadowOf(Looper.getMainLooper()).idle();
                // If handling the reply started a new request, serverComm changes and the loop
                // keeps waiting for that request too.
                if (app.objServer.serverComm == comm)
                    return;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait without failing the test.
                return;
            }
        }
        fail("No reply from the stand-in");
    }

    protected void SignIn(String strUser, String strPassword)
    {
        List<View> arViews = Views(app.getWindow().getDecorView());
        ((EditText) FindView(arViews, "User")).setText(strUser);
        ((EditText) FindView(arViews, "Password")).setText(strPassword);
        FindView(arViews, "Log in").performClick();
        WaitForServer();
    }

    /** Every view below root, depth first. */
    public static List<View> Views(View root)
    {
        List<View> arViews = new ArrayList<>();
        arViews.add(root);
        if (root instanceof ViewGroup)
        {
            for (int nChild = 0; nChild < ((ViewGroup) root).getChildCount(); nChild++)
                arViews.addAll(Views(((ViewGroup) root).getChildAt(nChild)));
        }
        return arViews;
    }

    /** The first view whose text or hint is strText. */
    public static View FindView(List<View> arViews, String strText)
    {
        for (View view : arViews)
        {
            // The hint is compared as "" + hint, so a null hint becomes the text null and never
            // matches normal input. The first match in depth-first order wins.
            if (view instanceof TextView && (strText.equals(((TextView) view).getText().toString()) || strText.equals("" + ((TextView) view).getHint())))
                return view;
        }
        throw new AssertionError("No view shows " + strText);
    }

    /** The texts the screen shows: the activity, then the dialog on top, if any. */
    public List<String> ScreenTexts()
    {
        List<View> arViews = Views(app.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog replaces the activity's views; a dismissed dialog that is still
        // the latest is ignored.
        if (dialog != null && dialog.isShowing())
            arViews = Views(dialog.getWindow().getDecorView());
        List<String> arTexts = new ArrayList<>();
        for (View view : arViews)
        {
            if (!(view instanceof TextView) || !view.isShown())
                continue;
            TextView tv = (TextView) view;
            // An empty EditText is listed as its hint in angle brackets, a button's text in square
            // brackets, and any other text plain. Hidden views and views with no text are skipped;
            // for example, a Log in button gives [Log in].
            if (tv.getText().length() == 0 && tv instanceof EditText && tv.getHint() != null)
                arTexts.add("<" + tv.getHint() + ">");
            else if (tv.getText().length() > 0)
                arTexts.add((view instanceof Button ? "[" : "") + tv.getText() + (view instanceof Button ? "]" : ""));
        }
        return arTexts;
    }
}
