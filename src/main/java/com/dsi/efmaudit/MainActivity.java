/*
 * Single activity that draws every screen by clearing one scrolling vertical layout and refilling
 * it, from sign-in through the client and object tree, audits, dashboards, tasks and chat.
 * Requests go through the ServerManager, and its replies come back as Messages on the main looper
 * to HandleMessage. HandleMessage first checks the last result, then picks the next screen or
 * popup by message code. NFC tag ids arrive through intents, and barcode and photo results through
 * onActivityResult; a tag read before sign-in is looked up once message 25 arrives. State shared
 * between screens, such as the active client, object and audit, lives in objServer and Globals.
 */
package com.dsi.efmaudit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.efmaudit.DataModels.NfcTagInfo;
import com.dsi.efmaudit.custom.BarcodeReaderAssistant;
import com.dsi.efmaudit.custom.ChatPopup;
import com.dsi.efmaudit.custom.CurrentAuditPopup;
import com.dsi.efmaudit.custom.CustomAuditField;
import com.dsi.efmaudit.custom.CustomTaskField;
import com.dsi.efmaudit.custom.EditText_Ext;
import com.dsi.efmaudit.custom.PreAuditPopup;
import com.dsi.efmaudit.custom.PreAuditPopupLocations;
import com.dsi.efmaudit.custom.PreAuditPopupLocations_SUB;
import com.dsi.efmaudit.custom.PreAuditPopupObject;
import com.dsi.efmaudit.custom.Tags.TagCafsAudit_Dialog;
import com.dsi.efmaudit.custom.Tags.TagRegisterCustom;
import com.dsi.efmaudit.custom.TaskViewer;
import com.dsi.efmaudit.custom.SpinnerAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.BiConsumer;
import java.util.Date;

public class MainActivity extends Activity
{
    public ServerManager objServer;
    /**
     * Set when an audit was started from a tag; cleared once a sent audit returns as message 5.
     */
    public boolean bAuditByTag = false;
    /**
     * The questionnaire container of the audit screen, set by ShowAudit.
     */
    public View objCurrAudit = null;
    /**
     * Assistant of the latest barcode scan; photo results are added to it, so a photo with no scan
     * before it is dropped.
     */
    public BarcodeReaderAssistant barcodeReader;
    /**
     * Kept so that message 19, a registered tag, can close its dialog.
     */
    TagRegisterCustom tagRegister;
    /**
     * Filled by ShowNewTask's save button just before CreateNewTask is called.
     */
    public TaskInfo taskNew;

    /**
     * Request codes matched in onActivityResult, for the barcode scanner and the camera.
     */
    static final int REQUEST_SCAN = 15601;
    public static final int REQUEST_PHOTO = 15603;

    /**
     * The one container every screen clears and refills; AddText, AddButton, AddEdit and AddSearch
     * append to it, so the order of calls is the order on screen.
     */
    LinearLayout layoutMain;

    /**
     * A dropdown row and its spinner, kept together so a caller can place the row and read the
     * selection later.
     */
    public static class CustomField
    {
        public LinearLayout layout;
        public Spinner spinner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before anything else, so static helpers such as GetDropDownField can build views
        // with this activity.
        Globals.activity = this;
        // The real width replaces the default of 1080 that Globals starts with; GetFilters is
        // later given this value.
        Globals.width = getResources().getDisplayMetrics().widthPixels;

        // A Handler on the main looper, so server replies run HandleMessage on the UI thread,
        // whatever thread posts them.
        objServer = new ServerManager(this, new Handler(Looper.getMainLooper(), this::HandleMessage));
        // An address saved under "WSAddress" in the "settings" preferences is used in place of the
        // one in the resources.
        objServer.WSAddress = getSharedPreferences("settings", MODE_PRIVATE).getString("WSAddress", getString(R.string.WSAddress));

        ScrollView scrollMain = new ScrollView(this);
        layoutMain = new LinearLayout(this);
        layoutMain.setOrientation(LinearLayout.VERTICAL);
        layoutMain.setPadding(20, 20, 20, 20);
        scrollMain.addView(layoutMain);
        setContentView(scrollMain);

        // Login is drawn first; ReadTag then looks a launching tag up only if already logged in,
        // otherwise message 25 does it after sign-in.
        ShowLogin();
        ReadTag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the newest intent.
        setIntent(intent);
        // A TaskStartAudit intent whose StartAuditByTask returns false falls through to ReadTag,
        // which returns early when the intent carries no tag id.
        if ("CompleteTask".equals(intent.getAction()))
            objServer.SendTaskList();
        else if ("TaskStartAudit".equals(intent.getAction()) && objServer.StartAuditByTask(objServer.GetActiveTask()))
            OnNewAudit();
        else
            ReadTag(intent);
    }

