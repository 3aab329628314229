/*
 * Robolectric tests of the dashboard. After opening it from an object, they drive its spinners and
 * date buttons and wait for each reload. They then check the report rows on screen, the filter
 * values ServerManager holds and the audits a clicked row lists. They cover month and year, audit
 * type and target filters, client date periods, begin dates, and the per-client and per-month rows
 * a manager sees.
 */
package com.dsi.efmaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends StandInTestBase
{
    /**
     * Signs in, opens the object by its button text and then the dashboard, and waits for the
     * first load.
     */
    void OpenDashboard(String strUser, String strPassword, String strObject)
    {
        SignIn(strUser, strPassword);
        FindView(Views(app.getWindow().getDecorView()), strObject).performClick();
        FindView(Views(app.getWindow().getDecorView()), "Dashboard").performClick();
        WaitForServer();
    }

    List<Spinner> Spinners()
    {
        // Spinners are returned in view order, so callers index them by position. What each index
        // means depends on the layout; ChooseMonth treats 0 as month and 1 as year.
        return Views(app.getWindow().getDecorView()).stream().filter(view -> view instanceof Spinner).map(view -> (Spinner) view).collect(Collectors.toList());
    }

    void Choose(Spinner spinner, int nPosition)
    {
        spinner.setSelection(nPosition);
        shadowOf(Looper.getMainLooper()).idle();
        // Each selection triggers a reload, so the looper is idled to run the listener and then
        // the reply is awaited.
        WaitForServer();
    }

    /** The month and year spinners set to November or December 2026, whatever today is. */
    void ChooseMonth(int nMonth)
    {
        // The year is set first, then the month. The month position is nMonth - 1, so nMonth 12
        // selects position 11.
        Choose(Spinners().get(1), 2026 - 2014);
        Choose(Spinners().get(0), nMonth - 1);
    }

    @Test
    public void ReportsFollowMonthYearAndAuditTypeAndARowListsItsAudits()
    {
        OpenDashboard("anna", "anna123", "Leeds Store");
        ChooseMonth(11);
        // With no other filter, the month gives three rows, each holding one audit.
        assertTrue(ScreenTexts().containsAll(Arrays.asList("[Self: 1 audits, 50%]", "[Joint: 1 audits, 100%]", "[Failed: 1 audits, 50%]")));

        // Position 2 of the third spinner narrows the report to one audit type: the self row goes
        // and the failed row drops to zero.
        Choose(Spinners().get(2), 2);
        assertFalse(ScreenTexts().contains("[Self: 1 audits, 50%]"));
        assertTrue(ScreenTexts().containsAll(Arrays.asList("[Joint: 1 audits, 100%]", "[Failed: 0 audits, 0%]")));
        app.objServer.ResetFilters(new ArrayList<>(Arrays.asList("JointFilter")));
        // ResetFilters puts the named filter back to -1.
        assertEquals("-1", app.objServer.GetFilterValueByName("JointFilter"));

        // Another year leaves the joint row out and the failed row at zero.
        Choose(Spinners().get(1), 2025 - 2014);
        assertTrue(ScreenTexts().contains("[Failed: 0 audits, 0%]"));
        assertFalse(ScreenTexts().contains("[Joint: 1 audits, 100%]"));

        Choose(Spinners().get(1), 2026 - 2014);
        Spinner spinTarget = Spinners().get(Spinners().size() - 1);
        // The last spinner sets MultiTargetID: position 2 gives the value 2 and keeps only the
        // joint row. Position 0 afterwards clears it for the row click below.
        Choose(spinTarget, 2);
        assertEquals("2", app.objServer.GetFilterValueByName("MultiTargetID"));
        assertTrue(ScreenTexts().contains("[Joint: 1 audits, 100%]"));
        assertFalse(ScreenTexts().contains("[Self: 1 audits, 50%]"));
        Choose(spinTarget, 0);

        // The failed row counts November's failed audits only, and lists only them.
        FindView(Views(app.getWindow().getDecorView()), "Failed: 1 audits, 50%").performClick();
        WaitForServer();
        // The row's list is fetched from the server and holds only audit 1.
        assertEquals(1, app.objServer.arAudits.length);
        assertEquals(1, app.objServer.arAudits[0].nId);
    }

    @Test
    public void ARowOpenedFromAnObjectWithLocationsListsItsAudits()
    {
        OpenDashboard("anna", "anna123", "York Store");
        ChooseMonth(11);
        FindView(Views(app.getWindow().getDecorView()), "Failed: 1 audits, 50%").performClick();
        WaitForServer();
        // Rows list their audits as id and user, then the object, then the date, even when the
        // dashboard was opened from an object with locations.
        assertTrue(ScreenTexts().contains("[1-Anna Smith\nLeeds Store \n2026-11-03 09:15]"));

        // The object's own history keeps its locations.
        FindView(Views(app.getWindow().getDecorView()), "Back").performClick();
        FindView(Views(app.getWindow().getDecorView()), "Audits").performClick();
        WaitForServer();
        // The object's own history still shows location names next to its audits.
        assertTrue(ScreenTexts().containsAll(Arrays.asList("First floor", "[2026-10-08 11:00]")));
    }

    @Test
    public void DatePeriodsSelectTheirAudits()
    {
        JsonObject jClient = server.Table("clients").get(0).getAsJsonObject();
        // Two date periods are added to the first client before sign-in, so the dashboard gets
        // them on its first load. Spinner 0 then selects between them.
        jClient.add("arDatePeriods", JsonParser.parseString("[{'nId': 7, 'strName': 'October', 'strBeginDate': '2026-10-01', 'strEndDate': '2026-10-31'},"
                + " {'nId': 8, 'strName': 'November', 'strBeginDate': '2026-11-01', 'strEndDate': '2026-11-30'}]"));
        OpenDashboard("anna", "anna123", "Leeds Store");
        // The first period shown gives one self and one failed audit, both at 0%.
        assertTrue(ScreenTexts().containsAll(Arrays.asList("[Self: 1 audits, 0%]", "[Failed: 1 audits, 0%]")));

        // Position 1 selects the second period, which gives the same rows as the month test above.
        Choose(Spinners().get(0), 1);
        assertTrue(ScreenTexts().containsAll(Arrays.asList("[Self: 1 audits, 50%]", "[Joint: 1 audits, 100%]", "[Failed: 1 audits, 50%]")));
    }

    @Test
    public void DateFiltersAreSentAsDays()
    {
        OpenDashboard("anna", "anna123", "Hull HQ");
        // Date buttons are found by text shaped like dd/dd/dddd, and exactly two must exist.
        List<Button> arDates = Views(app.getWindow().getDecorView()).stream().filter(view -> view instanceof Button && ((Button) view).getText().toString().matches("\\d\\d/\\d\\d/\\d{4}")).map(view -> (Button) view).collect(Collectors.toList());
        assertEquals(2, arDates.size());

        for (int nDay : new int[] {4, 6})
        {
            arDates.get(0).performClick();
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from 0, so 11 here is the twelfth month, as the asserted
            // BeginDate text shows with day nDay.
            dialog.updateDate(2026, 11, nDay);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            WaitForServer();
            assertEquals("2026-12-0" + nDay, app.objServer.GetFilterValueByName("BeginDate"));
            // Only the earlier begin day keeps the joint audit; the later day drops it.
            assertEquals(nDay == 4, ScreenTexts().contains("[Joint: 1 audits, 50%]"));
        }

        // A row of two months lists the audits of both.
        JsonObject jAudit = server.Table("audits").get(4).getAsJsonObject().deepCopy();
        jAudit.addProperty("nId", 6);
        jAudit.addProperty("strDate", "2026-11-25 08:30");
        jAudit.addProperty("nMonth", 11);
        server.Table("audits").add(jAudit);
        arDates.get(0).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 10 in the picker is the eleventh month, so the range now spans two months.
        dialog.updateDate(2026, 10, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WaitForServer();
        FindView(Views(app.getWindow().getDecorView()), "Joint: 2 audits, 50%").performClick();
        WaitForServer();
        // Clicking the two-audit row lists both audits, so the row's query covers every month in
        // the range.
        assertEquals(2, app.objServer.arAudits.length);
    }

    @Test
    public void ManagersGetAReportForEachClientAndTheLastMonths()
    {
        // A manager's dashboard shows rows per client and per month, and has only two spinners.
        OpenDashboard("mark", "mark123", "Castle Inn");
        ChooseMonth(12);
        List<String> arTexts = ScreenTexts();
        assertTrue(arTexts.containsAll(Arrays.asList("[Harbour Offices: 1 audits, 50%]", "[Castle Hotels: 1 audits, 100%]", "Month 12: 1 audits", "Month 11: 0 audits")));
        assertEquals(2, Spinners().size());

        // A client's row lists that client's audits, which open with their own object.
        FindView(Views(app.getWindow().getDecorView()), "Harbour Offices: 1 audits, 50%").performClick();
        WaitForServer();
        assertEquals(1, app.objServer.arAudits.length);
        assertEquals(5, app.objServer.arAudits[0].nId);
        // Opening an audit from the client row shows its answers.
        FindView(Views(app.getWindow().getDecorView()), "5-Mark Jones\nHull HQ \n2026-12-05 08:30").performClick();
        assertTrue(ScreenTexts().contains("Desk tidy? Yes"));
    }

    @Test
    public void AManagerOpensTheDashboardOfAClientWithDateFilters()
    {
        // A manager opening the dashboard from a client's object still gets every client's row.
        OpenDashboard("mark", "mark123", "Hull HQ");
        ChooseMonth(12);
        assertTrue(ScreenTexts().containsAll(Arrays.asList("[Harbour Offices: 1 audits, 50%]", "[Castle Hotels: 1 audits, 100%]")));
    }
}
