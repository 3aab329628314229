/*
 * Robolectric tests of the task list: listing tasks, viewing one task's details, completing a task
 * directly or through an audit, and creating a new task. Buttons are found by their text and
 * pressed with Click, which idles the main looper so each click's posted work runs. Results are
 * checked in the server's tasks and openAudits tables by row index, so the tests depend on the row
 * order the server starts with. Buttons that start an activity have their intent taken from the
 * shadow and handed back to onNewIntent by DeliverStartedIntent.
 */
package com.dsi.efmaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dsi.efmaudit.custom.PreAuditPopup;
import com.dsi.efmaudit.custom.TaskViewer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TaskTest extends StandInTestBase
{
    void Click(List<View> arViews, String strText)
    {
        FindView(arViews, strText).performClick();
        // Idling here makes the click's handlers, and any dialog they post, ready before the next
        // view lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<View> TaskViewerViews()
    {
        // Reads the static initialDialog, so the task viewer must have been opened first.
        return Views(TaskViewer.initialDialog.getWindow().getDecorView());
    }

    /** The button's intent, delivered back to MainActivity as Android does for a single-top activity. */
    void DeliverStartedIntent(String strAction)
    {
        // Robolectric queues started activities instead of launching them, and this call takes the
        // oldest one not yet taken. It is null if the button started nothing, and the getAction
        // call then fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(strAction, intent.getAction());
        app.onNewIntent(intent);
        WaitForServer();
    }

    void OpenTasks()
    {
        SignIn("anna", "anna123");
        Click(Views(app.getWindow().getDecorView()), "Tasks");
        WaitForServer();
    }

    @Test
    public void DetailsFromTheServerThenCompleted()
    {
        OpenTasks();
        List<String> arTexts = ScreenTexts();
        assertTrue(arTexts.contains("Lobby week 1") && arTexts.contains("Lobby week 3"));
        assertFalse("an open task of a batch with a later one stays hidden", arTexts.contains("Lobby week 2"));

        Click(TaskViewerViews(), "Replace soap");
        // The wait lets the details load before the screen texts are read.
        WaitForServer();
        arTexts = ScreenTexts();
        assertTrue(arTexts.contains("Mark Jones") && arTexts.contains("Toilets") && arTexts.contains("Details") && arTexts.contains("High"));
        assertTrue("the target has its own caption", arTexts.contains("Region") && !arTexts.contains("Location"));
        assertFalse("a hidden group hides its fields", arTexts.contains("CC-9"));

        Click(TaskViewerViews(), Globals.activity.getString(R.string.CompleteTask));
        DeliverStartedIntent("CompleteTask");
        // Row 3 of the tasks table is the one completed, and the viewer stays open afterwards.
        assertTrue(server.Table("tasks").get(3).getAsJsonObject().get("bCompleted").getAsBoolean());
        assertTrue(TaskViewer.initialDialog.isShowing());
    }

    @Test
    public void AuditFromATaskCompletesIt()
    {
        OpenTasks();
        Click(TaskViewerViews(), "Audit York ground floor");
        WaitForServer();
        Click(TaskViewerViews(), Globals.activity.getString(R.string.CompleteTaskAudit));
        DeliverStartedIntent("TaskStartAudit");
        // An audit started from a task goes through the pre-audit popup, and Yes there opens it.
        PreAuditPopup.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();

        JsonObject jOpen = server.Table("openAudits").get(0).getAsJsonObject();
        // The open audit keeps task 5's ID. Sending it below is what marks that task complete.
        assertEquals(5, jOpen.get("nTaskId").getAsInt());
        assertEquals(1, jOpen.get("nLocationsId").getAsInt());
        assertEquals("the target shown is the audit's", 1, jOpen.get("nMultitargetID").getAsInt());
        Click(Views(app.getWindow().getDecorView()), "Send");
        WaitForServer();
        // After Send, row 4 of tasks is marked complete.
        assertTrue(server.Table("tasks").get(4).getAsJsonObject().get("bCompleted").getAsBoolean());
    }

    @Test
    public void NewTaskAppearsInTheAssigneesList()
    {
        SignIn("anna", "anna123");
        Click(Views(app.getWindow().getDecorView()), "Leeds Store");
        Click(Views(app.getWindow().getDecorView()), "New task");
        WaitForServer();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> arViews = Views(dialog.getWindow().getDecorView());
        ((EditText) FindView(arViews, "Subject")).setText("Mop the stairs");
        // The last EditText in the dialog is taken to be the task's custom field. The server
        // stores it as the first entry of Fields.
        List<EditText> arEdits = arViews.stream().filter(view -> view instanceof EditText).map(view -> (EditText) view).collect(Collectors.toList());
        arEdits.get(arEdits.size() - 1).setText("Urgent");
        Click(arViews, "Save");
        WaitForServer();

        // Row 5 is the task just added.
        JsonObject jTask = server.Table("tasks").get(5).getAsJsonObject();
        assertEquals("Urgent", jTask.getAsJsonArray("Fields").get(0).getAsJsonObject().get("Value").getAsString());
        Click(Views(app.getWindow().getDecorView()), "Back");
        // Reopening Tasks from the home screen fetches the list again, which must now include the
        // new subject.
        Click(Views(app.getWindow().getDecorView()), "Tasks");
        WaitForServer();
        assertTrue(ScreenTexts().contains("Mop the stairs"));
    }
}
