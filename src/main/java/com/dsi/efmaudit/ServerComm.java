/*
 * Runs numbered requests against the audit web service and stores each reply in the shared
 * ServerManager. execute starts an AsyncTask whose phases forward to onPreExecute, doInBackground
 * and onPostExecute. The first phase adds UserID and the fields that BuildRequest reads from the
 * server manager, static UI helpers and the public fields here. The second posts the body and
 * checks the ok flag. The third lets ReadReply parse the reply and then notifies the handler in
 * every case. Every failure goes through SetError, and the first one stops later phases from
 * sending or reading.
 */
package com.dsi.efmaudit;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.dsi.efmaudit.DataModels.NfcTagInfo;
import com.dsi.efmaudit.custom.BarcodeReaderAssistant;
import com.dsi.efmaudit.custom.CustomAuditField;
import com.dsi.efmaudit.custom.CustomTaskField;
import com.dsi.efmaudit.custom.CustomTaskGroupView;
import com.dsi.efmaudit.custom.DashboardFilter;
import com.dsi.efmaudit.custom.QuestionScoreRule;
import com.dsi.efmaudit.custom.Tags.TagCafsAudit_Dialog;
import com.dsi.efmaudit.custom.TwoWayHashmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Sends one request to the audit web service: POST {WSAddress}{code} with a JSON body, and a JSON
 * reply {"ok": true, ...} or {"ok": false, "error": "..."}. The body is built on the UI thread
 * before the request, the reply is read into ServerManager on the UI thread after it, and then
 * the handler gets a message whose what is the code. The AsyncTask is held rather than extended,
 * since callers pass execute(null), which AsyncTask's own overloads make ambiguous.
 */
public class ServerComm
{
    /**
     * Error kinds for GetLastErrorType. ERROR_SERVER means the service replied with ok false or
     * ReadReply could not parse the reply. ERROR_CONNECTION means that building the body, the HTTP
     * exchange or parsing the raw body as JSON threw.
     */
    public static final int ERROR_SERVER = 1;
    public static final int ERROR_CONNECTION = 2;

    /**
     * The activity supplies the string resource used in ReadClients, the handler gets the
     * completion message, and the server manager both feeds the request and receives the reply.
     */
    Activity m_activity;
    Handler m_hndMain;
    ServerManager m_objServer;

    /**
     * The request code is set by SetParams and picks the branch in BuildRequest and ReadReply. It
     * also ends the URL, so code 6 posts to WSAddress followed by 6. jRequest gains fields in
     * onPreExecute and doInBackground, and jReply is set only once the body has parsed as JSON.
     */
    int nRequest;
    JSONObject jRequest = new JSONObject();
    JSONObject jReply;

    /**
     * These are the options for request 6 (failed audits, audits by bar, month, object type, audit
     * types) and the report type for requests 7, 13 and 14. Set them before execute, because
     * BuildRequest reads them when the task starts.
     */
    public boolean bFetchFailedAudit = false;
    public boolean bFetchAuditByBar = false;
    public int nMonth = 0;
    public String strObjectType = "";
    public String strAuditTypes = "";
    public int nReportType = 0;

    /**
     * Only SetError fills this error state, and nothing sets bResultOK back to true. Once an error
     * is recorded, any later execute on this instance skips the HTTP exchange, so each request
     * needs a fresh instance.
     */
    boolean bResultOK = true;
    String strLastError = "";
    String strLastErrorDebug = "";
    int nLastErrorType = 0;
    Exception lastException = null;

    public ServerComm(Activity activity, Handler hndMain, ServerManager objServer)
    {
        m_activity = activity;
        m_hndMain = hndMain;
        m_objServer = objServer;
    }

    public void SetParams(int nRequest)
    {
        this.nRequest = nRequest;
    }

    public boolean isResultOK()
    {
        return bResultOK;
    }

    public String GetLastError()
    {
        return strLastError;
    }

    public int GetLastErrorType()
    {
        return nLastErrorType;
    }

    public Exception GetLastException()
    {
        return lastException;
    }

    public String GetLastErrorDebug()
    {
        return strLastErrorDebug;
    }

    /**
     * Records the failure kind, message and exception, and keeps the stack trace text for
     * GetLastErrorDebug. When the server itself reported the error, callers pass null and the
     * debug text stays empty.
     */
    void SetError(int nType, String strError, Exception e)
    {
        bResultOK = false;
        nLastErrorType = nType;
        strLastError = strError;
        lastException = e;
        strLastErrorDebug = e != null ? Log.getStackTraceString(e) : "";
    }

    /**
     * Holds the running task. execute builds a new AsyncTask on each call because an AsyncTask
     * instance can be executed only once.
     */
    AsyncTask<String, Void, Boolean> task;

    public void execute(String[] arParams)
    {
        // Each phase forwards to the method of the same name below, so onPreExecute and
        // onPostExecute run on the UI thread and doInBackground runs on a worker thread.
        task = new AsyncTask<String, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                ServerComm.this.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... arParams)
            {
                return ServerComm.this.doInBackground(arParams);
            }

