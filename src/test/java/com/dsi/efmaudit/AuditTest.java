/*
 * Robolectric tests of the audit flow through MainActivity: object search, starting an audit from
 * the pre-audit popups, answering and sending it, changing the area, custom locations, history
 * with search and PDF, and the failed-only list. Each test drives widgets by text, id or position
 * and waits for the StandInServer. It then checks both the server's tables and the texts on
 * screen.
 */
package com.dsi.efmaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.dsi.efmaudit.custom.CurrentAuditPopup;
import com.dsi.efmaudit.custom.PreAuditPopup;
import com.dsi.efmaudit.custom.PreAuditPopupLocations;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuditTest extends StandInTestBase
{
    /**
     * Searches only the activity window, so buttons inside dialogs are clicked through that
     * dialog's findViewById instead.
     */
    void Click(String strText)
    {
        FindView(Views(app.getWindow().getDecorView()), strText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void Select(Spinner spinner, int nPosition)
    {
        // Idling the main looper after setSelection lets any selection listener run before the
        // next step.
        spinner.setSelection(nPosition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leeds Store, Kitchen / Sinks: the questionnaire of a new audit. */
    void OpenKitchenSinksAudit()
    {
        SignIn("anna", "anna123");
        Click("Leeds Store");
        Click("New audit");
        // Both spinners are found by id inside the pre-audit dialog, and the first entry of each
        // is taken. The confirm button then starts the audit, which needs a server reply.
        Select((Spinner) PreAuditPopup.initialDialog.findViewById(9079), 0);
        Select((Spinner) PreAuditPopup.initialDialog.findViewById(9064), 0);
        PreAuditPopup.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
    }

    @Test
    public void SearchListsOnlyMatchingObjectsAndPickingOneMakesItActive()
    {
        SignIn("anna", "anna123");
        ((EditText) FindView(Views(app.getWindow().getDecorView()), "Search")).setText("york");
        List<String> arTexts = ScreenTexts();
        assertTrue(arTexts.containsAll(Arrays.asList("Northgate Retail", "[York Store]")));
        // A matching object keeps its client's header, while non-matching clients and objects drop
        // out.
        assertFalse(arTexts.contains("[Leeds Store]") || arTexts.contains("Harbour Offices"));
        Click("York Store");
        // After Back the list shows objects again that the search had hidden.
        Click("Back");
        assertTrue(ScreenTexts().contains("[Leeds Store]"));

        ((EditText) FindView(Views(app.getWindow().getDecorView()), "Search")).setText("leeds");
        assertFalse(ScreenTexts().contains("[Old Depot]"));
        ((EditText) FindView(Views(app.getWindow().getDecorView()), "Search")).setText("");
        // Clearing the search text brings back every object.
        assertTrue(ScreenTexts().contains("[Hull Annex]"));

        Click("Hull Annex");
        // Picking an object also makes its client active, and the active object's id must match
        // the seed.
        assertEquals("Harbour Offices", app.objServer.GetActiveClient().strName);
        assertEquals(22, app.objServer.GetActiveObject().nId);
    }

    @Test
    public void StartAnswerAndSendAnAuditWithTheScoreRuleApplied()
    {
        OpenKitchenSinksAudit();
        JsonObject jOpen = server.Table("openAudits").get(0).getAsJsonObject();
        // The open-audit row created on confirm holds id 1 for both values chosen in the popup.
        assertEquals(1, jOpen.get("nMultitargetID").getAsInt());
        assertEquals(1, jOpen.get("nRiskAreaId").getAsInt());
        assertTrue(ScreenTexts().containsAll(Arrays.asList("Kitchen sinks", "Sinks clean?")));
        // Only the chosen area's groups are shown; a group from another area must not appear.
        assertFalse(ScreenTexts().contains("Office desks"));

        Click("Send");
        // Sending before any answers are given must leave the same open audit in place, so the nId
        // difference stays 0.
        assertEquals(0, server.Table("openAudits").get(0).getAsJsonObject().get("nId").getAsInt() - jOpen.get("nId").getAsInt());

        // The first Spinner in the current audit view is set to position 1 before the radio
        // answers are given.
        Spinner spinClean = (Spinner) Views(app.objCurrAudit).stream().filter(view -> view instanceof Spinner).findFirst().get();
        Select(spinClean, 1);
        List<android.view.View> arViews = Views(app.objCurrAudit);
        FindView(arViews, "Yes").performClick();
        // skip(1) passes over the first radio button labelled No and clicks the second one in view
        // order.
        arViews.stream().filter(view -> view instanceof android.widget.RadioButton && "No".equals(((android.widget.RadioButton) view).getText().toString())).skip(1).findFirst().get().performClick();
        Click("Send");
        WaitForServer();

        JsonArray jAudits = server.Table("audits");
        JsonObject jSent = jAudits.get(jAudits.size() - 1).getAsJsonObject();
        assertEquals(jOpen.get("nId"), jSent.get("nId"));
        // The expected score is 55, with a tolerance of 0.01, for exactly these answers under the
        // seeded score rule.
        assertEquals(55.0, jSent.get("fScore").getAsDouble(), 0.01);
        assertEquals("1", jSent.getAsJsonArray("arCafVals").get(0).getAsString());
        // A sent audit leaves no open audit on the server, and the app returns to the object list.
        assertEquals(0, server.Table("openAudits").size());
        assertTrue(ScreenTexts().contains("[Leeds Store]"));
        Click("Leeds Store");
        Click("New audit");
        // A new audit starts with reset answers: the first question's nAnswer is 0 again, not the
        // value just sent.
        assertEquals(0, app.objServer.GetActiveObject().arqGroups[0].arQuestion[0].nAnswer);
    }

    @Test
    public void ChangeAreaMovesTheOpenAudit()
    {
        OpenKitchenSinksAudit();
        Click("Change area");
        // The change-area dialog is confirmed through its own button; the object is then reloaded
        // from the reply.
        CurrentAuditPopup.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();

        // The same open-audit row now points to area 2, and the questionnaire switches to that
        // area's groups.
        assertEquals(2, server.Table("openAudits").get(0).getAsJsonObject().get("nRiskAreaId").getAsInt());
        assertTrue(ScreenTexts().contains("Kitchen floors"));
        assertFalse(ScreenTexts().contains("Kitchen sinks"));
    }

    @Test
    public void CustomLocationsAskForTheLocation()
    {
        SignIn("anna", "anna123");
        Click("York Store");
        Click("New audit");
        // This object shows a location popup instead of the pre-audit popup. Choosing position 1
        // in its spinner stores location id 2.
        Select((Spinner) PreAuditPopupLocations.initialDialog.findViewById(90791), 1);
        PreAuditPopupLocations.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();

        assertEquals(2, server.Table("openAudits").get(0).getAsJsonObject().get("nLocationsId").getAsInt());
        assertTrue(ScreenTexts().contains("Entrance tidy?"));
    }

    @Test
    public void HistorySearchAndPdf() throws Exception
    {
        SignIn("anna", "anna123");
        Click("Leeds Store");
        Click("Audits");
        WaitForServer();
        // The seed holds two audits for this object, and both are loaded into arAudits.
        assertEquals(2, app.objServer.arAudits.length);

        EditText editSearch = (EditText) FindView(Views(app.getWindow().getDecorView()), "Search");
        // A two-word search keeps one audit and hides the other. Changing the second word then
        // hides that audit too, so both words count.
        editSearch.setText("kitchen grease");
        assertTrue(ScreenTexts().contains("[2026-11-03 09:15]"));
        assertFalse(ScreenTexts().contains("[2026-11-20 14:40]"));
        editSearch.setText("kitchen fine");
        assertFalse(ScreenTexts().contains("[2026-11-03 09:15]"));
        editSearch.setText("lucy");
        assertTrue(ScreenTexts().contains("[2026-11-20 14:40]"));

        Click("2026-11-20 14:40");
        assertTrue(ScreenTexts().containsAll(Arrays.asList("Type of clean: Daily clean", "Toilets clean? Yes")));
        Click("PDF");
        WaitForServer();

        // The PDF is opened through a VIEW intent. The URL it carries is fetched and parsed with
        // PDFBox so its text can be checked.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        try (InputStream is = new URL(intent.getDataString()).openStream(); PDDocument doc = PDDocument.load(is))
        {
            String strText = new PDFTextStripper().getText(doc);
            assertTrue(strText.contains("Audit 2 - Leeds Store"));
            assertTrue(strText.contains("Soap refilled? Yes"));
        }
    }

    @Test
    public void FailedOnlyListHoldsTheAuditsBelowTheLimit()
    {
        SignIn("anna", "anna123");
        Click("Leeds Store");
        // GetInfo is called directly, without a button; its reply replaces arAudits with the
        // failed-only list.
        app.objServer.GetInfo(6, true, false, 0, 0, "", false);
        WaitForServer();

        assertEquals(2, app.objServer.arAudits.length);
        assertEquals(1, app.objServer.arAudits[0].nId);
        // Only audits 1 and 3 fall below the limit, and they are listed in id order.
        assertEquals(3, app.objServer.arAudits[1].nId);
    }
}