    /** The id of a scanned NFC tag, in hex, is asked about once the user is signed in. */
    void ReadTag(Intent intent)
    {
        // Intents without an NFC id, such as a plain launch, change nothing.
        byte[] arId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (arId == null)
            return;
        StringBuilder sbId = new StringBuilder();
        // Two upper-case hex digits per byte, with negative bytes formatted as unsigned; for
        // example the bytes 0x04 and 0xA1 give "04A1".
        for (byte b : arId)
            sbId.append(String.format("%02X", b));
        objServer.strTagID = sbId.toString();
        // Before sign-in only the id is kept; message 25 looks it up afterwards.
        if (objServer.bLoggedIn)
            objServer.GetTagInfo(objServer.strTagID);
    }

    @Override
    protected void onActivityResult(int nRequestCode, int nResultCode, Intent data)
    {
        super.onActivityResult(nRequestCode, nResultCode, data);
        // Cancelled scans or photos are ignored.
        if (nResultCode != RESULT_OK)
            return;
        if (nRequestCode == REQUEST_SCAN)
        {
            // Each scan gets a new assistant, which replaces any earlier one along with its
            // photos.
            barcodeReader = new BarcodeReaderAssistant();
            barcodeReader.Initialize(data.getStringExtra("SCAN_RESULT"), objServer);
        }
        else if (nRequestCode == REQUEST_PHOTO && barcodeReader != null)
        {
            // The file comes from BarcodeReaderAssistant's static photoFile, not from the result
            // intent.
            barcodeReader.arFilePhotImg.add(BarcodeReaderAssistant.photoFile);
        }
    }

    /** What a scanned tag asks for, by its action. */
    void OnTagInfo()
    {
        NfcTagInfo tag = objServer.tagInfo;
        switch (tag.action)
        {
            case REGISTER_TAG:
                tagRegister = new TagRegisterCustom();
                tagRegister.Initialize(objServer);
                break;
            case START_AUDIT:
                // As fresh as an audit from "New audit"; ResetData also drops the tag, which is put back.
                objServer.ResetData();
                objServer.tagInfo = tag;
                // A tag with no object (an id of zero or below) but a known client lets the user
                // pick the object; an unknown client falls through to StartAuditByTag below.
                if (tag.nObjectID <= 0 && objServer.GetClientByID(tag.nClientID) != null)
                {
                    objServer.MarkClientByClientId(tag.nClientID);
                    // PreAuditPopupObject's positions are tree indexes only when all are set; the
                    // object picked there starts with no answers, whichever it is.
                    objServer.SetShowAll();
                    for (int nObject = 0; nObject < objServer.GetActiveClient().arObjects.length; nObject++)
                    {
                        objServer.nActiveObjectIndex = nObject;
                        objServer.ResetAnswers();
                    }
                    // An index of -1 makes OnNewAudit open PreAuditPopupObject.
                    objServer.nActiveObjectIndex = -1;
                    bAuditByTag = true;
                    OnNewAudit();
                }
                else if (objServer.StartAuditByTag())
                {
                    // A location that has floors still needs a sub-location, so the sub-location
                    // dialog opens instead of the audit.
                    if (objServer.GetActiveObject().mapLocationFloors != null && objServer.GetActiveObject().mapLocationFloors.containsKey(tag.nLocationID))
                    {
                        new PreAuditPopupLocations_SUB().Initialize(objServer);
                    }
                    else
                    {
                        try
                        {
                            // A shallow copy, so the stored info keeps these field values if
                            // tagInfo's fields change later, but it shares the tag's arTagCafs
                            // list.
                            objServer.startAuditTagInfo = (NfcTagInfo) tag.clone();
                        }
                        catch (CloneNotSupportedException e)
                        {
                            e.printStackTrace();
                        }
                        bAuditByTag = true;
                        OnNewAudit();
                    }
                }
                break;
            case CAF_SCAN:
                // Once the tag's audit could be started, custom-field tags always go on to the
                // sub-location dialog.
                if (objServer.StartAuditByTag())
                    new PreAuditPopupLocations_SUB().Initialize(objServer);
                break;
            case SHOW_TASK_LIST:
                // The same request as the Tasks button; reply 22 shows the task list or a "No
                // tasks" toast.
                objServer.GetInformation(22);
                break;
            case END_ACTIVITY_START_QUERY:
                // The answer is sent through SendQueryResult, 1 for Yes and 2 for No; closing the
                // dialog without a button sends nothing.
                new AlertDialog.Builder(this).setMessage(tag.strMessage)
                        .setPositiveButton("Yes", (dialog, nWhich) -> SendQueryResult(1))
                        .setNegativeButton("No", (dialog, nWhich) -> SendQueryResult(2)).show();
                break;
            default:
                // Any other action only shows the server's message.
                Globals.ShowMessage(this, tag.strMessage);
                break;
        }
    }

