/*
 * Shows a full-screen dialog that lists the server's tasks on the left and the selected task's
 * details on the right. Initialize must run first, because it builds the dialog and the two
 * scrolling column layouts that InitGrid and ShowDetails empty and refill. Selecting a task goes
 * through onTaskClick. It redraws the list at once, stores the choice in the ServerManager and
 * asks the server for that task's information. The reply handler then redraws the list and fills
 * in the details. The details' button starts MainActivity with an action for the task and closes
 * the dialog.
 */
package com.dsi.efmaudit.custom;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.MainActivity;
import com.dsi.efmaudit.R;
import com.dsi.efmaudit.ServerManager;
import com.dsi.efmaudit.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class TaskViewer {

    /**
     * Static, so Close cancels whichever dialog the most recent Initialize built.
     */
    public static Dialog initialDialog;
    /**
     * These columns are created by Initialize, so InitGrid and ShowDetails only work after it has
     * run.
     */
    LinearLayout layoutLeft, layoutRight;
    ServerManager objServer;

    public void Initialize(ServerManager server) {
        objServer = server;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        // Make the dialog fill the screen
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the window's current attributes so that only the width and height change when
        // they are set back.
        params.copyFrom(initialDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        initialDialog.getWindow().setAttributes(params);

        // The empty layout must contain a RelativeLayout with this id, because the two-column row
        // is added into it.
        RelativeLayout layoutMainAll = initialDialog.findViewById(R.id.mainLayoutTopT);

        LinearLayout layoutMain = new LinearLayout(Globals.activity);
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutMain.setLayoutParams(params2);
        // Weights 12 and 20 out of a sum of 32 give the list about 37.5% of the width and the
        // details about 62.5%.
        layoutMain.setWeightSum(12+20);

        ScrollView scrollLeft = new ScrollView(Globals.activity);
        LayoutParams params3 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params3.weight = 12;
        params3.setMargins(15, 10, 10, 10);
        scrollLeft.setLayoutParams(params3);
        layoutMain.addView(scrollLeft);

        ScrollView scrollRight = new ScrollView(Globals.activity);
        LayoutParams params4 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params4.weight = 20;
        params4.setMargins(20, 30, 30, 30);
        scrollRight.setLayoutParams(params4);
        layoutMain.addView(scrollRight);

        layoutLeft = new LinearLayout(Globals.activity);
        LayoutParams params5 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutLeft.setLayoutParams(params5);
        layoutLeft.setOrientation(LinearLayout.VERTICAL);
        scrollLeft.addView(layoutLeft);

        layoutRight = new LinearLayout(Globals.activity);
        LayoutParams params6 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutRight.setLayoutParams(params6);
        layoutRight.setOrientation(LinearLayout.VERTICAL);
        scrollRight.addView(layoutRight);


        layoutMainAll.addView(layoutMain);


        // Opens on the task whose nId matches the current notification. If none matches, the loop
        // ends with i equal to the list size and the first task is used instead. Example: for ids
        // 4, 9, 7 and notified id 7, i stops at 2.
        if (server.curTaskNotify != null) {
            int i;
            for (i=0;i<server.arTasks.size();i++){
                if (server.arTasks.get(i).nId == server.curTaskNotify.nId)
                    break;
            }
            if (i >= server.arTasks.size())
                i=0;
            onTaskClick(i);
        }
        else
            onTaskClick(0);


        // The dialog is shown after the first selection has started, and the details arrive later
        // through the reply handler.
        initialDialog.show();
    }

    /**
     * Rebuilds the task list and marks nSelIndex as active in the server. It runs AnalizeBatches
     * before drawing so that the bHide flags are current. Each row stores its arTasks index as a
     * view tag, and the click listeners read it back.
     */
    public void InitGrid(int nSelIndex){
        layoutLeft.removeAllViews();

        objServer.SetActiveTask(nSelIndex);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(4, Globals.activity.getResources().getColor(R.color.BorderColor));
        drawable.setCornerRadius(8);
        layoutLeft.setBackground(drawable);

        AnalizeBatches();

        for(int i=0;i<objServer.arTasks.size();i++) {

            TaskInfo task = objServer.arTasks.get(i);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(20, 10, 20, 10);

            LinearLayout layoutTask = new LinearLayout(Globals.activity);
            layoutTask.setOrientation(LinearLayout.HORIZONTAL);
            // A weight sum of 6 with two cells of weight 3 gives the subject and due date half the
            // row each.
            layoutTask.setWeightSum(6);
            layoutTask.setLayoutParams(params);

            LinearLayout.LayoutParams lprTVs = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            lprTVs.setMargins(0, 0, 0, 5);
            lprTVs.weight=3;

            // Add Titles
            if (i==0){
                TextView texto = new TextView(Globals.activity);
                texto.setText(Globals.activity.getString(R.string.Subject));
                texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                texto.setGravity(Gravity.CENTER);
                texto.setLayoutParams(lprTVs);
                layoutTask.addView(texto);

                texto = new TextView(Globals.activity);
                texto.setText(Globals.activity.getString(R.string.DueDate));
                texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                texto.setGravity(Gravity.CENTER);
                texto.setLayoutParams(lprTVs);
                layoutTask.addView(texto);

                // Once the header row is added, layoutTask is replaced by a fresh row, so the
                // first task's cells do not land in the header.
                layoutLeft.addView(layoutTask);

                // NEW ROW
                layoutTask = new LinearLayout(Globals.activity);
                layoutTask.setOrientation(LinearLayout.HORIZONTAL);
                layoutTask.setWeightSum(6);
                layoutTask.setLayoutParams(params);
                layoutTask.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner));
                layoutTask.setPadding(5, 5, 5, 5);
            }


            // Hidden tasks get no row, but the loop index still advances, so the tags keep
            // matching positions in arTasks.
            if (task.bHide)
                continue;


            if (task.bCompleted)
                layoutTask.setBackground(Globals.activity.getResources().getDrawable(R.drawable.task_completed));
            else
                layoutTask.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner));

            layoutTask.setTag(i);
            layoutTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int mnIndex = (int)view.getTag();
                    onTaskClick(mnIndex);
                }
            });


            // The selected row overrides the background just set, with a separate selected look
            // for completed and open tasks.
            if (i == nSelIndex) {
                if (task.bCompleted)
                    layoutTask.setBackground(Globals.activity.getResources().getDrawable(R.drawable.task_completed_selected));
                else
                    layoutTask.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner_selected));
            }



            LinearLayout.LayoutParams lprTVs2 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            lprTVs2.setMargins(0, 0, 5, 0);
            lprTVs2.weight=3;
            // Cordant systems prefer the task title over the subject
            TextView texto = new TextView(Globals.activity);
            // On Cordant systems an empty title falls back to the Subject.
            if (Globals.GetSystemType() == Globals.eSystemTypes.Cordant)
                if (task.strTitle.length() > 0)
                    texto.setText(task.strTitle);
                else
                    texto.setText(task.Subject);
            else
                texto.setText(task.Subject);
            texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            texto.setLayoutParams(lprTVs2);
            texto.setGravity(Gravity.LEFT);
            texto.setTag(i);


            // Only a selected open task gets the button text color; a selected completed task
            // keeps the default text color.
            if (i == nSelIndex && !task.bCompleted)
                texto.setTextColor(Globals.activity.getResources().getColor(R.color.ButtonTextColor));

            // The cells get the same listener as the row, so a tap anywhere on the row reaches
            // onTaskClick.
            texto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int mnIndex = (int)view.getTag();
                    onTaskClick(mnIndex);
                }
            });
            layoutTask.addView(texto);


            LinearLayout.LayoutParams lprTVs3 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            lprTVs3.setMargins(0, 0, 5, 0);
            lprTVs3.weight=3;
            texto = new TextView(Globals.activity);
            texto.setText(task.dueDate);
            texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            texto.setLayoutParams(lprTVs3);
            texto.setTag(i);
            texto.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            if (i == nSelIndex && !task.bCompleted)
                texto.setTextColor(Globals.activity.getResources().getColor(R.color.ButtonTextColor));

            texto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int mnIndex = (int)view.getTag();
                    onTaskClick(mnIndex);
                }
            });
            layoutTask.addView(texto);


            layoutLeft.addView(layoutTask);


        }

    }

    /**
     * Selects the task at nIndex in arTasks and requests its information, which is shown when the
     * reply arrives.
     */
    public void onTaskClick(final int nIndex){

        // Redrawn immediately so the highlight moves before the server answers.
        InitGrid(nIndex);

        // Handler() without a Looper binds to the looper of the thread that creates it, so the
        // reply is handled on that thread. That is the UI thread when this runs from a click or
        // from Initialize.
        Handler h = new Handler() {
            public void handleMessage(Message msg) {

                // 126 must match the code passed to GetInformationExternal below. A reply for a
                // task that is no longer selected is left to the later request's reply.
                if (msg.what == 126 && nIndex == objServer.nSelectedTask) {
                    // On success the list is drawn again, because the fetched data can change task
                    // flags such as bCompleted, and then the details are shown.
                    if (Globals.activity.objServer.isResultOK()) {
                        InitGrid(nIndex);
                        ShowDetails();
                    }
                    else {
                        // On failure a toast shows the last error, and the last exception is sent
                        // to the server under the EXTERNAL_GET_TASK_INFO tag.
                        Toast.makeText(Globals.activity, "Operation failed!\r\n" + Globals.activity.objServer.GetLastError(), Toast.LENGTH_LONG).show();
                        Globals.activity.objServer.SendError("EXTERNAL_GET_TASK_INFO", Globals.activity.objServer.GetLastException());
                    }
                }
            }
        };

        // Must be set before the request, because the reply handler compares against it and
        // ShowDetails reads it.
        objServer.nSelectedTask = nIndex;
        objServer.GetInformationExternal(126, h);
    }

    /**
     * Refills the right column for the task at objServer.nSelectedTask. It adds fixed fields, then
     * grouped custom fields, then images, and finally a completion button for open tasks.
     */
    public void ShowDetails(){

        layoutRight.removeAllViews();
        layoutRight.setGravity(Gravity.RIGHT);


        final TaskInfo task = objServer.arTasks.get(objServer.nSelectedTask);
        // True when the task's assignee id equals the current user's id; it is passed to every
        // field's GetView.
        boolean bMyAssignee = task.nAssigneeUserID == objServer.nUserId;

        CustomTaskField cfMember;

        cfMember = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.CreatedBy), null,  null, false);
        cfMember.bBiggerMargins = true;
        layoutRight.addView(cfMember.GetView(false, task.CreatedBy, false, bMyAssignee));

        cfMember = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Customer), null, null, false);
        cfMember.bBiggerMargins = true;
        layoutRight.addView(cfMember.GetView(false, task.Customer, false, bMyAssignee));

        cfMember = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Object), null, null, false);
        cfMember.bBiggerMargins = true;
        layoutRight.addView(cfMember.GetView(false, task.Object, false, bMyAssignee));

        // Location, Target and Area are added only when non-null and non-empty, and Target appears
        // under the Region label.
        if (task.Location != null && task.Location.length() > 0) {
            cfMember = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Location), null, null, false);
            cfMember.bBiggerMargins = true;
            layoutRight.addView(cfMember.GetView(false, task.Location, false, bMyAssignee));
        }
        if (task.Target != null && task.Target.length() > 0) {
            cfMember = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Region), null, null, false);
            cfMember.bBiggerMargins = true;
            layoutRight.addView(cfMember.GetView(false, task.Target, false, bMyAssignee));
        }

        if (task.Area != null && task.Area.length() > 0) {
            cfMember = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Area), null, null, false);
            cfMember.bBiggerMargins = true;
            layoutRight.addView(cfMember.GetView(false, task.Area, false, bMyAssignee));
        }

        // For each visible group, adds its header and then every non-hidden field whose nGroupID
        // matches, in list order. A hidden group hides all of its fields. Each field's Value is
        // cast to String for display.
        for (int n = 0; n < task.arGroupViews.size(); n++) {
            if (task.arGroupViews.get(n).bHidden)
                continue;
            layoutRight.addView(task.arGroupViews.get(n).GetView(true));
            for (int m = 0; m < task.arTaskCafs.size(); m++) {
                if (task.arTaskCafs.get(m).nGroupID == task.arGroupViews.get(n).nGroupID){
                    // Each field of the group gets the dialog's context before its view is built,
                    // including fields that are hidden.
                    task.arTaskCafs.get(m).contextParent = initialDialog.getContext();
                    if (!task.arTaskCafs.get(m).bIsHidden) {
                        task.arTaskCafs.get(m).bBiggerMargins = true;
                        task.arTaskCafs.get(m).bBiggerPaddings = true;
                        layoutRight.addView(task.arTaskCafs.get(m).GetView(false, (String) task.arTaskCafs.get(m).Value, false, bMyAssignee));
                    }
                }
            }

        }

        // Adds one WebView per image URL of the active task. If creating one throws, the error is
        // printed and only that image is skipped.
        for(int i=0;i< objServer.GetActiveTask().arImageUrls.size();i++) {

            final String urlImage_temp = objServer.GetActiveTask().arImageUrls.get(i);

            try {

                WebView v = new WebView(Globals.activity);

                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(20, 20, 20, 20);
                v.setLayoutParams(params);

                v.loadUrl(urlImage_temp);
                // Single-column layout, overview mode and a wide viewport together make the loaded
                // page zoom out to fit the view's width.
                v.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                v.getSettings().setLoadWithOverviewMode(true);
                v.getSettings().setUseWideViewPort(true);
                v.setBackgroundColor(Globals.activity.getResources().getColor(R.color.transparent));
                layoutRight.addView(v);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }



        LinearLayout layoutBtn = new LinearLayout(Globals.activity);
        LayoutParams layoutBtnParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutBtnParams.setMargins(10,100,10,50);
        layoutBtn.setLayoutParams(layoutBtnParams);
        layoutBtn.setGravity(Gravity.CENTER);

        // Completed tasks get no button.
        if (!task.bCompleted) {
            LayoutParams btnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            Button btn = new Button(Globals.activity);
            btn.setLayoutParams(btnParams);
            btn.setGravity(Gravity.CENTER);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            if (task.bForAudit)
                btn.setText(Globals.activity.getString(R.string.CompleteTaskAudit));
            else
                btn.setText(Globals.activity.getString(R.string.CompleteTask));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent iTask = new Intent(Globals.activity, MainActivity.class);
                    // The action string tells MainActivity whether to start an audit or the
                    // completion flow for this task.
                    if (task.bForAudit)
                        iTask.setAction("TaskStartAudit");
                    else
                        iTask.setAction("CompleteTask");

                    // These flags bring an existing MainActivity forward instead of stacking a new
                    // one. If it is already on top, the intent is delivered to its onNewIntent.
                    iTask.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    Globals.activity.startActivity(iTask);
                    // The dialog is cancelled once the activity has been started.
                    Close();
                }
            });
            layoutBtn.addView(btn);
            layoutRight.addView(layoutBtn);
        }

    }


    /**
     * Walks arTasks from the end and hides an open task when a task of the same batch was already
     * seen at a higher index. Example: open tasks of batch 5 at indices 0, 1 and 2 leave only
     * index 2 visible. If index 1 were completed, it would stay visible and index 0 would still be
     * hidden.
     */
    public void AnalizeBatches() {
        // Walking backwards, only the last open task of each batch stays visible
        List<Integer> arrBatches = new ArrayList<Integer>();
        for (int nIdx = objServer.arTasks.size()-1; nIdx>=0;nIdx--){
            TaskInfo task = objServer.arTasks.get(nIdx);
            // Tasks with a BatchNumber of 0 or less keep whatever bHide they already had.
            if (task.BatchNumber>0){
                if (arrBatches.contains(task.BatchNumber) && !task.bCompleted)
                    task.bHide = true;
                else {
                    arrBatches.add(task.BatchNumber);
                    task.bHide = false;
                }
            }
        }
    }



    /**
     * Cancels the static dialog, so it needs Initialize to have run first.
     */
    public void Close() {
        initialDialog.cancel();
    }



}