            @Override
            protected void onPostExecute(Boolean bOK)
            {
                ServerComm.this.onPostExecute(bOK);
            }
        };
        // The parameters reach doInBackground unchanged, and only request 1 reads them.
        task.execute(arParams);
    }

    void onPreExecute()
    {
        try
        {
            // UserID goes into every body, ahead of the fields specific to the request.
            jRequest.put("UserID", m_objServer.nUserId);
            BuildRequest(jRequest);
        }
        catch (Exception e)
        {
            // A failure here leaves bResultOK false, so doInBackground returns at once without
            // connecting and onPostExecute only notifies the handler.
            SetError(ERROR_CONNECTION, "" + e.getMessage(), e);
        }
    }

    /** The dashboard's filter values by name: those shown and those always sent. */
    JSONObject Filters() throws Exception
    {
        // A filter is sent when it is shown or marked always present. For example, a hidden filter
        // with bAlwaysPresent set still goes in, while a hidden one without it is left out.
        JSONObject jFilters = new JSONObject();
        for (DashboardFilter filter : m_objServer.filters)
        {
            if (!filter.bHide || filter.bAlwaysPresent)
                jFilters.put(filter.strFilterName, filter.GetFilterValue());
        }
        return jFilters;
    }

    void BuildRequest(JSONObject jReq) throws Exception
    {
        // Codes without a branch send only UserID. Each branch reads state the caller prepared
        // beforehand, such as the current audit, the selected task or the scanned tag. A null
        // current audit or tag info makes it throw, and onPreExecute records that as an error.
        switch (nRequest)
        {
            case 1:
                jReq.put("User", m_objServer.UserName);
                break;
            case 4:
            case 5:
            case 10:
                // Requests 4, 5 and 10 describe the current audit and where it takes place. TaskID
                // is 0 when no task is tied to the audit, and only request 5 adds the answers.
                AuditInfo audit = m_objServer.currAuditInfo;
                jReq.put("AuditID", audit.nId);
                jReq.put("ClientID", m_objServer.GetActiveClient().nId);
                jReq.put("ObjectID", m_objServer.GetActiveObject().nId);
                jReq.put("MultitargetID", audit.nMultitargetID);
                jReq.put("RiskAreaID", audit.nRiskAreaId);
                jReq.put("LocationID", audit.nLocationsId);
                jReq.put("FloorID", audit.nLocationsFloorId);
                jReq.put("TaskID", m_objServer.curTaskForAudit != null ? m_objServer.curTaskForAudit.nId : 0);
                if (nRequest == 5)
                    PutAnswers(jReq);
                break;
            case 6:
                // A dashboard row lists the audits it counts: those of its client, by the same filters.
                boolean bReportRow = Globals.activity.reportOpen != null && (bFetchFailedAudit || bFetchAuditByBar);
                jReq.put("ClientID", bReportRow ? Globals.activity.reportOpen.nClientID : m_objServer.GetActiveClient().nId);
                if (bReportRow)
                    jReq.put("Filters", Filters());
                // ObjectID is sent only for a plain list; with either flag set, or with no active
                // object (index below 0), it is 0. For example, a report row with
                // bFetchFailedAudit set sends the report's client, its filters and ObjectID 0.
                jReq.put("ObjectID", m_objServer.nActiveObjectIndex >= 0 && !bFetchAuditByBar && !bFetchFailedAudit ? m_objServer.GetActiveObject().nId : 0);
                jReq.put("Failed", bFetchFailedAudit);
                jReq.put("ByBar", bFetchAuditByBar);
                jReq.put("Month", nMonth);
                // Year comes from the dashboard filter named Year, not from a field of this class.
                jReq.put("Year", m_objServer.GetFilterValueByName("Year"));
                jReq.put("AuditTypes", strAuditTypes);
                jReq.put("ObjectType", strObjectType);
                break;
            case 8:
                jReq.put("AuditID", m_objServer.GetActiveAudit(false).nId);
                break;
            case 7:
            case 13:
            case 14:
                jReq.put("ClientID", m_objServer.GetActiveClient().nId);
                jReq.put("ReportType", nReportType);
                jReq.put("Filters", Filters());
                break;
            case 9:
                // Request 9 reads static fields of BarcodeReaderAssistant. The remedial action and
                // comment are sent only when the result is 0.
                jReq.put("BinID", BarcodeReaderAssistant.nBinID);
                jReq.put("Result", BarcodeReaderAssistant.nAuditResult);
                if (BarcodeReaderAssistant.nAuditResult == 0)
                {
                    jReq.put("RemedialAction", BarcodeReaderAssistant.RemedialAction.getText().toString());
                    jReq.put("Comment", BarcodeReaderAssistant.Comment.getText().toString());
                }
                // Each photo file is read whole and Base64-encoded without line breaks, in list
                // order. If any file cannot be read, this throws and the request is not sent.
                JSONArray jPhotos = new JSONArray();
                for (File filePhoto : Globals.activity.barcodeReader.arFilePhotImg)
                    jPhotos.put(Base64.encodeToString(Files.readAllBytes(filePhoto.toPath()), Base64.NO_WRAP));
                jReq.put("Photos", jPhotos);
                break;
            case 11:
                jReq.put("Email", m_objServer.strRecoverPassMail);
                break;
            case 12:
                jReq.put("RecoverUserID", m_objServer.nRecoverPassUserID);
                jReq.put("Code", m_objServer.strRecoverPassCode);
                jReq.put("NewPassword", m_objServer.strNewPassword);
                break;
            case 16:
                jReq.put("Subject", m_objServer.supportSubject);
                jReq.put("Message", m_objServer.supportMessage);
                break;
            case 17:
                jReq.put("Description", m_objServer.lastError.ErrorDescription);
                jReq.put("Exception", m_objServer.lastError.strException);
                jReq.put("UserName", m_objServer.lastError.strUserName);
                break;
            case 18:
                jReq.put("TagID", m_objServer.strTagID);
                break;
            case 19:
                NfcTagInfo tag = m_objServer.tagInfo;
                jReq.put("TagID", m_objServer.strTagID);
                jReq.put("CustomerID", tag.strCustomerID);
                jReq.put("ObjectID", tag.strObjectID);
                jReq.put("TagType", tag.strTagType);
                jReq.put("MultitargetID", tag.nMultitargetID);
                jReq.put("RiskAreaID", tag.nRiskAreaID);
                jReq.put("LocationID", tag.nLocationID);
                jReq.put("Cafs", CafValues(tag.arTagCafs));
                break;
            case 21:
                jReq.put("TagID", m_objServer.strTagID);
                jReq.put("Result", m_objServer.tagInfo.nQueryResult);
                break;
            case 20:
                // Request 20 sends the active task's fields as name-value pairs through
                // TaskFieldValues.
                jReq.put("TaskID", m_objServer.GetActiveTask().nId);
                jReq.put("Cafs", TaskFieldValues(m_objServer.GetActiveTask().arTaskCafs));
                break;
            case 23:
                TaskInfo taskNew = Globals.activity.taskNew;
                jReq.put("ClientID", taskNew.nClientID);
                jReq.put("ObjectID", taskNew.nObjectID);
                jReq.put("AssigneeID", taskNew.nAssigneeUserID);
                jReq.put("Subject", taskNew.Subject);
                jReq.put("DueDate", taskNew.dueDate);
                jReq.put("ForAudit", taskNew.bForAudit);
                // A new task takes its fields from arCTFsToSend, which is the list that the reply
                // to request 24 fills.
                jReq.put("Cafs", TaskFieldValues(m_objServer.arCTFsToSend));
                break;
            case 24:
                jReq.put("ClientID", m_objServer.GetActiveClient().nId);
                break;
            case 126:
                // nSelectedTask must index arTasks, and the reply to request 126 later writes
                // details into that same list entry.
                jReq.put("TaskID", m_objServer.arTasks.get(m_objServer.nSelectedTask).nId);
                break;
            case 30:
                jReq.put("TagID", m_objServer.strTagID);
                jReq.put("LocationID", m_objServer.tagInfo.nLocationID);
                jReq.put("SubLocationID", m_objServer.tagInfo.nSubLocationID);
                // Request 30 takes its field values from the static list of TagCafsAudit_Dialog,
                // not from the tag info.
                jReq.put("Cafs", CafValues(TagCafsAudit_Dialog.arCafs));
                break;
        }
    }

    /** The answers of the active groups, the audit fields and the score rules' adjustment. */
    void PutAnswers(JSONObject jReq) throws Exception
    {
        // Only active groups contribute, and each question becomes one entry holding its group ID,
        // question ID and answer. For example, two active groups of three questions each give six
        // entries.
        ObjectInfo obj = m_objServer.GetActiveObject();
        JSONArray jAnswers = new JSONArray();
        for (QuestionGroup group : obj.arqGroups)
        {
            if (!group.bIsActive)
                continue;
            for (QuestionInfo question : group.arQuestion)
            {
                JSONObject jAnswer = new JSONObject();
                jAnswer.put("GroupID", group.nUniqueID);
                jAnswer.put("QuestionID", question.nId);
                jAnswer.put("Answer", question.nAnswer);
                jAnswers.put(jAnswer);
            }
        }
        jReq.put("Answers", jAnswers);
        jReq.put("Cafs", CafValues(obj.arCafs));

        int nScoreDif = 0;
        // ScoreDif is the sum of every rule's adjustment, and each rule receives the whole group
        // array, active or not. For example, rules returning -2 and 5 send 3.
        for (QuestionScoreRule rule : obj.arScoreRules)
            nScoreDif += rule.GetScoreDif(obj.arqGroups);
        jReq.put("ScoreDif", nScoreDif);
    }

    /** The fields' values under their names; a double dropdown's second value under its own. */
    static JSONObject CafValues(ArrayList<CustomAuditField> arCafs) throws Exception
    {
        JSONObject jCafs = new JSONObject();
        // A null list yields an empty object. The second value goes in only when strValue2Name is
        // non-empty. A name reused by a later field replaces the earlier value, because
        // JSONObject.put overwrites.
        for (int nCaf = 0; arCafs != null && nCaf < arCafs.size(); nCaf++)
        {
            CustomAuditField caf = arCafs.get(nCaf);
            jCafs.put(caf.strValueName, caf.GetValue());
            if (caf.strValue2Name != null && caf.strValue2Name.length() > 0)
                jCafs.put(caf.strValue2Name, caf.GetValue2());
        }
        return jCafs;
    }

    Boolean doInBackground(String[] arParams)
    {
        // A failure recorded while building the body stops here, before any connection is opened.
        if (!bResultOK)
            return false;
        try
        {
            // Index 1 of the parameters is the password and index 2 the persistence flag; index 0
            // is not read.
            if (nRequest == 1)
            {
                jRequest.put("Password", arParams[1]);
                jRequest.put("Persistent", arParams[2]);
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(m_objServer.WSAddress + nRequest).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting may take up to 10 seconds and each read up to 30 seconds. A timeout
            // throws and is recorded as a connection error.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = conn.getOutputStream())
            {
                os.write(jRequest.toString().getBytes(StandardCharsets.UTF_8));
            }

            // A status of 400 or above still yields a body, taken from the error stream. A server
            // error reply carrying ok false and a message is therefore read like any other reply.
            InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] arBuffer = new byte[8192];
            int nRead;
            // The loop stops when read returns 0 or -1, so the whole body is collected before it
            // is decoded as UTF-8.
            while ((nRead = is.read(arBuffer)) > 0)
                bos.write(arBuffer, 0, nRead);
            is.close();
            conn.disconnect();

            // A body that is not JSON throws here and counts as a connection error. A missing ok
            // counts as false, and a missing error text becomes Unknown error.
            jReply = new JSONObject(bos.toString("UTF-8"));
            if (!jReply.optBoolean("ok", false))
            {
                SetError(ERROR_SERVER, jReply.optString("error", "Unknown error"), null);
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            SetError(ERROR_CONNECTION, "" + e.getMessage(), e);
            return false;
        }
    }

    void onPostExecute(Boolean bOK)
    {
        // ReadReply runs only after a successful exchange. If the reply lacks a required field,
        // the exception becomes an ERROR_SERVER message prefixed with Invalid reply.
        if (bOK)
        {
            try
            {
                ReadReply(jReply);
            }
            catch (Exception e)
            {
                SetError(ERROR_SERVER, "Invalid reply: " + e.getMessage(), e);
            }
        }

        // The handler is told on success and failure alike, with what set to the request code. It
        // must therefore check isResultOK before using the server manager's data.
        if (m_hndMain != null)
            m_hndMain.sendEmptyMessage(nRequest);
    }

    void ReadReply(JSONObject jRep) throws Exception
    {
        // Each branch writes the reply into the server manager, and codes without a branch only
        // confirm success. get calls require the field and throw when it is absent. opt calls fall
        // back to 0, false, an empty string or the stated default.
        switch (nRequest)
        {
            case 1:
                m_objServer.nUserId = jRep.getInt("UserID");
                m_objServer.strUserName = jRep.getString("UserName");
                m_objServer.nUserRights = jRep.optInt("UserRights");
                m_objServer.UserEmail = jRep.optString("Email");
                m_objServer.strTopicName = jRep.optString("Topic");
                m_objServer.mapUserConfig = ReadStringMap(jRep.optJSONObject("UserConfig"));
                // bLoggedIn is set last, so it stays false if reading any earlier required field
                // throws.
                m_objServer.bLoggedIn = true;
                break;
            case 25:
            case 125:
                ReadClients(jRep.getJSONArray("Clients"));
                break;
            case 11:
                m_objServer.strRecoverPassCode = jRep.getString("Code");
                m_objServer.nRecoverPassUserID = jRep.getInt("RecoverUserID");
                break;
            case 4:
            case 10:
                m_objServer.currAuditInfo.nId = jRep.getInt("AuditID");
                m_objServer.strAuditStarted = jRep.optString("AuditStarted");
                // Every group of the active object is switched off, then switched on again if its
                // unique ID appears in ActiveGroups. For example, IDs [3, 7] activate groups 3 and
                // 7 and deactivate group 5.
                JSONArray jActive = jRep.getJSONArray("ActiveGroups");
                for (QuestionGroup group : m_objServer.GetActiveObject().arqGroups)
                {
                    group.bIsActive = false;
                    for (int nGr = 0; nGr < jActive.length(); nGr++)
                        group.bIsActive |= jActive.getInt(nGr) == group.nUniqueID;
                }
                break;
            case 6:
                m_objServer.arAudits = ReadAudits(jRep.getJSONArray("Audits"));
                break;
            case 7:
            case 14:
                JSONArray jReports = jRep.getJSONArray("Reports");
                // The report list is cleared and refilled in reply order. If an entry is bad, the
                // list keeps only the reports read before it.
                m_objServer.arReports.clear();
                for (int nRep = 0; nRep < jReports.length(); nRep++)
                {
                    JSONObject jReport = jReports.getJSONObject(nRep);
                    CReport report = new CReport();
                    report.strName = jReport.getString("strName");
                    report.nClientID = jReport.getInt("nClientID");
                    report.nMonth = jReport.optInt("nMonth");
                    report.nType = jReport.optInt("nType");
                    report.strObjectType = jReport.optString("strObjectType");
                    report.bFailed = jReport.optBoolean("bFailed");
                    report.nCount = jReport.getInt("nCount");
                    report.fAverage = (float) jReport.getDouble("fAverage");
                    m_objServer.arReports.add(report);
                }
                break;
            case 13:
                JSONObject jMonths = jRep.getJSONObject("Months");
                // Each month key is parsed to an integer and maps to that month's audits, read by
                // ReadAudits. A non-numeric key throws.
                m_objServer.mapSantanderAuditInfo = new LinkedHashMap<>();
                for (Iterator<String> it = jMonths.keys(); it.hasNext(); )
                {
                    String strMonth = it.next();
                    m_objServer.mapSantanderAuditInfo.put(Integer.parseInt(strMonth), ReadAudits(jMonths.getJSONArray(strMonth)));
                }
                break;
            case 8:
                m_objServer.strVodafonePdfUrl = jRep.getString("PdfUrl");
                break;
            case 22:
                JSONArray jTasks = jRep.getJSONArray("Tasks");
                // arTasks is replaced by a new list, so an nSelectedTask chosen before this reply
                // may now point at a different task.
                m_objServer.arTasks = new ArrayList<>();
                for (int nTask = 0; nTask < jTasks.length(); nTask++)
                {
                    JSONObject jTask = jTasks.getJSONObject(nTask);
                    TaskInfo task = new TaskInfo();
                    task.nId = jTask.getInt("nId");
                    task.nClientID = jTask.getInt("nClientID");
                    task.nObjectID = jTask.getInt("nObjectID");
                    task.nLocationID = jTask.optInt("nLocationID", -1);
                    task.nAssigneeUserID = jTask.getInt("nAssigneeUserID");
                    task.BatchNumber = jTask.optInt("BatchNumber");
                    task.bCompleted = jTask.optBoolean("bCompleted");
                    task.bForAudit = jTask.optBoolean("bForAudit");
                    task.Subject = jTask.getString("Subject");
                    task.strTitle = jTask.optString("strTitle");
                    task.dueDate = jTask.optString("dueDate");
                    m_objServer.arTasks.add(task);
                }
                break;
            case 24:
                // Request 24 supplies the assignee choices and the field list that request 23
                // later sends back.
                m_objServer.mapUsersForTask = ReadTwoWayMap(jRep.getJSONObject("Users"));
                m_objServer.arCTFsToSend = ReadTaskFields(jRep.getJSONArray("TaskFields"));
                break;
            case 126:
                JSONObject jDetails = jRep.getJSONObject("Task");
                // The details are written into the entry chosen by nSelectedTask. If Groups,
                // Images or Fields are absent, the matching list is left empty.
                TaskInfo taskSelected = m_objServer.arTasks.get(m_objServer.nSelectedTask);
                taskSelected.CreatedBy = jDetails.optString("CreatedBy");
                taskSelected.Customer = jDetails.optString("Customer");
                taskSelected.Object = jDetails.optString("Object");
                taskSelected.Location = jDetails.optString("Location");
                taskSelected.Target = jDetails.optString("Target");
                taskSelected.Area = jDetails.optString("Area");
                taskSelected.arGroupViews = new ArrayList<>();
                JSONArray jTaskGroups = jDetails.optJSONArray("Groups");
                for (int nGr = 0; jTaskGroups != null && nGr < jTaskGroups.length(); nGr++)
                    taskSelected.arGroupViews.add(new CustomTaskGroupView(jTaskGroups.getJSONObject(nGr), jTaskGroups.getJSONObject(nGr).getInt("nGroupID")));
                taskSelected.arTaskCafs = ReadTaskFields(jDetails.optJSONArray("Fields"));
                taskSelected.arImageUrls = new ArrayList<>();
                JSONArray jImages = jDetails.optJSONArray("Images");
                for (int nImage = 0; jImages != null && nImage < jImages.length(); nImage++)
                    taskSelected.arImageUrls.add(jImages.getString(nImage));
                break;
            case 18:
                JSONObject jTag = jRep.getJSONObject("Tag");
                NfcTagInfo tag = new NfcTagInfo();
                // An action name the enum does not define throws, which makes the reply invalid. A
                // valid tag replaces tagInfo, and calTagScanTime is set to the current time.
                tag.action = ServerManager.TagActions.valueOf(jTag.getString("action"));
                tag.nClientID = jTag.optInt("nClientID");
                tag.nObjectID = jTag.optInt("nObjectID");
                tag.nLocationID = jTag.optInt("nLocationID", -1);
                tag.nSubLocationID = jTag.optInt("nSubLocationID");
                tag.nMultitargetID = jTag.optInt("nMultitargetID");
                tag.nRiskAreaID = jTag.optInt("nRiskAreaID");
                tag.strTagType = jTag.optString("strTagType");
                tag.strMessage = jTag.optString("strMessage");
                m_objServer.tagInfo = tag;
                m_objServer.calTagScanTime = Calendar.getInstance();
                break;
        }
    }

    AuditInfo[] ReadAudits(JSONArray jAudits) throws Exception
    {
        // nTreeIndex is the audit's position in the reply, starting at 0.
        AuditInfo[] arAudits = new AuditInfo[jAudits.length()];
        for (int nA = 0; nA < jAudits.length(); nA++)
        {
            JSONObject jAudit = jAudits.getJSONObject(nA);
            AuditInfo audit = new AuditInfo();
            audit.nId = jAudit.getInt("nId");
            audit.nObjectId = jAudit.getInt("nObjectId");
            audit.nTreeIndex = nA;
            audit.nLocationsId = jAudit.optInt("nLocationsId", -1);
            audit.nMultitargetID = jAudit.optInt("nMultitargetID", -1);
            audit.nRiskAreaId = jAudit.optInt("nRiskAreaId", -1);
            audit.nTypeOfClean = jAudit.optInt("nTypeOfClean");
            audit.strDate = jAudit.optString("strDate");
            audit.strName = jAudit.optString("strName");
            audit.strNote = jAudit.optString("strNote");
            audit.strUserName = jAudit.optString("strUserName");
            audit.fScore = (float) jAudit.optDouble("fScore", 0);
            // The field values are sized to the owning object's field count, or to 0 when the
            // object is unknown. For an object with 3 fields, a reply with 5 values keeps the
            // first 3, while a reply with 2 leaves the third null, as a JSON null also does.
            ObjectInfo obj = m_objServer.GetObjectByIDFromAll(audit.nObjectId);
            JSONArray jVals = jAudit.optJSONArray("arCafVals");
            audit.arCafVals = new String[obj != null ? obj.arCafs.size() : 0];
            for (int nCaf = 0; jVals != null && nCaf < jVals.length() && nCaf < audit.arCafVals.length; nCaf++)
                audit.arCafVals[nCaf] = jVals.isNull(nCaf) ? null : jVals.getString(nCaf);
            JSONObject jAnswers = jAudit.optJSONObject("mapAnswers");
            // Answers are keyed by the integer value of each key. When the map is absent, the loop
            // walks an empty iterator and adds no answers.
            for (Iterator<String> it = jAnswers != null ? jAnswers.keys() : new ArrayList<String>().iterator(); it.hasNext(); )
            {
                String strKey = it.next();
                audit.mapAnswers.put(Integer.parseInt(strKey), jAnswers.getInt(strKey));
            }
            arAudits[nA] = audit;
        }
        return arAudits;
    }

    void ReadClients(JSONArray jClients) throws Exception
    {
        // Both client collections are rebuilt in reply order. Entry i of arClients and of
        // arClientNames therefore describe the same client, whose nTreeIndex is i.
        m_objServer.arClients = new ClientInfo[jClients.length()];
        m_objServer.arClientNames = new ArrayList<>();
        for (int nCl = 0; nCl < jClients.length(); nCl++)
        {
            JSONObject jCl = jClients.getJSONObject(nCl);
            ClientInfo client = new ClientInfo();
            client.nId = jCl.getInt("nId");
            client.nTreeIndex = nCl;
            client.nType = jCl.optInt("nType");
            client.strName = jCl.getString("strName");
            client.strCity = jCl.optString("strCity");
            client.strAddress = jCl.optString("strAddress");
            client.bHaveClientOption = jCl.optBoolean("bHaveClientOption");
            client.bLoydsDashboard = jCl.optBoolean("bLoydsDashboard");
            client.bSantanderDashboard = jCl.optBoolean("bSantanderDashboard");
            client.mapClientConfig = ReadStringMap(jCl.optJSONObject("mapClientConfig"));
            client.mapAuditTypesNames = ReadIntMap(jCl.optJSONObject("mapAuditTypesNames"));
            // mapAdditionalAuditTypes is assigned only when the key is present. The config and
            // type-name maps above instead become empty maps when absent.
            if (jCl.has("mapAdditionalAuditTypes"))
                client.mapAdditionalAuditTypes = ReadIntMap(jCl.getJSONObject("mapAdditionalAuditTypes"));
            client.mapMultiTargets = ReadTwoWayMap(jCl.optJSONObject("mapMultiTargets"));
            // bHaveMultiTargets follows presence, not size: an empty mapMultiTargets object still
            // counts, because ReadTwoWayMap returns null only when the object is absent.
            client.bHaveMultiTargets = client.mapMultiTargets != null;
            JSONArray jPeriods = jCl.optJSONArray("arDatePeriods");
            for (int nPeriod = 0; jPeriods != null && nPeriod < jPeriods.length(); nPeriod++)
            {
                DatePeriodInfo period = new DatePeriodInfo();
                period.nId = jPeriods.getJSONObject(nPeriod).getInt("nId");
                period.strName = jPeriods.getJSONObject(nPeriod).getString("strName");
                client.arDatePeriods.add(period);
            }
            JSONObject jTagTypes = jCl.optJSONObject("mapTagTypes");
            if (jTagTypes != null)
            {
                for (Iterator<String> it = jTagTypes.keys(); it.hasNext(); )
                {
                    String strType = it.next();
                    // Each tag type maps to its own field list, read by ReadCafs.
                    client.mapTagTypes.put(strType, ReadCafs(jTagTypes.getJSONArray(strType)));
                }
            }

            // The city list starts with the City string framed by dashes, followed by each
            // distinct object city in order of first appearance. For example, objects in A, B and
            // A give [header, A, B].
            client.arCities.add("--- " + m_activity.getString(R.string.City) + " ---");
            JSONArray jObjects = jCl.getJSONArray("arObjects");
            client.arObjects = new ObjectInfo[jObjects.length()];
            for (int nObj = 0; nObj < jObjects.length(); nObj++)
            {
                client.arObjects[nObj] = ReadObject(jObjects.getJSONObject(nObj));
                // nTreeIndex is set after ReadObject returns and gives the object's position
                // within this client.
                client.arObjects[nObj].nTreeIndex = nObj;
                if (!client.arCities.contains(client.arObjects[nObj].strCity))
                    client.arCities.add(client.arObjects[nObj].strCity);
            }

            m_objServer.arClients[nCl] = client;
            m_objServer.arClientNames.add(client.strName);
        }
    }

    ObjectInfo ReadObject(JSONObject jObj) throws Exception
    {
        ObjectInfo obj = new ObjectInfo();
        obj.nId = jObj.getInt("nId");
        obj.strName = jObj.getString("strName");
        obj.strCity = jObj.optString("strCity");
        obj.strAddress = jObj.optString("strAddress");
        obj.mapAuditConfig = ReadStringMap(jObj.optJSONObject("mapAuditConfig"));
        // mapCustomLocation stays null when absent, but becomes an empty map when present and
        // empty.
        if (jObj.has("mapCustomLocation"))
            obj.mapCustomLocation = ReadIntMap(jObj.getJSONObject("mapCustomLocation"));
        JSONObject jFloors = jObj.optJSONObject("mapLocationFloors");
        if (jFloors != null)
        {
            // Outer keys are parsed to integers, and each holds an integer-keyed map of names read
            // by ReadIntMap.
            obj.mapLocationFloors = new LinkedHashMap<>();
            for (Iterator<String> it = jFloors.keys(); it.hasNext(); )
            {
                String strKey = it.next();
                obj.mapLocationFloors.put(Integer.parseInt(strKey), ReadIntMap(jFloors.getJSONObject(strKey)));
            }
        }
        obj.mapMultiTargets = ReadTwoWayMap(jObj.optJSONObject("mapMultiTargets"));
        JSONObject jAreas = jObj.optJSONObject("mapRiskAreas");
        if (jAreas != null)
        {
            // Risk areas form two levels: an integer key leading to a two-way map of integer IDs
            // and names.
            obj.mapRiskAreas = new TwoWayHashmap<>();
            for (Iterator<String> it = jAreas.keys(); it.hasNext(); )
            {
                String strKey = it.next();
                obj.mapRiskAreas.put(Integer.parseInt(strKey), ReadTwoWayMap(jAreas.getJSONObject(strKey)));
            }
        }
        obj.arCafs = ReadCafs(jObj.optJSONArray("arCafs"));
        JSONObject jSubLocationCafs = jObj.optJSONObject("mapSubLocationCafs");
        for (Iterator<String> it = jSubLocationCafs != null ? jSubLocationCafs.keys() : new ArrayList<String>().iterator(); it.hasNext(); )
        {
            String strKey = it.next();
            // Sub-location fields go into the server manager's single shared map, not into this
            // object, so every object read adds its keys to that one map.
            m_objServer.mapCafsToSubLocation.put(Integer.parseInt(strKey), ReadCafs(jSubLocationCafs.getJSONArray(strKey)));
        }
        JSONArray jRules = jObj.optJSONArray("arScoreRules");
        for (int nRule = 0; jRules != null && nRule < jRules.length(); nRule++)
            obj.arScoreRules.add(new QuestionScoreRule(jRules.getJSONObject(nRule)));

        JSONArray jGroups = jObj.optJSONArray("arqGroups");
        // With no groups the array is empty, so the loop never touches the null jGroups.
        obj.arqGroups = new QuestionGroup[jGroups != null ? jGroups.length() : 0];
        for (int nGr = 0; nGr < obj.arqGroups.length; nGr++)
        {
            JSONObject jGr = jGroups.getJSONObject(nGr);
            QuestionGroup group = new QuestionGroup();
            group.nUniqueID = jGr.getInt("nUniqueID");
            group.strName = jGr.optString("strName");
            JSONArray jQuestions = jGr.getJSONArray("arQuestion");
            group.arQuestion = new QuestionInfo[jQuestions.length()];
            for (int nQ = 0; nQ < jQuestions.length(); nQ++)
            {
                JSONObject jQ = jQuestions.getJSONObject(nQ);
                QuestionInfo question = new QuestionInfo();
                question.nId = jQ.getInt("nId");
                // nUniqueID falls back to nId when the reply omits it.
                question.nUniqueID = jQ.optInt("nUniqueID", question.nId);
                question.strText = jQ.optString("strText");
                question.arQuestionCafs = ReadCafs(jQ.optJSONArray("arQuestionCafs"));
                group.arQuestion[nQ] = question;
            }
            obj.arqGroups[nGr] = group;
        }
        return obj;
    }

    static ArrayList<CustomAuditField> ReadCafs(JSONArray jCafs) throws Exception
    {
        ArrayList<CustomAuditField> arCafs = new ArrayList<>();
        for (int nCaf = 0; jCafs != null && nCaf < jCafs.length(); nCaf++)
        {
            JSONObject jCaf = jCafs.getJSONObject(nCaf);
            CustomAuditField caf = new CustomAuditField(CustomAuditField.Types.valueOf(jCaf.getString("Type")), jCaf.getString("strLabel"), ReadTwoWayMap(jCaf.optJSONObject("mapValues")), jCaf.optBoolean("bMandatory"));
            // strValueName falls back to the label when absent, and CafValues sends each value
            // under this name.
            caf.strValueName = jCaf.optString("strValueName", caf.strLabel);
            arCafs.add(caf);
        }
        return arCafs;
    }

    static JSONObject TaskFieldValues(ArrayList<CustomTaskField> arFields) throws Exception
    {
        JSONObject jFields = new JSONObject();
        for (CustomTaskField field : arFields)
            jFields.put(field.strValueName, field.Value != null ? field.Value : "");
        return jFields;
    }

    static ArrayList<CustomTaskField> ReadTaskFields(JSONArray jFields) throws Exception
    {
        ArrayList<CustomTaskField> arFields = new ArrayList<>();
        for (int nField = 0; jFields != null && nField < jFields.length(); nField++)
        {
            JSONObject jField = jFields.getJSONObject(nField);
            // The type name must match a CustomTaskField.Types constant, and strLabel and
            // strValueName are required. Otherwise the exception fails the whole reply.
            CustomTaskField field = new CustomTaskField(CustomTaskField.Types.valueOf(jField.getString("Type")), jField.getString("strLabel"), null, jField.getString("strValueName"), jField.optBoolean("bMandatory"));
            field.nGroupID = jField.optInt("nGroupID");
            field.bIsHidden = jField.optBoolean("bIsHidden");
            // Value becomes an empty string when the reply omits it.
            field.Value = jField.optString("Value");
            arFields.add(field);
        }
        return arFields;
    }

    static LinkedHashMap<String, String> ReadStringMap(JSONObject jMap) throws Exception
    {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // An absent object gives an empty map, and every value is read as a string.
        for (Iterator<String> it = jMap != null ? jMap.keys() : new ArrayList<String>().iterator(); it.hasNext(); )
        {
            String strKey = it.next();
            map.put(strKey, jMap.getString(strKey));
        }
        return map;
    }

    static LinkedHashMap<Integer, String> ReadIntMap(JSONObject jMap) throws Exception
    {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
        for (Iterator<String> it = jMap != null ? jMap.keys() : new ArrayList<String>().iterator(); it.hasNext(); )
        {
            String strKey = it.next();
            // Keys must be decimal integers, or Integer.parseInt throws and fails the reply.
            map.put(Integer.parseInt(strKey), jMap.getString(strKey));
        }
        return map;
    }

    static TwoWayHashmap<Integer, String> ReadTwoWayMap(JSONObject jMap) throws Exception
    {
        // Unlike ReadStringMap and ReadIntMap, an absent object yields null. ReadClients relies on
        // that to set bHaveMultiTargets.
        if (jMap == null)
            return null;
        TwoWayHashmap<Integer, String> map = new TwoWayHashmap<>();
        for (Iterator<String> it = jMap.keys(); it.hasNext(); )
        {
            String strKey = it.next();
            map.put(Integer.parseInt(strKey), jMap.getString(strKey));
        }
        return map;
    }
}