    void SendQueryResult(int nResult)
    {
        // Stored on the current tagInfo before SendTagQueryResult is called.
        objServer.tagInfo.nQueryResult = nResult;
        objServer.SendTagQueryResult();
    }

    /**
     * Returns an id from View.generateViewId, which does not clash with resource ids.
     */
    public static int generateViewId()
    {
        return View.generateViewId();
    }

    public File createImageFile() throws IOException
    {
        // A timestamp to the second, plus createTempFile's random part, keeps names distinct, as
        // in JPEG_<yyyyMMdd_HHmmss>_<random>.jpg in the app's external Pictures folder.
        String strTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // If this returns null, createTempFile falls back to the system temp directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("JPEG_" + strTimeStamp + "_", ".jpg", storageDir);
    }

    /**
     * A label and a spinner in one row; the label comes from nLabelRes, or from strLabel when
     * nLabelRes is -1.
     */
    public static CustomField GetDropDownField(int nLabelRes, int nSpinnerId, AdapterView.OnItemSelectedListener listener, boolean bEnabled, int nSelection, SpinnerAdapter adapter, boolean bBiggerMargins, ViewGroup parent, boolean bVertical, String strLabel)
    {
        CustomField field = new CustomField();
        field.layout = new LinearLayout(Globals.activity);
        field.layout.setOrientation(bVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Weights of 40 and 60 out of 100 give the label two fifths of the row and the spinner
        // three fifths.
        field.layout.setWeightSum(100);
        field.layout.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvLabel = new TextView(Globals.activity);
        // -1 is the value that selects strLabel, as ShowNewTask uses it.
        tvLabel.setText(nLabelRes != -1 ? Globals.activity.getString(nLabelRes) : strLabel);
        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        LinearLayout.LayoutParams paramsLabel = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLabel.weight = 40;
        field.layout.addView(tvLabel, paramsLabel);

        field.spinner = new Spinner(Globals.activity);
        field.spinner.setId(nSpinnerId);
        field.spinner.setBackgroundResource(R.drawable.item_rounded_gray);
        field.spinner.setAdapter(adapter);
        field.spinner.setSelection(nSelection);
        field.spinner.setEnabled(bEnabled);
        if (listener != null)
            field.spinner.setOnItemSelectedListener(listener);
        LinearLayout.LayoutParams paramsSpinner = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsSpinner.weight = 60;
        if (bBiggerMargins)
            paramsSpinner.setMargins(0, 10, 0, 10);
        field.layout.addView(field.spinner, paramsSpinner);

        // With a null parent the caller adds field.layout itself, as ShowNewTask does at a chosen
        // index.
        if (parent != null)
            parent.addView(field.layout);

        return field;
    }

    /**
     * Starts an audit of the active object: the answers are reset, then the dialog that asks what
     * is still unknown (object, location, target and area) opens, or the audit is opened at once.
     */
    public void OnNewAudit()
    {
        objServer.ResetAnswers();

        // Order matters: the object comes first, then an unset location (below zero) on objects
        // with custom locations, then targets; the questionnaire is requested only when none of
        // these applies.
        if (objServer.nActiveObjectIndex < 0)
            new PreAuditPopupObject().Initialize(objServer);
        else if (objServer.GetActiveObject().mapCustomLocation != null && objServer.GetActiveAudit(true).nLocationsId < 0)
            new PreAuditPopupLocations().Initialize(objServer);
        else if (objServer.GetActiveClient().bHaveMultiTargets && objServer.GetActiveClient().mapMultiTargets != null)
            new PreAuditPopup().Initialize(objServer);
        else
            objServer.GetInfo(4, false, false, 0, 0, "", false);
    }

    TextView AddText(String strText)
    {
        TextView tv = new TextView(this);
        tv.setText(strText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutMain.addView(tv);
        return tv;
    }

    Button AddButton(String strText, View.OnClickListener listener)
    {
        Button btn = new Button(this);
        btn.setText(strText);
        btn.setOnClickListener(listener);
        layoutMain.addView(btn);
        return btn;
    }

    /** A search field over a list; each change of its text, lowercased, goes to onSearch with the list. */
    LinearLayout AddSearch(BiConsumer<LinearLayout, String> onSearch)
    {
        // The search field is added before its list, so it sits above the results.
        EditText editSearch = AddEdit("Search");
        LinearLayout layoutList = new LinearLayout(this);
        layoutList.setOrientation(LinearLayout.VERTICAL);
        layoutMain.addView(layoutList);
        editSearch.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s)
            {
                // The text is lowercased before the callback, so callers compare against lowercase
                // text.
                onSearch.accept(layoutList, s.toString().toLowerCase());
            }
        });
        // Returned empty, because the watcher fires only on a change; ShowHome and ShowAudits fill
        // it once before any typing.
        return layoutList;
    }

    EditText AddEdit(String strHint)
    {
        EditText edit = new EditText_Ext(this);
        edit.setHint(strHint);
        edit.setSingleLine(true);
        layoutMain.addView(edit);
        return edit;
    }

    public void ShowLogin()
    {
        // Clearing first also drops whatever screen was shown before sign-out or a finished
        // password change.
        layoutMain.removeAllViews();
        AddText(getString(R.string.app_name));
        EditText editUser = AddEdit("User");
        EditText editPassword = AddEdit("Password");
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox chkRemember = new CheckBox(this);
        chkRemember.setText("Remember me");
        layoutMain.addView(chkRemember);
        // The user, password and remember flag are read when the button is pressed, not when the
        // form is built.
        AddButton("Log in", view -> objServer.LogIn(editUser.getText().toString(), editPassword.getText().toString(), chkRemember.isChecked()));
        AddButton("Forgotten password", view ->
        {
            // The recovery form replaces the login fields in the same container; Back rebuilds the
            // login form from scratch.
            layoutMain.removeAllViews();
            EditText editMail = AddEdit("E-mail");
            AddButton("Send code", viewSend ->
            {
                objServer.strRecoverPassMail = editMail.getText().toString();
                // Reply 11 opens ShowNewPassword.
                objServer.ForgottenPasswordStep1();
            });
            AddButton("Back", viewBack -> ShowLogin());
        });
    }

    /** The code sent by e-mail is checked here before the new password is sent. */
    void ShowNewPassword()
    {
        layoutMain.removeAllViews();
        EditText editCode = AddEdit("Code");
        EditText editPassword = AddEdit("New password");
        AddButton("Change password", view ->
        {
            // A wrong code stops here with a toast and keeps the form, so the user can try again.
            if (!objServer.VerifyPassCode(editCode.getText().toString()))
            {
                Toast.makeText(this, "Wrong code", Toast.LENGTH_LONG).show();
                return;
            }
            objServer.strNewPassword = editPassword.getText().toString();
            // Reply 12 shows a toast and returns to login.
            objServer.ForgottenPasswordStep2();
        });
    }

    /** A dialog of tag_layout with an EditText for each hint above its Save button; arEdits gets them. */
    Dialog FormDialog(String strTitle, ArrayList<EditText> arEdits, String... arHints)
    {
        Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.setTitle(strTitle);
        dialog.setContentView(R.layout.tag_layout);
        LinearLayout layoutDialog = dialog.findViewById(R.id.mainLayout);
        for (String strHint : arHints)
        {
            EditText edit = new EditText_Ext(this);
            edit.setHint(strHint);
            // Each edit goes before mainLayout's last child, so the edits keep hint order; for the
            // hints Subject and Message on a layout ending in the Save button, Subject lands at 0,
            // Message at 1, the button moves to 2, and arEdits gets the same order.
            layoutDialog.addView(edit, layoutDialog.getChildCount() - 1);
            arEdits.add(edit);
        }
        return dialog;
    }

    void ShowSupport()
    {
        ArrayList<EditText> arEdits = new ArrayList<>();
        // arEdits.get(0) is the subject and get(1) the message, the order of the hints.
        Dialog dialog = FormDialog("Support", arEdits, getString(R.string.Subject), "Message");
        dialog.findViewById(R.id.btn_tagSave).setOnClickListener(view ->
        {
            objServer.supportSubject = arEdits.get(0).getText().toString();
            objServer.supportMessage = arEdits.get(1).getText().toString();
            objServer.SendSupportTicket();
            // Dismissed at once; reply 16 only shows a toast.
            dialog.dismiss();
        });
        dialog.show();
    }

    /** The home screen, with an empty search field and so the whole tree. */
    public void ShowHome()
    {
        objServer.SetShowAll();
        layoutMain.removeAllViews();
        AddText(objServer.strUserName);
        AddButton("Chat", view -> ShowChat());
        AddButton("Tasks", view -> objServer.GetInformation(22));
        AddButton("Support", view -> ShowSupport());
        AddButton("Sign out", view ->
        {
            // The socket is closed and dropped, so the next message 25 creates a new one.
            objServer.SignOut();
            if (Globals.socketManager != null)
                Globals.socketManager.Disconnect();
            Globals.socketManager = null;
            ShowLogin();
        });
        // An external barcode scanner is started by intent action; its result comes back to
        // onActivityResult under REQUEST_SCAN.
        AddButton("Scan", view -> startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN));
        ShowTree(AddSearch((layoutTree, strSearch) ->
        {
            // An empty field restores all tree indexes, while other text goes to GetClientsByCity;
            // ShowTree then draws only what still has an index of zero or more.
            if (strSearch.length() == 0)
                objServer.SetShowAll();
            else
                objServer.GetClientsByCity(strSearch, true);
            ShowTree(layoutTree);
        }));
    }

    /** Opens the chat; the socket manager asks for the history and shows it there. */
    public void ShowChat()
    {
        ChatPopup popup = new ChatPopup();
        popup.Initialize(objServer);
        // One socket manager is shared with the one made at sign-in; it is created here only if
        // none exists yet.
        if (Globals.socketManager == null)
            Globals.socketManager = new SocketManager(this, objServer);
        Globals.socketManager.OpenChat(popup);
    }

    /** The clients and their objects that the tree indexes show. */
    void ShowTree(LinearLayout layoutTree)
    {
        layoutTree.removeAllViews();
        for (ClientInfo client : objServer.arClients)
        {
            // Clients without a tree index (below zero) are not drawn, and neither are their
            // objects.
            if (client.nTreeIndex < 0)
                continue;
            TextView tvClient = new TextView(this);
            tvClient.setText(client.strName);
            tvClient.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            layoutTree.addView(tvClient);
            for (ObjectInfo obj : client.arObjects)
            {
                // Objects with hide_object in their audit config never appear, whatever the
                // search.
                if (obj.nTreeIndex < 0 || obj.mapAuditConfig.containsKey("hide_object"))
                    continue;
                Button btnObject = new Button(this);
                btnObject.setText(obj.strName);
                // The lambda reads the tree indexes when clicked, so they must still match the
                // tree that was drawn; each search redraws it.
                btnObject.setOnClickListener(view ->
                {
                    objServer.SetActiveClient(client.nTreeIndex);
                    objServer.SetActiveObject(obj.nTreeIndex);
                    ShowObject();
                });
                layoutTree.addView(btnObject);
            }
        }
    }

    public void ShowObject()
    {
        layoutMain.removeAllViews();
        AddText(objServer.GetActiveClient().strName);
        AddText(objServer.GetActiveObject().strName);
        AddButton("New audit", view ->
        {
            // ResetData comes first, so data from an earlier audit or tag does not carry over into
            // this one.
            objServer.ResetData();
            OnNewAudit();
        });
        // Reply 24 opens ShowNewTask.
        AddButton("New task", view -> objServer.GetInformation(24));
        AddButton("Dashboard", view -> ShowDashboard());
        AddButton("Audits", view ->
        {
            // With no report open, ShowAuditList may group the list by location; reply 6 draws
            // ShowAudits.
            reportOpen = null;
            objServer.GetInfo(6, false, false, 0, 0, "", false);
        });
        AddButton("Back", view -> ShowHome());
    }

    /** The questionnaire of the open audit: the object's fields and its active question groups. */
    public void ShowAudit()
    {
        layoutMain.removeAllViews();
        ObjectInfo obj = objServer.GetActiveObject();
        AddText(obj.strName);
        LinearLayout layoutAudit = new LinearLayout(this);
        layoutAudit.setOrientation(LinearLayout.VERTICAL);
        layoutMain.addView(layoutAudit);
        objCurrAudit = layoutAudit;

        for (CustomAuditField caf : obj.arCafs)
            layoutAudit.addView(caf.GetView(true, caf.GetValue(), false));

        for (QuestionGroup group : obj.arqGroups)
        {
            // Inactive groups and their questions are not shown.
            if (!group.bIsActive)
                continue;
            TextView tvGroup = new TextView(this);
            tvGroup.setText(group.strName);
            tvGroup.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            layoutAudit.addView(tvGroup);
            for (QuestionInfo question : group.arQuestion)
            {
                TextView tvQuestion = new TextView(this);
                tvQuestion.setText(question.strText);
                layoutAudit.addView(tvQuestion);
                RadioGroup rgAnswer = new RadioGroup(this);
                rgAnswer.setOrientation(LinearLayout.HORIZONTAL);
                String[] arAnswers = {"Yes", "No"};
                // Answer numbers start at 1: Yes is 1 and No is 2, the same codes ShowStaticAudit
                // reads back; 0 or any other value leaves both buttons unchecked.
                for (int nAnswer = 1; nAnswer <= arAnswers.length; nAnswer++)
                {
                    RadioButton rbAnswer = new RadioButton(this);
                    rbAnswer.setText(arAnswers[nAnswer - 1]);
                    // A distinct id per button lets the RadioGroup track which one is checked.
                    rbAnswer.setId(generateViewId());
                    rbAnswer.setChecked(question.nAnswer == nAnswer);
                    // An effectively final copy of the counter for the click lambda, so clicking
                    // Yes stores 1 and No stores 2.
                    int nValue = nAnswer;
                    rbAnswer.setOnClickListener(view -> question.nAnswer = nValue);
                    rgAnswer.addView(rbAnswer);
                }
                layoutAudit.addView(rgAnswer);
            }
        }

        AddButton("Send", view ->
        {
            for (CustomAuditField caf : obj.arCafs)
            {
                // The first field that fails stops the send and names itself in the toast; later
                // fields are not checked.
                if (!caf.CheckValue())
                {
                    Toast.makeText(this, caf.strLabel + caf.strValueError, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Reply 5 clears the data, resets bAuditByTag and returns home.
            objServer.SendAudit();
        });

        // Shown only when the client has targets and the object has risk areas.
        if (objServer.GetActiveClient().bHaveMultiTargets && obj.mapRiskAreas != null)
        {
            AddButton("Change area", view ->
            {
                CurrentAuditPopup popup = new CurrentAuditPopup();
                popup.Initialize(objServer);
                popup.Show();
            });
        }
    }

    /** The stored audits of the active object, narrowed by the search words. */
    public void ShowAudits()
    {
        layoutMain.removeAllViews();
        AddText(objServer.GetActiveObject().strName);
        // The same method serves as the search callback and, with an empty search, as the first
        // fill.
        ShowAuditList(AddSearch(this::ShowAuditList), "");
        AddButton("Back", view -> ShowObject());
    }

    void ShowAuditList(LinearLayout layoutList, String strSearch)
    {
        layoutList.removeAllViews();
        // An empty search also gives every audit its tree index back, for the full list below.
        ArrayList<String> arItems = objServer.GetAuditsFiltered(strSearch, false);
        // With no search, the object's own list replaces the filtered one.
        if (strSearch.length() == 0)
            arItems = objServer.GetAuditsByObject(false);

        // A report row's audits come from any object, so they stay a plain list.
        LinkedHashMap<Integer, String> mapLocations = objServer.GetActiveObject().mapCustomLocation;
        // Grouping needs custom locations, no search text and no open report; otherwise the flat
        // list below is used.
        if (mapLocations != null && strSearch.length() == 0 && reportOpen == null)
        {
            for (Integer nLocationId : mapLocations.keySet())
            {
                TextView tvLocation = new TextView(this);
                tvLocation.setText(mapLocations.get(nLocationId));
                layoutList.addView(tvLocation);
                // The nth matching audit in the walk below gets the nth string here, so arDates
                // must follow the same order; audits at tree indexes 0 and 4 in one location get
                // arDates[0] and arDates[1].
                ArrayList<String> arDates = objServer.GetAuditsByObjectAndLocation(false, nLocationId);
                int nItem = 0;
                for (AuditInfo audit : objServer.arAudits)
                {
                    // Only audits with a tree index (zero or more) in this location become
                    // buttons, and each carries that index.
                    if (audit.nTreeIndex >= 0 && audit.nLocationsId == nLocationId)
                        AddAuditItem(layoutList, arDates.get(nItem++), audit.nTreeIndex);
                }
            }
            return;
        }

        for (int nItem = 0; nItem < arItems.size(); nItem++)
            AddAuditItem(layoutList, arItems.get(nItem), nItem);
    }

    void AddAuditItem(LinearLayout layoutList, String strText, int nTreeIndex)
    {
        Button btnAudit = new Button(this);
        btnAudit.setText(strText);
        btnAudit.setOnClickListener(view ->
        {
            // SetActiveAudit takes the tree index captured when the row was drawn.
            objServer.SetActiveAudit(nTreeIndex);
            ShowStaticAudit();
        });
        layoutList.addView(btnAudit);
    }

    /** A stored audit, read only, with its PDF. */
    public void ShowStaticAudit()
    {
        objServer.bViewStaticAudit = true;
        AuditInfo audit = objServer.GetActiveAudit(false);
        // The object is looked up by id across all clients, since an audit from a report row can
        // belong to any object.
        ObjectInfo obj = objServer.GetObjectByIDFromAll(audit.nObjectId);
        layoutMain.removeAllViews();
        AddText(audit.strDate + " " + audit.strUserName);
        AddText(audit.strNote);
        // Stored values are matched to the object's fields by position; null entries mean no value
        // and are skipped.
        for (int nCaf = 0; nCaf < obj.arCafs.size(); nCaf++)
        {
            if (audit.arCafVals[nCaf] != null)
                AddText(obj.arCafs.get(nCaf).strLabel + ": " + obj.arCafs.get(nCaf).GetValueAsText(audit.arCafVals[nCaf]));
        }
        for (QuestionGroup group : obj.arqGroups)
        {
            for (QuestionInfo question : group.arQuestion)
            {
                // Only questions with a stored answer are listed; 1 reads as Yes and any other
                // number as No.
                Integer nAnswer = audit.mapAnswers.get(question.nId);
                if (nAnswer != null)
                    AddText(question.strText + " " + (nAnswer == 1 ? "Yes" : "No"));
            }
        }
        AddText("Score: " + audit.fScore);
        // Reply 8 opens the returned PDF address with an ACTION_VIEW intent.
        AddButton("PDF", view -> objServer.GetPdf());
        AddButton("Back", view -> ShowAudits());
    }

    /**
     * The active client's filters and, below them, its reports; managers get the managers' ones.
     * A changed filter reloads the reports.
     */
    void ShowDashboard()
    {
        ClientInfo client = objServer.GetActiveClient();
        // The client's date periods are copied to the server manager before the filters are built;
        // an empty list turns date periods off.
        objServer.arDatePeriods = client.arDatePeriods;
        objServer.bHaveDatePeriods = !client.arDatePeriods.isEmpty();
        // A value of 1 in nUserRights selects the managers' dashboard, and the managers' reports
        // are requested below.
        if (objServer.nUserRights == 1)
            objServer.InitializeManagerDashboard();
        else
            objServer.InitializeDashboard();
        // Flagged clients get their extra filters switched on before GetFilters builds the view.
        if (client.bSantanderDashboard)
            objServer.ShowHideSantanderFilters(true);
        // The managers' filters have no dates.
        if (client.mapClientConfig.containsKey("loyds_subdash_1") && objServer.nUserRights != 1)
            objServer.ShowLloydsFilters(true);

        layoutMain.removeAllViews();
        AddText(client.strName);
        layoutMain.addView(objServer.GetFilters(Globals.width));
        // Created before the reports are requested, since replies 7, 13 and 14 write into it.
        layoutReports = new LinearLayout(this);
        layoutReports.setOrientation(LinearLayout.VERTICAL);
        layoutMain.addView(layoutReports);
        AddButton("Back", view -> ShowObject());

        // Replies 7 and 14 both draw ShowReports.
        if (objServer.nUserRights == 1)
            objServer.GetManagersReports();
        else
            objServer.GetAllReports();
    }

    /**
     * Holds the report rows; created by ShowDashboard.
     */
    LinearLayout layoutReports;
    /**
     * The report whose audits are listed, or null when the list was opened from the object screen.
     */
    CReport reportOpen;

    /** A row of the reports lists the audits it counts: those of its type, or the failed ones. */
    void ShowReports()
    {
        layoutReports.removeAllViews();
        for (CReport report : objServer.arReports)
        {
            Button btnReport = new Button(this);
            // The average is rounded to a whole percent, so 12 audits at 87.5 show as "12 audits,
            // 88%".
            btnReport.setText(report.strName + ": " + report.nCount + " audits, " + Math.round(report.fAverage) + "%");
            btnReport.setOnClickListener(view ->
            {
                reportOpen = report;
                // bFailed and its negation go as the two flags, so exactly one of them is true;
                // the month is sent one lower, so 3 goes as 2. Reply 6 shows ShowAudits.
                objServer.GetInfo(6, report.bFailed, !report.bFailed, report.nMonth - 1, report.nType, report.strObjectType, false);
            });
            layoutReports.addView(btnReport);
        }
        // Flagged clients also get a per-month summary, which reply 13 appends under the rows.
        if (objServer.GetActiveClient().bSantanderDashboard)
            objServer.SantanderLastMonthsAuditInfo();
    }

    /** A task for the active object: subject, due date, assignee, requested action and the client's task fields. */
    void ShowNewTask()
    {
        ArrayList<EditText> arEdits = new ArrayList<>();
        Dialog dialog = FormDialog("New task", arEdits, getString(R.string.Subject), getString(R.string.DueDate));
        LinearLayout layoutDialog = dialog.findViewById(R.id.mainLayout);
        // Assignee names come from mapUsersForTask's values; on save, getSwapped maps the chosen
        // name back to its user id.
        CustomField cfUser = GetDropDownField(-1, generateViewId(), null, true, 0, new SpinnerAdapter(this, android.R.layout.simple_spinner_item, new ArrayList<>(objServer.mapUsersForTask.values())), false, null, false, "Assignee");
        // When the save button was mainLayout's only child, the two edits sit at 0 and 1, so the
        // assignee row lands at 2 and the action row at 3.
        layoutDialog.addView(cfUser.layout, 2);
        CustomField cfAction = GetDropDownField(-1, generateViewId(), null, true, 0, new SpinnerAdapter(this, android.R.layout.simple_spinner_item, new ArrayList<>(objServer.mapRequestedActions.values())), false, null, false, "Action");
        layoutDialog.addView(cfAction.layout, 3);
        // Each of the task fields goes just above the save button, and each is given the dialog's
        // context to build its view.
        for (CustomTaskField field : objServer.arCTFsToSend)
        {
            field.contextParent = dialog.getContext();
            layoutDialog.addView(field.GetView(true, "", false, true), layoutDialog.getChildCount() - 1);
        }
        dialog.findViewById(R.id.btn_tagSave).setOnClickListener(view ->
        {
            taskNew = new TaskInfo();
            taskNew.nClientID = objServer.GetActiveClient().nId;
            taskNew.nObjectID = objServer.GetActiveObject().nId;
            taskNew.Subject = arEdits.get(0).getText().toString();
            taskNew.dueDate = arEdits.get(1).getText().toString();
            taskNew.nAssigneeUserID = objServer.mapUsersForTask.getSwapped(cfUser.spinner.getSelectedItem().toString());
            // Only action id 2 marks the task as one for an audit.
            taskNew.bForAudit = objServer.mapRequestedActions.getSwapped(cfAction.spinner.getSelectedItem().toString()) == 2;
            // Reply 23 shows a toast.
            objServer.CreateNewTask();
            dialog.dismiss();
        });
        dialog.show();
    }

    boolean HandleMessage(Message msg)
    {
        // Any failed request, whatever its code, only shows the server's last error, and no screen
        // changes.
        if (!objServer.isResultOK())
        {
            Toast.makeText(this, objServer.GetLastError(), Toast.LENGTH_LONG).show();
            return true;
        }

        switch (msg.what)
        {
            case 1:
                objServer.GetClientObjects();
                break;
            case 25:
                // The socket manager is made once and connected when message 25 arrives; ShowChat
                // reuses it.
                if (Globals.socketManager == null)
                    Globals.socketManager = new SocketManager(this, objServer);
                Globals.socketManager.Connect();
                ShowHome();
                // A tag scanned before sign-in is looked up now.
                if (objServer.strTagID.length() > 0)
                    objServer.GetTagInfo(objServer.strTagID);
                break;
            case 4:
            case 10:
                ShowAudit();
                break;
            case 5:
                Toast.makeText(this, "Audit sent", Toast.LENGTH_LONG).show();
                // After a sent audit, all audit and tag state is cleared.
                objServer.ResetData();
                bAuditByTag = false;
                ShowHome();
                break;
            case 6:
                ShowAudits();
                break;
            case 8:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(objServer.strVodafonePdfUrl)));
                break;
            case 9:
                BarcodeReaderAssistant.Close();
                Toast.makeText(this, "Bin check sent", Toast.LENGTH_LONG).show();
                break;
            case 7:
            case 14:
                ShowReports();
                break;
            case 13:
                // Each month key gets one line counting the entries of its array, appended after
                // the report rows that ShowReports drew.
                for (Integer nMonth : objServer.mapSantanderAuditInfo.keySet())
                {
                    TextView tvMonth = new TextView(this);
                    tvMonth.setText("Month " + nMonth + ": " + objServer.mapSantanderAuditInfo.get(nMonth).length + " audits");
                    layoutReports.addView(tvMonth);
                }
                break;
            case 18:
                OnTagInfo();
                break;
            case 11:
                ShowNewPassword();
                break;
            case 12:
                Toast.makeText(this, "Password changed", Toast.LENGTH_LONG).show();
                ShowLogin();
                break;
            case 16:
                Toast.makeText(this, "Ticket sent", Toast.LENGTH_LONG).show();
                break;
            case 20:
                Toast.makeText(this, "Task completed", Toast.LENGTH_LONG).show();
                objServer.GetInformation(22);
                break;
            case 22:
                if (objServer.arTasks.isEmpty())
                    Toast.makeText(this, "No tasks", Toast.LENGTH_LONG).show();
                else
                    new TaskViewer().Initialize(objServer);
                break;
            case 23:
                Toast.makeText(this, "Task created", Toast.LENGTH_LONG).show();
                break;
            case 24:
                ShowNewTask();
                break;
            case 19:
                // tagRegister was set by the REGISTER_TAG case of OnTagInfo.
                tagRegister.Close();
                Toast.makeText(this, "Tag registered", Toast.LENGTH_LONG).show();
                break;
            case 21:
                Toast.makeText(this, "Answer sent", Toast.LENGTH_LONG).show();
                break;
            case 30:
                TagCafsAudit_Dialog.Close();
                Toast.makeText(this, "Activity finished", Toast.LENGTH_LONG).show();
                break;
        }
        // Always true, so the Handler treats every message as handled.
        return true;
    }
}
