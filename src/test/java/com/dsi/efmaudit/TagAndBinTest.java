/*
 * Robolectric tests that drive the activity held in app through NFC tag scans and QR bin scans,
 * then check the rows the test server recorded and the dialogs and toasts that were shown. Each
 * test signs in first. Scans reach the activity as intents passed to onNewIntent, and Idle runs
 * pending main-looper work so that spinner selections and clicks take effect. Results are read
 * with Last, which takes the newest row of a server table, so each assertion assumes the row under
 * test was the last one added. Dialogs are reached through static fields of the custom dialog
 * classes, so each check sees whichever instance was shown most recently.
 */
package com.dsi.efmaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dsi.efmaudit.custom.BarcodeReaderAssistant;
import com.dsi.efmaudit.custom.PreAuditPopup;
import com.dsi.efmaudit.custom.PreAuditPopupLocations_SUB;
import com.dsi.efmaudit.custom.PreAuditPopupObject;
import com.dsi.efmaudit.custom.Tags.TagCafsAudit_Dialog;
import com.dsi.efmaudit.custom.Tags.TagRegisterCustom;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TagAndBinTest extends StandInTestBase
{
    void ScanTag(byte... arId)
    {
        // The ID bytes travel in EXTRA_ID of an ACTION_TAG_DISCOVERED intent handed straight to
        // onNewIntent. The first test shows bytes 04 11 22 33 stored as the tag ID "04112233".
        app.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, arId));
        WaitForServer();
    }

    void Idle()
    {
        // Runs the tasks queued on the main looper, so that posted work such as spinner selection
        // callbacks happens before the test's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JsonObject Last(String strTable)
    {
        JsonArray jTable = server.Table(strTable);
        // Throws if the table is empty, because index -1 is out of range for the JsonArray.
        return jTable.get(jTable.size() - 1).getAsJsonObject();
    }

    /** The floor dialog of a tag's location: picks the floor at nPosition and says Yes. */
    void ChooseFloor(int nPosition)
    {
        ((Spinner) PreAuditPopupLocations_SUB.initialDialog.findViewById(90791)).setSelection(nPosition);
        // Lets the spinner's selection listener run, so the chosen floor is in place before Yes is
        // clicked.
        Idle();
        PreAuditPopupLocations_SUB.initialDialog.findViewById(R.id.btn_binYes).performClick();
        // Runs whatever the Yes click posted before the caller goes on.
        Idle();
    }

    @Test
    public void UnknownTagIsRegisteredThenAnswersWithItsAction()
    {
        SignIn("anna", "anna123");
        // An ID with no registered action opens the register dialog instead of an action.
        ScanTag((byte) 0x04, (byte) 0x11, (byte) 0x22, (byte) 0x33);
        assertTrue(TagRegisterCustom.initialDialog.isShowing());
        WaitForServer();

        // York Store has no risk areas: its target is a plain drop-down.
        app.tagRegister.spinObject.setSelection(1);
        Idle();
        // The target spinner is found by size: it is the first spinner holding exactly three
        // items. Another three-item spinner placed earlier in the dialog would be picked instead.
        Spinner spinTarget = (Spinner) Views(TagRegisterCustom.initialDialog.getWindow().getDecorView()).stream().filter(view -> view instanceof Spinner && ((Spinner) view).getCount() == 3).findFirst().get();
        spinTarget.setSelection(1);
        Idle();
        View btnSave = TagRegisterCustom.initialDialog.findViewById(R.id.btn_tagSave);
        btnSave.performClick();
        // Save with the bin field still empty is refused with this toast, and the dialog stays
        // open for the edit below.
        assertEquals("Bin number is mandatory", ShadowToast.getTextOfLatestToast());
        // The first EditText in the dialog is taken to be the bin number field.
        EditText editBin = (EditText) Views(TagRegisterCustom.initialDialog.getWindow().getDecorView()).stream().filter(view -> view instanceof EditText).findFirst().get();
        editBin.setText("B-17");
        btnSave.performClick();
        WaitForServer();

        JsonObject jTag = Last("tags");
        assertEquals("04112233", jTag.get("strTagID").getAsString());
        assertEquals(12, jTag.get("nObjectID").getAsInt());
        // The saved multitarget ID is mapped back to its name through the active client's map. The
        // check therefore holds whatever ID the server gave Kitchen.
        assertEquals("Kitchen", app.objServer.GetActiveClient().mapMultiTargets.get(jTag.get("nMultitargetID").getAsInt()));
        assertEquals("B-17", jTag.getAsJsonObject("Values").get("BinNo").getAsString());
        assertFalse(TagRegisterCustom.initialDialog.isShowing());

        // The same ID scanned again now has a registered action: the app flags the audit as
        // started by tag and shows the pre-audit popup.
        ScanTag((byte) 0x04, (byte) 0x11, (byte) 0x22, (byte) 0x33);
        assertTrue(app.bAuditByTag);
        assertTrue(PreAuditPopup.initialDialog.isShowing());
    }

    /** A client set to register only the customer: the dialog shows no type, object or location. */
    @Test
    public void CustomerOnlyTagIsRegistered()
    {
        // The flag is added to the first client's config before SignIn, so it is present for the
        // whole session.
        server.Table("clients").get(0).getAsJsonObject().getAsJsonObject("mapClientConfig").addProperty("register_only_customer_to_tag", "1");
        SignIn("anna", "anna123");
        ScanTag((byte) 0x04, (byte) 0x11, (byte) 0x22, (byte) 0x33);
        WaitForServer();
        // Save is pressed with nothing chosen. With only the customer to register, this still
        // stores a tag.
        TagRegisterCustom.initialDialog.findViewById(R.id.btn_tagSave).performClick();
        WaitForServer();

        assertEquals(1, Last("tags").get("nClientID").getAsInt());
        // Object 0 is what the row holds when no object was picked.
        assertEquals(0, Last("tags").get("nObjectID").getAsInt());
    }

    /** Switching to a customer-only client whose types lack the one shown leaves no fields to fill. */
    @Test
    public void TagOfACustomerOnlyClientChosenInTheDialogIsRegistered()
    {
        // Only the second client gets the flag. The dialog therefore opens with the first client's
        // fields, and switching to client 2 must drop them.
        server.Table("clients").get(1).getAsJsonObject().getAsJsonObject("mapClientConfig").addProperty("register_only_customer_to_tag", "1");
        SignIn("anna", "anna123");
        ScanTag((byte) 0x04, (byte) 0x11, (byte) 0x22, (byte) 0x33);
        app.tagRegister.spinClient.setSelection(1);
        // Idle lets the client spinner's listener run before the wait and the Save click.
        Idle();
        WaitForServer();
        TagRegisterCustom.initialDialog.findViewById(R.id.btn_tagSave).performClick();
        WaitForServer();

        assertEquals(2, Last("tags").get("nClientID").getAsInt());
    }

    @Test
    public void TagStartsAnAuditOnTheChosenFloor()
    {
        SignIn("anna", "anna123");
        ScanTag((byte) 0x04, (byte) 0xF1, (byte) 0x00, (byte) 0x51);
        // Floor list position 1 leads to floor ID 52 in the audit checked below.
        ChooseFloor(1);
        WaitForServer();

        JsonObject jAudit = Last("openAudits");
        assertEquals(21, jAudit.get("nObjectId").getAsInt());
        assertEquals(5, jAudit.get("nLocationsId").getAsInt());
        assertEquals(52, jAudit.get("nFloorId").getAsInt());
        // The audit's question text on screen shows that its questions were loaded.
        assertTrue(ScreenTexts().contains("Desk tidy?"));
    }

    /**
     * With the home list narrowed, a Leeds Store audit answered and a floor picked for another, each
     * left unsent: a tag of the client alone opens the object picked, with no floor and no answers.
     */
    @Test
    public void AuditFromATagStartsFresh()
    {
        // Adds a START_AUDIT tag that sets only client 1 (object 0, location -1). Its ID matches
        // the bytes 04 C1 C1 C1 scanned further down.
        server.Table("tags").add(JsonParser.parseString("{'strTagID': '04C1C1C1', 'action': 'START_AUDIT', 'nClientID': 1, 'nObjectID': 0, 'nLocationID': -1}"));
        SignIn("anna", "anna123");
        ((EditText) FindView(Views(app.getWindow().getDecorView()), "Search")).setText("york");
        ScanTag((byte) 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3);
        // Yes on this tag's popup opens an audit. One of its questions is answered Yes just below
        // and left unsent.
        PreAuditPopup.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
        FindView(Views(app.objCurrAudit), "Yes").performClick();
        ScanTag((byte) 0x04, (byte) 0xF1, (byte) 0x00, (byte) 0x51);
        ChooseFloor(1);
        WaitForServer();

        ScanTag((byte) 0x04, (byte) 0xC1, (byte) 0xC1, (byte) 0xC1);
        Idle();
        // A tag that sets only the client shows the object picker rather than the pre-audit popup;
        // its Yes opens the object currently picked.
        PreAuditPopupObject.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
        assertEquals(11, Last("openAudits").get("nObjectId").getAsInt());
        // Floor -1 shows that the floor picked for the earlier audit was not carried over.
        assertEquals(-1, Last("openAudits").get("nFloorId").getAsInt());
        // Every group's first question reads answer 0, so the earlier Yes was not kept in the new
        // audit.
        for (QuestionGroup group : app.objServer.GetActiveObject().arqGroups)
            assertEquals(0, group.arQuestion[0].nAnswer);
    }

    @Test
    public void CafScanStartsOnTheFirstScanAndAsksTheFieldsOnTheSecond()
    {
        SignIn("anna", "anna123");
        ScanTag((byte) 0x04, (byte) 0xCA, (byte) 0xF0, (byte) 0x01);
        ChooseFloor(0);
        // The first scan of this tag, plus a floor, only starts the activity.
        assertEquals("Activity Started!", ShadowToast.getTextOfLatestToast());

        ScanTag((byte) 0x04, (byte) 0xCA, (byte) 0xF0, (byte) 0x01);
        ChooseFloor(0);
        // A second scan of the same tag opens the fields dialog instead. Its first EditText takes
        // the bins emptied.
        EditText editBins = (EditText) Views(TagCafsAudit_Dialog.initialDialog.getWindow().getDecorView()).stream().filter(view -> view instanceof EditText).findFirst().get();
        editBins.setText("4");
        TagCafsAudit_Dialog.initialDialog.findViewById(R.id.btn_tagSave).performClick();
        WaitForServer();

        JsonObject jScan = Last("cafScans");
        assertEquals(51, jScan.get("SubLocationID").getAsInt());
        // The count is sent as the string typed, not as a number.
        assertEquals("4", jScan.getAsJsonObject("Cafs").get("BinsEmptied").getAsString());
        assertFalse(TagCafsAudit_Dialog.initialDialog.isShowing());
    }

    @Test
    public void TagOfAnotherCustomerIsRefusedAndAQueryTagSendsItsAnswer()
    {
        SignIn("anna", "anna123");
        ScanTag((byte) 0x04, (byte) 0xC3, (byte) 0xC3, (byte) 0xC3);
        // A tag for a customer the user is not assigned to gives only this toast.
        assertEquals("The customer is not assigned to the user", ShadowToast.getTextOfLatestToast());

        ScanTag((byte) 0x04, (byte) 0xE0, (byte) 0xD0, (byte) 0x01);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaitForServer();
        assertEquals("04E0D001", Last("tagQueries").get("TagID").getAsString());
        assertEquals(1, Last("tagQueries").get("Result").getAsInt());
    }

    void ScanQr(String strCode)
    {
        FindView(Views(app.getWindow().getDecorView()), "Scan").performClick();
        // Robolectric records the activity started for a result instead of launching it. The
        // assertion checks that it was the ZXing SCAN intent.
        Intent intentScan = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", intentScan.getAction());
        // Hands strCode back as SCAN_RESULT with RESULT_OK, as the scanner app would; Idle then
        // runs what the result handler posts.
        shadowOf(app).receiveResult(intentScan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", strCode));
        Idle();
    }

    @Test
    public void BinCheckedYesAndANonJsonCode()
    {
        SignIn("anna", "anna123");
        ScanQr("not json");
        // A code that is not JSON is refused with a toast.
        assertEquals("Invalid QR Code.", ShadowToast.getTextOfLatestToast());

        ScanQr("{\"ID\": 7}");
        // A JSON code with an ID opens the bin check dialog. Yes records that BinID with Result 1
        // and closes the dialog.
        BarcodeReaderAssistant.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
        assertEquals(7, Last("binChecks").get("BinID").getAsInt());
        assertEquals(1, Last("binChecks").get("Result").getAsInt());
        assertFalse(BarcodeReaderAssistant.initialDialog.isShowing());
    }

    @Test
    public void BinRejectedWithRemedialActionCommentAndPhoto() throws Exception
    {
        SignIn("anna", "anna123");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Robolectric's package manager knows no activity for ACTION_IMAGE_CAPTURE until one is
        // added here, so without this the capture intent would find no handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        ScanQr("{\"ID\": 8}");
        // No opens the static NegativeDialog, whose remedial action and comment fields are also
        // static.
        BarcodeReaderAssistant.initialDialog.findViewById(R.id.btn_binNo).performClick();
        Dialog dialogReject = BarcodeReaderAssistant.NegativeDialog;
        BarcodeReaderAssistant.RemedialAction.setText("Emptied again");
        BarcodeReaderAssistant.Comment.setText("Lid broken");
        dialogReject.findViewById(R.id.btnAtach).performClick();
        Intent intentCamera = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intentCamera.getAction());
        // The camera app would write to photoFile. The test writes three bytes there itself, then
        // reports RESULT_OK with no data intent.
        Files.write(BarcodeReaderAssistant.photoFile.toPath(), new byte[] {1, 2, 3});
        shadowOf(app).receiveResult(intentCamera, Activity.RESULT_OK, null);
        dialogReject.findViewById(R.id.btnDone).performClick();
        WaitForServer();

        JsonObject jCheck = Last("binChecks");
        assertEquals(0, jCheck.get("Result").getAsInt());
        assertEquals("Emptied again", jCheck.get("RemedialAction").getAsString());
        assertEquals("Lid broken", jCheck.get("Comment").getAsString());
        // The photo is sent as the file's bytes in Base64 with no line breaks.
        assertEquals(Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP), jCheck.getAsJsonArray("Photos").get(0).getAsString());
        assertFalse(dialogReject.isShowing());
    }
}
