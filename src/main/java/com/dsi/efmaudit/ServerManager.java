/*
 * Holds a user's session state and starts every server request this class makes. That state covers
 * the loaded clients and their objects, audits, tasks, NFC tag data and dashboard filters. Each
 * request method replaces serverComm with a new ServerComm built from the stored activity and a
 * handler, selects the operation with SetParams and calls execute, so isResultOK and GetLastError
 * only reflect the latest request. Choosing a client, object, audit or task stores a position into
 * arClients, a client's arObjects, arAudits or arTasks, and the GetActive methods read those
 * positions back. The search methods rewrite nTreeIndex on clients, objects and audits, and the
 * tree-index lookups match against those values afterwards. Dashboard filters are built into the
 * shared filters list, hidden or shown by the toggle methods, and laid out into wrapping rows by
 * GetFilters.
 */
package com.dsi.efmaudit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dsi.efmaudit.DataModels.AmazonPerWeekTableData;
import com.dsi.efmaudit.DataModels.ManagersDashboardData;
import com.dsi.efmaudit.DataModels.NewsInfo;
import com.dsi.efmaudit.DataModels.NfcTagInfo;
import com.dsi.efmaudit.DataModels.ParliamentV2DashData;
import com.dsi.efmaudit.DataModels.SantanderV3TableData;
import com.dsi.efmaudit.DataModels.UniversalBarChartData;
import com.dsi.efmaudit.DataModels.UniversalTableData;
import com.dsi.efmaudit.custom.CustomAuditField;
import com.dsi.efmaudit.custom.CustomTaskField;
import com.dsi.efmaudit.custom.DashboardFilter;
import com.dsi.efmaudit.custom.TwoWayHashmap;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The transient fields (serverComm, m_hndMain, m_activity, objManagersDashboardData) are left out
 * when an instance is serialized and come back null in a deserialized copy. isResultOK,
 * GetLastError and GetLastException accept a null serverComm, but GetLastErrorType does not.
 */
public class ServerManager implements Serializable
{
    ArrayList <File> arFilePhotImg;
    /**
     * Declared as a HashMap keyed by an integer, but the constructor stores a TwoWayHashmap here,
     * which is accepted because it is assignable to HashMap.
     */
    HashMap <Integer, File> mapFileSignImg;
    ArrayList <Bitmap> arPhotImg;
    /**
     * Emptied by GetManagersReports, GetAllReports and RefreshReports just before each of them
     * starts its request, so the list only holds results from the latest report request.
     */
    ArrayList <CReport> arReports;

    public ArrayList <String> arClientNames = new ArrayList<>();

    String UserName = "";
    String strNote = "";
    String strEmailToSend = "";
    String strSignedBy = "";
    public NfcTagInfo startAuditTagInfo;
    /**
     * StartAuditByTag reads nClientID, nObjectID, nLocationID, nMultitargetID and nRiskAreaID from
     * this field, so it must be set before that call. ResetData sets it back to null.
     */
    public NfcTagInfo tagInfo;

    public ArrayList <NewsInfo> arNews;

    /**
     * Most lookups loop over this array without a null check. SignOut sets it to null, so after
     * signing out the client list has to be loaded again before any of those lookups run.
     */
    public ClientInfo[] arClients;
    /**
     * nActiveAuditIndex stores a position in this array. GetAuditsFiltered writes each audit's
     * nTreeIndex, and the tree-index lookups below match against that value.
     */
    public AuditInfo[] arAudits;

    public int nUserId;
    public String strUserName;
    public String strPassword;
    public int nUserRights;
    /**
     * Replaced by InitializeDashboard and InitializeManagerDashboard. The name lookups return
     * null, "", -1 or false while it is null, but GetFilters and the show/hide methods loop over
     * it directly, so it must be built first.
     */
    public List <DashboardFilter> filters;
    List <DashboardFilter> santanderV3filters;
    public Calendar calAuditStarted;
    public int nAllowedAuditTypes;
    public String strObjectType;
    boolean bBinsEnabled = true;
    /**
     * Filled by SendError just before the error request is started.
     */
    public ErrorDescription lastError;

    String UserEmail = "";
    String AndroidID = "";
    ArrayList <String> arAllCLientsCities;
    ArrayList <String> arObjectTypes;
    ArrayList <String> arMetals;
    ArrayList <Integer> arLocationIDsToShow;
    ArrayList <Integer> arSubLocationIDsToShow;
    ArrayList <DatePeriodInfo> arDatePeriods;

    String strVodafonePdfUrl = "";

    public transient ManagersDashboardData objManagersDashboardData;
    SantanderV3TableData objSantanderV3TableData;
    ParliamentV2DashData objParliamentV2DashData;
    AmazonPerWeekTableData amazonTable1Data;
    ArrayList <UniversalBarChartData> arSantanderV3ReportsData;

    public ArrayList <CustomTaskField> arCTFsToSend;

    public LinkedHashMap <String, String> mapSystemConfig = new LinkedHashMap<>();
    String WSAddress = "";

    public boolean bAddRestAreas = false;

    public CustomAuditField cafTrainingAudit = null;

    public ArrayList <NfcTagInfo> arScannedTags = new ArrayList<>();
    /**
     * GetActiveAudit(true) returns this object. StartAuditByTag and StartAuditByTask copy location
     * data into it, and ResetData replaces it with a fresh AuditInfo.
     */
    public AuditInfo currAuditInfo = new AuditInfo();
    public int nSelectedTask = 0;

    public int nAddedAreaStartGroup = 0;

    EditText txtSignedBy = null;
    EditText txtSelfSignedComment = null;

    LinearLayout layoutEmail;

    public long LastAuditRequestID = 0;
    public long LastNFCRequestID = 0;

    public boolean bViewStaticAudit = false;

    public String strAuditStarted = "";
    public String strAuditEnded = "";

    int nDatePeriod = 0;
    boolean bHaveDatePeriods = false;

    String supportSubject = "";
    String supportMessage = "";

    LinearLayout layoutAccompanied = null;
    ArrayList <EditText> arAdditionalTextFields = null;

    /**
     * Starts at the time of construction, and ResetData sets it back to the current time.
     */
    Calendar calBinsDate = Calendar.getInstance();

    public ArrayList<CustomAuditField> arAreaCafs = new ArrayList<>();

    /**
     * Starts as null here, but the constructor replaces it with an empty map, so it is non-null on
     * any instance built through the constructor.
     */
    public LinkedHashMap<Integer, AuditInfo[]> mapSantanderAuditInfo = null;

    transient ServerComm serverComm;
    transient Handler m_hndMain;
    transient Activity m_activity;

    public TwoWayHashmap <Integer, String> mapROMsFilter = null;
    public TwoWayHashmap <Integer, String> mapROMLocationsFilter = null;

    UniversalTableData tagsTable;
    View viewTagsTable;
    CustomAuditField objCafEquiepmentLable;

    float currMark;
    float maxMark;

    public TwoWayHashmap <String, NfcTagInfo> mapNFCTags = new TwoWayHashmap<>();
    public TwoWayHashmap <Integer, ArrayList<CustomAuditField>> mapCafsToSubLocation = new TwoWayHashmap<>();

    public LinkedHashMap <String, String> mapUserConfig = new LinkedHashMap<>();

    public LinkedHashMap <String, String> mapNotCompletedLocations = new LinkedHashMap<>();

    public TwoWayHashmap <Integer, String> mapUsersForTask = new TwoWayHashmap<>();
    /**
     * The constructor replaces this map and fills keys 1 and 2 with localized labels taken from
     * Globals.activity.
     */
    public TwoWayHashmap <Integer, String> mapRequestedActions = new TwoWayHashmap<>();
    public Calendar calTagScanTime = Calendar.getInstance();
    public double dbCleaningLevelScore = 0;

    /**
     * Declared as a HashMap but initialized with a TwoWayHashmap; callers only see the HashMap
     * interface.
     */
    HashMap <Integer, ArrayList<DashboardFilter>> mapReportFilters = new TwoWayHashmap<>();
    HashMap <Integer, ImageView> mapSignImages = new HashMap<>();

    public int nTagChooseTrainOrVisitResult = 0;
    public boolean bTagChooseTrainOrVisitFirstScan = true;

    public ArrayList  <TaskInfo> arTasks;

    public enum TagActions
    {
        START_AUDIT,
        SHOW_TASK_LIST,
        REGISTER_TAG,
        NO_ACTION,
        SHOW_RESULT,
        END_ACTIVITY_START_QUERY,
        ADD_TO_AUDIT,
        CAF_SCAN

    }

    /**
     * Returns true only when an object with nObjectId is found under a client with nClientId. In
     * that case both active positions are set together. If the client matches but none of its
     * objects do, the search moves on to any later client with the same id. On false, both indexes
     * keep their previous values. Example: client id 7 at position 2 owning object id 40 at
     * position 5 gives nActiveClientIndex 2 and nActiveObjectIndex 5.
     */
    public boolean SetActiveObjectByIds(int nClientId, int nObjectId)
    {
        for (int nClientIndex = 0; nClientIndex < arClients.length; nClientIndex++)
        {
            if (arClients[nClientIndex].nId == nClientId)
            {
                for (int nObjectIndex = 0; nObjectIndex < arClients[nClientIndex].arObjects.length; nObjectIndex++)
                {
                    if (arClients[nClientIndex].arObjects[nObjectIndex].nId == nObjectId)
                    {
                        // Array positions, not tree indexes, which a search or hidden objects renumber.
                        nActiveClientIndex = nClientIndex;
                        nActiveObjectIndex = nObjectIndex;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * -1 means nothing has been chosen. GetActiveClient falls back to the first client in that
     * case, but GetActiveObject and GetActiveAudit(false) index the arrays directly, so they need
     * a real position first.
     */
    int nActiveClientIndex = -1;
    int nActiveObjectIndex = -1;
    int nActiveAuditIndex = -1;

    /**
     * Set only when StartAuditByTask succeeds. SignOut and ResetData clear it back to null.
     */
    public TaskInfo curTaskForAudit = null;
    public TaskInfo curTaskNotify = null;

    /**
     * SignOut resets these to -1 together with the active indexes.
     */
    int nActiveClientIndexLast = -1;
    int nActiveObjectIndexLast = -1;

    /**
     * With no client chosen (-1), returns arClients[0]. An empty or null arClients makes this
     * throw.
     */
    public ClientInfo GetActiveClient()
    {
        if (nActiveClientIndex < 0)
            return arClients[0];
        else
            return arClients[nActiveClientIndex];
    }

    /**
     * Needs both nActiveClientIndex and nActiveObjectIndex set to valid positions. With either at
     * -1, the array access throws ArrayIndexOutOfBoundsException.
     */
    public ObjectInfo GetActiveObject()
    {
        return  arClients[nActiveClientIndex].arObjects[nActiveObjectIndex];
    }

    /**
     * true returns the audit being edited (currAuditInfo). false returns the audit chosen in
     * arAudits through SetActiveAudit, which must have been called first.
     */
    public AuditInfo GetActiveAudit(boolean bCurrentAudit)
    {
        if (bCurrentAudit)
            return currAuditInfo;
        else
            return  arAudits[nActiveAuditIndex];
    }

    /**
     * SignOut unsubscribes from the messaging topic with this name. A null or empty value skips
     * that step.
     */
    public String strTopicName = "";

    public boolean bLoggedIn = false;

    /**
     * Holds whatever SetActiveTask is given and is used directly as a position in arTasks. It
     * defaults to 0 until SetActiveTask is called.
     */
    int nActiveTaskIndex;
    public TaskInfo GetActiveTask()
    {
        return arTasks.get(nActiveTaskIndex);
    }


    /**
     * Returns true when no request has been started yet, so a fresh or deserialized manager
     * reports success.
     */
    public boolean isResultOK()
    {
        if (serverComm == null)
            return true;
        else
         return serverComm.isResultOK();
    }

    /**
     * Each selection list built here starts with a "--- label ---" placeholder at position 0, so
     * real entries begin at position 1. arMetals ends up with the placeholder followed by three
     * metal names, and InitializeDashboard uses it as the values of the type filter for client
     * type 2.
     */
    public ServerManager(Activity activity, Handler hndMain)
    {
        m_activity = activity;
        m_hndMain = hndMain;
        // Publishes the main handler globally so that code outside this instance can post to it.
        Globals.hndMain = m_hndMain;
        arFilePhotImg = new ArrayList <File>();
        mapFileSignImg = new TwoWayHashmap <Integer, File>();
        arPhotImg = new ArrayList <Bitmap>();
        arReports = new ArrayList <CReport>();
        arAllCLientsCities = new ArrayList<String>();
        arAllCLientsCities.add("--- " + m_activity.getString(R.string.City) + " ---");
        arMetals = new ArrayList<String>();
        arMetals.add("--- " + m_activity.getString(R.string.Type) + " ---");
        arMetals.add(m_activity.getString(R.string.Gold));
        arMetals.add(m_activity.getString(R.string.Silver));
        arMetals.add(m_activity.getString(R.string.Bronze));
        arLocationIDsToShow = null;
        arSubLocationIDsToShow = null;

        arObjectTypes = new ArrayList<String>();
        arObjectTypes.add("--- " + m_activity.getString(R.string.Type) + " ---");

        mapSantanderAuditInfo = new LinkedHashMap<>();

        mapRequestedActions = new TwoWayHashmap<>();

        // Uses Globals.activity instead of the activity passed in, so Globals.activity must
        // already be set when a manager is constructed.
        mapRequestedActions.put(1, Globals.activity.getString(R.string.SignOff));
        mapRequestedActions.put(2, Globals.activity.getString(R.string.Audit));
    }




    /**
     * Unsubscribes from the topic, clears every active and last position, clears each client's
     * cities, drops its objects, and finally drops the client array. arClients must be non-null
     * here because the loop reads its length.
     */
    public void SignOut()
    {
        // An exception from the messaging call is only printed, so the state reset below still
        // runs.
        try
        {
            if (strTopicName != null && strTopicName.length() > 0)
            {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(strTopicName);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        nActiveClientIndexLast = -1;
        nActiveObjectIndexLast = -1;

        nActiveClientIndex = -1;
        nActiveObjectIndex = -1;

        bLoggedIn = false;

        // Cities are cleared and objects set to null on each client before the array itself is
        // dropped, so any code still holding a ClientInfo sees the emptied state.
        for (int nClIdx = 0; nClIdx < arClients.length; nClIdx++)
        {
            if (arClients[nClIdx].arCities != null)
                arClients[nClIdx].arCities.clear();

            arClients[nClIdx].arObjects = null;
        }
        arClients = null;
        curTaskForAudit = null;
    }

    /**
     * Reads from serverComm without a null check, so at least one request must have been started
     * since construction or deserialization.
     */
    public int GetLastErrorType()
    {
        return serverComm.GetLastErrorType();
    }

    /**
     * Falls back to a fixed text when no request exists. SendError uses this as its last source
     * for a description.
     */
    public String GetLastError()
    {
        if  (serverComm != null)
            return serverComm.GetLastError();
        else
            return "Unknown error";
    }

    /**
     * Returns an empty Exception when no request exists, so callers never receive null from here.
     */
    public Exception GetLastException()
    {
        if (serverComm != null)
            return serverComm.GetLastException();
        else
            return new Exception();
    }

    /**
     * Clears the per-audit state: signature and email inputs, notes, date periods, filters tied to
     * the chosen client, tag info and the global current audit. The steps run in order inside one
     * try, so an exception on any line leaves the fields after it unchanged.
     */
    public void ResetData()
    {
        try
        {
            Globals.bContinueAuditWithAnotherArea = false;

            curTaskForAudit = null;

            txtSignedBy = null;
            txtSelfSignedComment = null;

            layoutEmail = null;

            currAuditInfo = new AuditInfo();

            mapSignImages = new HashMap<>();

            strNote = "";
            strSignedBy = "";
            strEmailToSend = "";
            // Replaced with an empty list, without the placeholder the constructor adds, so any
            // placeholder has to be added back by whatever refills it.
            arObjectTypes = new ArrayList<>();

            strVodafonePdfUrl = "";
            // Set to -1 here, while the field's initial value is 0.
            nDatePeriod = -1;

            arLocationIDsToShow = null;
            arSubLocationIDsToShow = null;
            arDatePeriods = null;
            bHaveDatePeriods = false;
            layoutAccompanied = null;
            arAdditionalTextFields = null;

            calBinsDate = Calendar.getInstance();

            // Reaches through Globals.activity. If that is null, the exception is caught and the
            // remaining resets below are skipped.
            Globals.activity.objCurrAudit = null;
            mapROMsFilter = null;
            mapROMLocationsFilter = null;
            objSantanderV3TableData = null;
            tagInfo = null;


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Keeps the user name and clears nAllowedAuditTypes to 0 before the request, so no audit types
     * from a previous user remain while the new login is running.
     */
    public void LogIn(String UserName, String Password, boolean bPersistent)
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(1);
        this.UserName = UserName;
        nAllowedAuditTypes = 0;

        String []arParams;

        // The third parameter is "1" for a persistent login and "0" otherwise, and it is passed
        // along with the user name and password.
        if (bPersistent)
            arParams = new String[] {UserName, Password, "1"};
        else
            arParams = new String[] {UserName, Password, "0"};

        serverComm.execute(arParams);
    }



    /**
     * Unlike GetClientObjectsParam, which takes the operation code from its caller, this always
     * uses a fixed operation code.
     */
    public void GetClientObjects()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(25);
        serverComm.execute(null);
    }

    public void GetClientObjectsParam(int nParam)
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(nParam);
        serverComm.execute(null);
    }

    public void GetInformation(int nParam)
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(nParam);
        serverComm.execute(null);
    }

    /**
     * The External variants build ServerComm with the caller's handler instead of m_hndMain, but
     * still replace this manager's serverComm like every other request.
     */
    public void GetClientObjectsExternal(Handler hndExternal)
    {
        serverComm = new ServerComm(m_activity, hndExternal, this);
        serverComm.SetParams(125);
        serverComm.execute(null);
    }

    public void GetInformationExternal(int nParam, Handler hndExternal)
    {
        serverComm = new ServerComm(m_activity, hndExternal, this);
        serverComm.SetParams(nParam);
        serverComm.execute(null);
    }

    /**
     * Clears the start and end time strings and sets each question's nAnswer to 0 in the active
     * object, then resets each custom field attached to those questions. An exception is only
     * printed, which can leave the answers partly reset.
     */
    public void ResetAnswers()
    {
        try {

            strAuditStarted = "";
            strAuditEnded = "";

            layoutAccompanied = null;

            // Needs an active object. Without one this throws, and the catch below stops the
            // reset.
            ObjectInfo objInfo = GetActiveObject();

            for (QuestionGroup qg: objInfo.arqGroups)
            {
                for (int qc = 0; qc < qg.arQuestion.length; qc++)
                {
                    qg.arQuestion[qc].nAnswer = 0;
                    for (int cc = 0; cc < qg.arQuestion[qc].arQuestionCafs.size(); cc++)
                    {
                        qg.arQuestion[qc].arQuestionCafs.get(cc).ResetAnswer();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String strTagID = "";

    /**
     * The parameter has the same name as the field, so the value is saved with this.strTagID
     * before the request starts.
     */
    public void GetTagInfo(String strTagID)
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(18);
        this.strTagID = strTagID;
        serverComm.execute(null);
    }

    /**
     * Saves the failed-audit and by-bar flags on the new ServerComm, and saves the static-view
     * flag and object type on this manager. Month and audit-type parameters are filled in only
     * when bByBar is true.
     */
    public void GetInfo(int nParam, boolean bFailedAudit, boolean bByBar, int nMonth, int nType, String strObjType, boolean bViewStaticAudit)
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(nParam);
        serverComm.bFetchFailedAudit = bFailedAudit;
        serverComm.bFetchAuditByBar = bByBar;
        this.bViewStaticAudit = bViewStaticAudit;
        strObjectType = strObjType;

        if (bByBar)
        {
            // Shifts the month by one, so a value of 2 is sent as 3.
            serverComm.nMonth = nMonth + 1;
            serverComm.strObjectType = strObjType;

            // The JointFilter value is used as the audit types only when that filter exists and
            // its value is neither "-1" nor "5"; otherwise nType is sent as text. Example: a
            // JointFilter value of "1" sends "1", while "-1" with nType 0 sends "0".
            if (DoesFilterExists("JointFilter") && GetFilterValueByName("JointFilter") != null && GetFilterValueByName("JointFilter").compareTo("-1") != 0 && GetFilterValueByName("JointFilter").compareTo("5") != 0)
            {
                serverComm.strAuditTypes = GetFilterValueByName("JointFilter");
            }
            else
                serverComm.strAuditTypes = "" + nType;

        }

        serverComm.execute(null);
    }

    public void GetPdf()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(8);
        serverComm.execute(null);
    }

    public void SendAudit()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(5);
        serverComm.execute(null);
    }

    public void SendBinInfo()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(9);
        serverComm.execute(null);
    }

    public void SendTaskList()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(20);
        serverComm.execute(null);
    }

    public void SendNFC_CAFs()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(30);
        serverComm.execute(null);
    }

    public void SendTagInfo()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(19);
        serverComm.execute(null);
    }

    public void CreateNewTask()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(23);
        serverComm.execute(null);
    }

    public void SendTagQueryResult()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(21);
        serverComm.execute(null);
    }

    public void SendSupportTicket()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(16);
        serverComm.execute(null);
    }

    /**
     * Returns at once for UnknownHostException, so lookup failures never trigger an error request.
     * A null exception is accepted.
     */
    public void SendError(String strDescription, Exception e)
    {
        if (e != null && e instanceof UnknownHostException)
            return;

        lastError = new ErrorDescription(this, e, strDescription);

        // The fallbacks read the serverComm of the previous request, before it is replaced below.
        // If the description is empty, that serverComm must exist.
        if(lastError.ErrorDescription.length() == 0)
        {
            lastError.ErrorDescription = serverComm.GetLastErrorDebug();
        }

        // If the debug text is also empty, GetLastError supplies the description, and it returns a
        // fixed text when no request exists.
        if (lastError.ErrorDescription.length() == 0)
        {
            lastError.ErrorDescription = GetLastError();
        }

        // The error request replaces serverComm, so the error details of the failed request are no
        // longer reachable through GetLastError afterwards.
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(17);
        serverComm.execute(null);
    }

    /**
     * Used by the password recovery steps. VerifyPassCode compares its argument against
     * strRecoverPassCode.
     */
    String strRecoverPassCode = "";
    String strNewPassword = "";
    String strRecoverPassMail = "";
    int nRecoverPassUserID = 0;

    public void ForgottenPasswordStep1()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(11);
        serverComm.execute(null);
    }

    /**
     * Exact, case-sensitive comparison with String.compareTo. A null argument throws
     * NullPointerException.
     */
    public boolean VerifyPassCode(String strPassCode)
    {
        return strRecoverPassCode.compareTo(strPassCode) == 0;
    }

    public void ForgottenPasswordStep2()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(12);
        serverComm.execute(null);
    }

    public void SantanderLastMonthsAuditInfo()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(13);
        serverComm.execute(null);
    }

    /**
     * arReports is emptied and nReportType set to 0 before execute, so earlier reports are gone
     * even if this request fails.
     */
    public void GetManagersReports()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(14);
        arReports.clear();
        serverComm.nReportType = 0;
        serverComm.execute(null);
    }

    public void GetAllReports()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(7);
        arReports.clear();
        serverComm.nReportType = 0;
        serverComm.execute(null);
    }

    /**
     * Sets up the request exactly as GetAllReports does: same operation code, cleared reports,
     * report type 0.
     */
    public void RefreshReports()
    {
        serverComm = new ServerComm(m_activity, m_hndMain, this);
        serverComm.SetParams(7);
        arReports.clear();
        serverComm.nReportType = 0;
        serverComm.execute(null);
    }



    /**
     * Lists the names of every client in array order, without checking nTreeIndex or any hidden
     * flag.
     */
    public ArrayList <String> GetAllClients()
    {
        ArrayList<String> arOutputString = new ArrayList<String>();

        for (int nCl = 0; nCl < arClients.length; nCl++)
            arOutputString.add(arClients[nCl].strName);

        return arOutputString;
    }

    /**
     * Collects the names of each object not marked "hide_object" under every client whose id
     * matches. An unknown id gives an empty list, and an exception is printed and returns what was
     * gathered so far.
     */
    public ArrayList<String> GetObjectsByClient(int nClienId)
    {
        ArrayList<String> arOutputString = new ArrayList<String>();

        try
        {
            for (int nCl = 0; nCl < arClients.length; nCl++)
            {
                if (arClients[nCl].nId == nClienId)
                {
                    for (int nObj = 0; nObj < arClients[nCl].arObjects.length; nObj++)
                    {
                        if (!arClients[nCl].arObjects[nObj].mapAuditConfig.containsKey("hide_object"))
                        {
                            arOutputString.add(arClients[nCl].arObjects[nObj].strName);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return arOutputString;
    }

    /**
     * Applies the same matching and hiding rules as GetObjectsByClient, so for the same id the two
     * lists line up position by position.
     */
    public ArrayList <ObjectInfo> GetObjectInfoByClient(int nClienId)
    {
        ArrayList<ObjectInfo> arOutputObjects = new ArrayList<ObjectInfo>();

        try
        {
            for (int nCl = 0; nCl < arClients.length; nCl++)
            {
                if (arClients[nCl].nId == nClienId)
                {
                    for (int nObj = 0; nObj < arClients[nCl].arObjects.length; nObj++)
                    {
                        if (!arClients[nCl].arObjects[nObj].mapAuditConfig.containsKey("hide_object"))
                        {
                            arOutputObjects.add(arClients[nCl].arObjects[nObj]);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return arOutputObjects;
    }

    /**
     * Builds one three-line entry for each audit, in array order. Example: audit id 12 by user1 on
     * an object named Lobby gives "12-user1", then "Lobby " with a trailing space, then the date.
     * The middle line is empty when the object is not found.
     */
    public ArrayList<String> GetAuditsByObject(boolean bWithLocation)
    {
        ArrayList<String> arOutputString = new ArrayList<String>();

        for (int nA = 0; nA < arAudits.length; nA++)
        {
            String strAudit = "" + arAudits[nA].nId + "-" + arAudits[nA].strUserName + "\n" + GetObjectNameByAudit(arAudits[nA].nObjectId) + "\n" + arAudits[nA].strDate;
            arOutputString.add(strAudit);
        }

        return arOutputString;
    }

    /**
     * Lists only audits that the latest GetAuditsFiltered kept visible (nTreeIndex of 0 or more)
     * and that belong to nLocationId. When bStartAudit is true, each entry is the object name
     * followed by the audit name; otherwise it is just the date.
     */
    public ArrayList<String> GetAuditsByObjectAndLocation(boolean bStartAudit, int nLocationId)
    {
        ArrayList<String> arOutputString = new ArrayList<String>();

        for (int nA = 0; nA < arAudits.length; nA++)
        {
            if (bStartAudit == true)
            {
                if (arAudits[nA].nTreeIndex >= 0 && arAudits[nA].nLocationsId == nLocationId)
                {
                    String strAudit = GetObjectNameByAudit(arAudits[nA].nObjectId) + arAudits[nA].strName;
                    arOutputString.add(strAudit);
                }

            }
            else
            {
                if (arAudits[nA].nTreeIndex >= 0 && arAudits[nA].nLocationsId == nLocationId)
                    arOutputString.add(arAudits[nA].strDate);
            }
        }

        return arOutputString;
    }

    /**
     * The trailing space lets the result be put directly in front of another string, and the empty
     * result leaves that string unchanged.
     */
    public String GetObjectNameByAudit(int nObjectId)
    {
        ObjectInfo obj = GetObjectByIDFromAll(nObjectId);
        if (obj != null)
            return obj.strName + " ";

        return "";
    }

    /**
     * Searches only the active client. When there is no match it returns the client's first object
     * instead of null, so a miss cannot be told apart from a hit; an empty object array throws.
     */
    public ObjectInfo GetObjectByID(int nObjectId)
    {
        for (int nO = 0; nO < GetActiveClient().arObjects.length ; nO++)
        {
            if (GetActiveClient().arObjects[nO].nId == nObjectId)
                return GetActiveClient().arObjects[nO];
        }

        return GetActiveClient().arObjects[0];
    }

    /**
     * Searches every client and returns null on a miss. Each client's arObjects must be non-null,
     * which stops being true after SignOut.
     */
    public ObjectInfo GetObjectByIDFromAll(int nObjectId)
    {
        for (int nCl = 0; nCl < arClients.length; nCl++)
            for (int nO = 0; nO < arClients[nCl].arObjects.length ; nO++)
            {
                if (arClients[nCl].arObjects[nO].nId == nObjectId)
                    return arClients[nCl].arObjects[nO];
            }

        return null;
    }
    
    /**
     * Takes the first client with this id and leaves the active position unchanged when none
     * matches.
     */
    public void MarkClientByClientId(int nClienId)
    {
        for (int nCl = 0; nCl < arClients.length; nCl++)
        {
            if (arClients[nCl].nId == nClienId)
            {
                nActiveClientIndex = nCl;
                break;
            }
        }
    }

    /**
     * Returns the first client with this id, or null.
     */
    public ClientInfo GetClientByID(int nClienId)
    {
        for (int nCl = 0; nCl < arClients.length; nCl++)
        {
            if (arClients[nCl].nId == nClienId)
            {
                return arClients[nCl];
            }
        }

        return null;
    }

    /**
     * Searches the active client only, and keeps the current object position when the id is not
     * found.
     */
    public void MarkObjectByObjectId(int nObjectId)
    {
        for (int nObj = 0; nObj < GetActiveClient().arObjects.length; nObj++)
        {
            if (GetActiveClient().arObjects[nObj].nId == nObjectId)
            {
                nActiveObjectIndex = nObj;
                break;
            }
        }
    }

    /**
     * Names with no matching filter are skipped, so a list may name filters that were never
     * created.
     */
    public void ResetFilters(ArrayList<String> arFiltersToReset)
    {
        for (int nFilt = 0; nFilt < arFiltersToReset.size(); nFilt++)
        {
            DashboardFilter df = GetFilterByName(arFiltersToReset.get(nFilt));
            if (df != null)
                df.ResetValue();
        }
    }

    /**
     * Exact, case-sensitive name match. The first filter with that name wins.
     */
    public DashboardFilter GetFilterByName(String strFilterName)
    {
        if (filters == null)
            return null;

        for (int nFilt = 0; nFilt < filters.size(); nFilt++)
        {
            if (filters.get(nFilt).strFilterName.compareTo(strFilterName) == 0)
                return filters.get(nFilt);
        }

        return null;
    }

    /**
     * Returns "" both when the list is missing and when the name is unknown, so that case cannot
     * be told apart from a filter whose value is empty.
     */
    public String GetFilterValueByName(String strFilterName)
    {
        if (filters == null)
            return "";

        for (int nFilt = 0; nFilt < filters.size(); nFilt++)
        {
            if (filters.get(nFilt).strFilterName.compareTo(strFilterName) == 0)
                return filters.get(nFilt).GetFilterValue();
        }

        return "";
    }

    /**
     * Returns the filter's position in the list, or -1 when the list is missing or no filter has
     * that name.
     */
    public Integer GetFilterPosition(String strFilterName)
    {
        if (filters == null)
            return -1;

        for (int nFilt = 0; nFilt < filters.size(); nFilt++)
        {
            if (filters.get(nFilt).strFilterName.compareTo(strFilterName) == 0)
                return nFilt;
        }

        return -1;
    }

    /**
     * Exact, case-sensitive name match that returns on the first hit.
     */
    public boolean DoesFilterExists(String strFilterName)
    {
        if (filters == null)
            return false;

        for (int nFilt = 0; nFilt < filters.size(); nFilt++)
        {
            if (filters.get(nFilt).strFilterName.compareTo(strFilterName) == 0)
            return true;
        }

        return false;
    }

    /**
     * Builds a vertical container of horizontal rows. The first row starts with the month label,
     * and each visible filter is appended through AddViewToFiltersRow, which starts a new row when
     * the current one would become too wide.
     */
    public View GetFilters(int nWidth)
    {
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams2.setMargins(10, 0, 0, 0);

        LinearLayout layoutReports = new LinearLayout(m_activity);
        layoutReports.setLayoutParams(layoutParams2);
        layoutReports.setOrientation(LinearLayout.VERTICAL);


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 5, 0, 5);

        LinearLayout layoutOneRow = new LinearLayout(m_activity);
        layoutOneRow.setLayoutParams(layoutParams);
        layoutOneRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.setMargins(10,  0, (int)m_activity.getResources().getDimension(R.dimen.margin_10), 0);
        TextView lbl1 = new TextView(m_activity);

        lbl1.setText(R.string.DashMonth);

        lbl1.setLayoutParams(labelLayoutParams);
        lbl1.setId(9007);
        lbl1.setGravity(Gravity.START);
        lbl1.setTextColor(m_activity.getResources().getColor(R.color.SupportBtnColor));
        lbl1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutOneRow.addView(lbl1);



        // The first row, which already holds the label, is attached when the first visible filter
        // is placed. If every filter is hidden, no row is attached and the container comes back
        // empty.
        for (int nFilt = 0; nFilt < filters.size(); nFilt++)
        {
            if (filters.get(nFilt).bHide)
                continue;

            layoutOneRow = AddViewToFiltersRow(nWidth, layoutReports, layoutOneRow, layoutParams, filters.get(nFilt).GetView());
            // A row is attached to the container only once, when it is not attached yet
            if (layoutOneRow.getChildCount() > 0 && layoutOneRow.getParent()!= layoutReports)
                layoutReports.addView(layoutOneRow);
        }

        return layoutReports;
    }

    /**
     * measure(0, 0) passes an unspecified MeasureSpec, which gives each view its natural width.
     * Any new row created here is returned without being attached; the caller attaches it, and the
     * old row stays where it already is.
     */
    public LinearLayout AddViewToFiltersRow(int nParentWidth, LinearLayout layoutReports, LinearLayout layoutOneRow, LinearLayout.LayoutParams layoutParams, View viewFilter)
    {
        // Starts a new row when the filter would not fit into the current one
        layoutOneRow.measure(0, 0);
        viewFilter.measure(0, 0);

        // 100 pixels are kept free. Example: parent 1000, row 700, filter 250 gives 950 > 900, so
        // the filter goes into a new row.
        if (viewFilter.getMeasuredWidth() + layoutOneRow.getMeasuredWidth() > nParentWidth - 100)
        {
            // The new row reuses the same LayoutParams object as the previous rows.
            layoutOneRow = new LinearLayout(m_activity);
            layoutOneRow.setLayoutParams(layoutParams);

            layoutOneRow.setOrientation(LinearLayout.HORIZONTAL);

            layoutOneRow.addView(viewFilter);
        }
        else
        {
            layoutOneRow.addView(viewFilter);
        }

        return layoutOneRow;
    }

    /**
     * Replaces the filter list with a fixed set of three: month, year and audit type.
     */
    public void InitializeManagerDashboard()
    {
        filters = new ArrayList<DashboardFilter>();
        List <String> arMonths = new ArrayList<>();
        List <String> arYears = new ArrayList<>();

        Calendar calToday = Calendar.getInstance();
        int nToYear = calToday.get(Calendar.YEAR) + 1;

        arMonths.add(m_activity.getString(R.string.Month1));
        arMonths.add(m_activity.getString(R.string.Month2));
        arMonths.add(m_activity.getString(R.string.Month3));
        arMonths.add(m_activity.getString(R.string.Month4));
        arMonths.add(m_activity.getString(R.string.Month5));
        arMonths.add(m_activity.getString(R.string.Month6));
        arMonths.add(m_activity.getString(R.string.Month7));
        arMonths.add(m_activity.getString(R.string.Month8));
        arMonths.add(m_activity.getString(R.string.Month9));
        arMonths.add(m_activity.getString(R.string.Month10));
        arMonths.add(m_activity.getString(R.string.Month11));
        arMonths.add(m_activity.getString(R.string.Month12));

        // nToYear is the current year plus one, so the list runs from 2014 up to the current year
        // Y, which is Y - 2013 entries.
        for (int nYear = 0; nYear < (nToYear - 2014); nYear++)
        {
            arYears.add("" + (2014 + nYear));
        }

        DashboardFilter dashMonthFilter1 = new DashboardFilter(this, "Month", "", true, 1);
        dashMonthFilter1.SetValues(arMonths);
        // Calendar.MONTH is zero-based, and the list starts with Month1 at position 0, so the
        // current month is the one preselected.
        dashMonthFilter1.SetDefaultSelected(calToday.get(Calendar.MONTH));
        dashMonthFilter1.bAlwaysPresent = true;
        dashMonthFilter1.bIsManagersFilter = true;

        DashboardFilter dashYearFilter1 = new DashboardFilter(this, "Year", "", true, 2014);
        dashYearFilter1.SetValues(arYears);
        dashYearFilter1.SetDefaultSelected(arYears.size() - 1);
        dashYearFilter1.bAlwaysPresent = true;
        dashYearFilter1.bIsManagersFilter = true;

        filters.add(dashMonthFilter1);
        filters.add(dashYearFilter1);

        TwoWayHashmap <Integer, String> mapAuditTypes = new TwoWayHashmap<Integer, String>();

        // Key -1 is the All entry, and GetInfo treats the value "-1" as no specific audit type.
        mapAuditTypes.put(-1, m_activity.getString(R.string.All));
        mapAuditTypes.put(0, m_activity.getString(R.string.Self));
        mapAuditTypes.put(1, m_activity.getString(R.string.Joint));
        mapAuditTypes.put(2, m_activity.getString(R.string.Client));

        DashboardFilter dashAuditTypesFilter = new DashboardFilter(this, "JointFilter", "", false, 0);

        dashAuditTypesFilter.SetValues(mapAuditTypes);
        dashAuditTypesFilter.bIsManagersFilter = true;

        filters.add(dashAuditTypesFilter);
    }

    /**
     * Sets bHide on every filter to the argument. When it is true, Month and Year are then made
     * visible again, so only those two show. The list must contain both names, which
     * InitializeManagerDashboard always adds and InitializeDashboard adds only when
     * bHaveDatePeriods is false; otherwise GetFilterByName returns null and this throws.
     */
    public void ShowHideSantanderFilters(boolean bShowHide)
    {
        for (int nFilt = 0; nFilt < filters.size(); nFilt++)
        {
            filters.get(nFilt).bHide = bShowHide;
        }

        if (bShowHide)
        {
            GetFilterByName("Month").bHide = false;
            GetFilterByName("Year").bHide = false;
        }
    }

    /**
     * true hides every filter except BeginDate and EndDate. false shows every filter except those
     * two. Both must exist, and InitializeDashboard adds them only when a specific key is present
     * in the active client's config.
     */
    public void ShowLloydsFilters(boolean bShow)
    {
        for (int nFilt = 0; nFilt < filters.size(); nFilt++)
        {
            filters.get(nFilt).bHide = bShow;
        }

        if (bShow)
        {
            GetFilterByName("BeginDate").bHide = false;
            GetFilterByName("EndDate").bHide = false;
        }
        else
        {
            GetFilterByName("BeginDate").bHide = true;
            GetFilterByName("EndDate").bHide = true;
        }

    }

    /**
     * When true, every filter is hidden except Month, Year and JointFilter. JointFilter is created
     * only for client types other than 2 and 3, and Month and Year only without date periods;
     * otherwise this throws.
     */
    public void ShowHideParliamentFilters(boolean bShowHide)
    {
        for (int nFilt = 0; nFilt < filters.size(); nFilt++)
        {
            filters.get(nFilt).bHide = bShowHide;
        }

        if (bShowHide)
        {
            GetFilterByName("Month").bHide = false;
            GetFilterByName("Year").bHide = false;
            GetFilterByName("JointFilter").bHide = false;
        }
    }

    /**
     * Set to true on each InitializeDashboard call.
     */
    public boolean bInitDashboard = true;


    /**
     * Rebuilds the filters for the active client. The order in which filters are added is the
     * order GetFilters lays them out: period or month/year, audit type, city, type of clean, type,
     * risk or target, route code, manager line, then begin/end dates.
     */
    public void InitializeDashboard()
    {
        bInitDashboard = true;

        filters = new ArrayList<DashboardFilter>();
        List <String> arMonths = new ArrayList<>();
        List <String> arYears = new ArrayList<>();

        Calendar calToday = Calendar.getInstance();
        int nToYear = calToday.get(Calendar.YEAR) + 1;

        arMonths.add(m_activity.getString(R.string.Month1));
        arMonths.add(m_activity.getString(R.string.Month2));
        arMonths.add(m_activity.getString(R.string.Month3));
        arMonths.add(m_activity.getString(R.string.Month4));
        arMonths.add(m_activity.getString(R.string.Month5));
        arMonths.add(m_activity.getString(R.string.Month6));
        arMonths.add(m_activity.getString(R.string.Month7));
        arMonths.add(m_activity.getString(R.string.Month8));
        arMonths.add(m_activity.getString(R.string.Month9));
        arMonths.add(m_activity.getString(R.string.Month10));
        arMonths.add(m_activity.getString(R.string.Month11));
        arMonths.add(m_activity.getString(R.string.Month12));

        for (int nYear = 0; nYear < (nToYear - 2014); nYear++)
        {
            arYears.add("" + (2014 + nYear));
        }

        // Map key for the audit-type entries. The client's names under keys 1, 2 and 4 label
        // filter keys 0, 1 and 2, and localized defaults are used when a name is missing.
        Integer nAuditType = 0;

        // With date periods, a single DatePeriodID filter keyed by each period's id replaces Month
        // and Year. arDatePeriods must then be non-null.
        if (bHaveDatePeriods)
        {
            DashboardFilter dashdatePeriodFilter1 = new DashboardFilter(this, "DatePeriodID", m_activity.getString(R.string.DashMonth), false, 0);
            TwoWayHashmap <Integer, String> mapDatePeriods = new TwoWayHashmap<Integer, String>();

            for (int nPeriod = 0; nPeriod < arDatePeriods.size(); nPeriod++)
                mapDatePeriods.put(arDatePeriods.get(nPeriod).nId, arDatePeriods.get(nPeriod).strName);

            dashdatePeriodFilter1.SetValues(mapDatePeriods);
            dashdatePeriodFilter1.SetDefaultSelected(0);
            dashdatePeriodFilter1.bAlwaysPresent = true;
            filters.add(dashdatePeriodFilter1);
        }
        else
        {
            DashboardFilter dashMonthFilter1 = new DashboardFilter(this, "Month", "", true, 1);
            dashMonthFilter1.SetValues(arMonths);
            dashMonthFilter1.SetDefaultSelected(calToday.get(Calendar.MONTH));
            dashMonthFilter1.bAlwaysPresent = true;

            DashboardFilter dashYearFilter1 = new DashboardFilter(this, "Year", "", true, 2014);

            dashYearFilter1.SetValues(arYears);
            dashYearFilter1.SetDefaultSelected(arYears.size() - 1);
            dashYearFilter1.bAlwaysPresent = true;

            filters.add(dashMonthFilter1);
            filters.add(dashYearFilter1);
        }

        // Client types 2 and 3 get no audit-type filter. For them, GetInfo's JointFilter check
        // fails and nType is sent instead.
        if (GetActiveClient().nType != 2 && GetActiveClient().nType != 3)
        {

            TwoWayHashmap <Integer, String> mapAuditTypes = new TwoWayHashmap<Integer, String>();

            mapAuditTypes.put(-1, m_activity.getString(R.string.All));

            // With "audit_no_self" set in the client config, key 0 is left out and the All entry
            // is followed directly by the joint type.
            if (!GetActiveClient().mapClientConfig.containsKey("audit_no_self"))
            {
                if (GetActiveClient().mapAuditTypesNames.containsKey(1))
                {
                    mapAuditTypes.put(nAuditType, GetActiveClient().mapAuditTypesNames.get(1));
                }
                else
                    mapAuditTypes.put(nAuditType, m_activity.getString(R.string.Self));
            }



            // The joint entry is always added under key 1. The client entry is added under key 2
            // only when the client has that option.
            nAuditType = 1;
            if (GetActiveClient().mapAuditTypesNames.containsKey(2))
            {
                mapAuditTypes.put(nAuditType, GetActiveClient().mapAuditTypesNames.get(2));
            }
            else
                mapAuditTypes.put(nAuditType, m_activity.getString(R.string.Joint));

            if (GetActiveClient().bHaveClientOption)
            {
                nAuditType = 2;
                if (GetActiveClient().mapAuditTypesNames.containsKey(4))
                {
                    mapAuditTypes.put(nAuditType, GetActiveClient().mapAuditTypesNames.get(4));
                }
                else
                    mapAuditTypes.put(nAuditType, m_activity.getString(R.string.Client));
            }

            // Key 5 is the planned-joint entry. GetInfo treats the value "5" like "-1" and sends
            // nType instead.
            if (GetActiveClient().mapClientConfig.containsKey("joint_and_planned"))
            {
                mapAuditTypes.put(5, m_activity.getString(R.string.PlannedJoint));
            }

            if (GetActiveClient().mapAdditionalAuditTypes != null)
            {

                for (Integer nType: GetActiveClient().mapAdditionalAuditTypes.keySet())
                {
                    mapAuditTypes.put(nType, GetActiveClient().mapAdditionalAuditTypes.get(nType));
                }
            }

            DashboardFilter dashAuditTypesFilter = new DashboardFilter(this, "JointFilter", "", false, 0);

            dashAuditTypesFilter.SetValues(mapAuditTypes);

            // Preselects by map key 1, the joint entry added above.
            if (GetActiveClient().mapClientConfig.containsKey("default_dashboard_joint"))
            {
                dashAuditTypesFilter.SetDefaultSelectedMapType(1);
            }

            filters.add(dashAuditTypesFilter);
        }

        // The city filter needs more than two entries in arCities, and it is left out for clients
        // with the alternative dashboard flag set.
        if (GetActiveClient().arCities.size() > 2 && !GetActiveClient().bSantanderDashboard)
        {
            DashboardFilter dashCitiesFilter = new DashboardFilter(this, "CityFilter", "", false, 0);
            dashCitiesFilter.SetValues(GetActiveClient().arCities);
            dashCitiesFilter.isStringValueType = true;

            filters.add(dashCitiesFilter);
        }



        if (GetActiveClient().nType == 4)
        {
            ArrayList <String> arDashTypesOfClean = new ArrayList<>();

            arDashTypesOfClean.add(m_activity.getString(R.string.All));
            arDashTypesOfClean.add(m_activity.getString(R.string.MOT));
            arDashTypesOfClean.add(m_activity.getString(R.string.Monthly));
            arDashTypesOfClean.add(m_activity.getString(R.string.Weekly));
            arDashTypesOfClean.add(m_activity.getString(R.string.Nightly));

            DashboardFilter dashTypeOfClean = new DashboardFilter(this, "TypeOfClean",m_activity.getString(R.string.TypeOfClean) , true, 1);
            dashTypeOfClean.SetValues(arDashTypesOfClean);
            filters.add(dashTypeOfClean);
        }

        if (GetActiveClient().nType == 2)
        {
            DashboardFilter dashTypeExtFilter = new DashboardFilter(this, "TypeExtFilter", "", true, 0);
            dashTypeExtFilter.SetValues(arMetals);
            dashTypeExtFilter.isStringValueType = true;

            filters.add(dashTypeExtFilter);
        }


        // Risk levels are stored as strings. The else branch means a type 8 client never gets the
        // multi-target filter, even when it has targets.
        if (GetActiveClient().nType == 8)
        {
            ArrayList <String> arRiskTypes = new ArrayList<>();
            arRiskTypes.add("--- All ---");
            arRiskTypes.add("Very High Risk");
            arRiskTypes.add("High Risk");
            arRiskTypes.add("Significant Risk");
            arRiskTypes.add("Low Risk");
            arRiskTypes.add("Minimal Risk");

            DashboardFilter dashRiskTypeFilter = new DashboardFilter(this, "Risk", "", false, 0);
            dashRiskTypeFilter.SetValues(arRiskTypes);
            dashRiskTypeFilter.isStringValueType = true;

            filters.add(dashRiskTypeFilter);
        }
        else if (GetActiveClient().bHaveMultiTargets && GetActiveClient().mapMultiTargets != null)
        {
            // Key 0 is the All entry, and the client's target ids and names follow it.
            DashboardFilter dashMultiTargetsFilter = new DashboardFilter(this, "MultiTargetID", "", false, 0);
            TwoWayHashmap <Integer, String> mapMultiTagetsFilter = new TwoWayHashmap<>();
            mapMultiTagetsFilter.put(0, "--- All ---");
            GetActiveClient().mapMultiTargets.forEach(mapMultiTagetsFilter::put);
            dashMultiTargetsFilter.SetValues(mapMultiTagetsFilter);
            dashMultiTargetsFilter.isStringValueType = false;

            filters.add(dashMultiTargetsFilter);
        }

        // Route codes come from a string-array resource, in resource order.
        if (GetActiveClient().nType == 9)
        {
            ArrayList <String> arRouteCodes = new ArrayList<>();
            String []ar = m_activity.getResources().getStringArray(R.array.arRouteValuesFilter);

            for (int nIdx = 0; nIdx < ar.length; nIdx++)
            {
                arRouteCodes.add(ar[nIdx]);
            }

            DashboardFilter dashRouteCodeFilter = new DashboardFilter(this, "AuditRouteCode", "", true, 0);
            dashRouteCodeFilter.SetValues(arRouteCodes);
            dashRouteCodeFilter.isStringValueType = false;

            filters.add(dashRouteCodeFilter);
        }

        // Choosing a manager line resets two related filters through arFiltersToReset. Those
        // filters are not created here, and ResetFilters skips any name it cannot find.
        if (GetActiveClient().bLoydsDashboard)
        {
            ArrayList <String> arManagerLines = new ArrayList<>();
            arManagerLines.add("--- Manager Lines ---");
            arManagerLines.add("First Line Manager");
            arManagerLines.add("Second Line Manager");
            arManagerLines.add("Third Line Manager");

            DashboardFilter dashManagerLinesFilter = new DashboardFilter(this, "ManagerLineFilter", "", true, 0);
            dashManagerLinesFilter.SetValues(arManagerLines);
            dashManagerLinesFilter.isStringValueType = false;
            dashManagerLinesFilter.arFiltersToReset.add("ManagerLocationsFilter") ;
            dashManagerLinesFilter.arFiltersToReset.add("ManagerFilter") ;

            filters.add(dashManagerLinesFilter);
        }

        // The begin date defaults to day one of the current month, formatted with the filter's own
        // dateTimeFormat. No date is set for the end filter here.
        if (GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1"))
        {
            DashboardFilter dashBeginDate = new DashboardFilter(this, "BeginDate", "", false, 0);
            dashBeginDate.nType = DashboardFilter.FilterTypes.DATE_TIME;
            dashBeginDate.bAlwaysPresent = true;

            Calendar calEnd = Calendar.getInstance();
            calEnd.set(Calendar.DAY_OF_MONTH, 1);

            dashBeginDate.calDateTime = calEnd;
            dashBeginDate.Value = dashBeginDate.dateTimeFormat.format(dashBeginDate.calDateTime.getTime());

            filters.add(dashBeginDate);

            DashboardFilter dashEndDate = new DashboardFilter(this, "EndDate", "to ", false, 0);
            dashEndDate.nType = DashboardFilter.FilterTypes.DATE_TIME;
            dashEndDate.bAlwaysPresent = true;

            filters.add(dashEndDate);
        }
    }

    /**
     * Uses the scanned tag to choose a client and object, then copies the tag's location, target
     * and risk area into currAuditInfo. tagInfo must be non-null.
     */
    public boolean StartAuditByTag()
    {
        for (int nCl = 0; nCl < arClients.length; nCl++)
        {
            if (arClients[nCl].nId == tagInfo.nClientID)
            {
                // The client position is changed as soon as the client id matches. If that client
                // does not own the tag's object, the new client position stays in place while the
                // object position keeps its old value and false is returned.
                nActiveClientIndex = nCl;
                for (int nO = 0; nO < arClients[nCl].arObjects.length; nO++)
                {
                    if (arClients[nCl].arObjects[nO].nId == tagInfo.nObjectID)
                    {
                        nActiveObjectIndex = nO;
                        currAuditInfo.nLocationsId = tagInfo.nLocationID;
                        currAuditInfo.nMultitargetID = tagInfo.nMultitargetID;
                        currAuditInfo.nRiskAreaId = tagInfo.nRiskAreaID;
                        return true;
                    }
                }
            }
        }
        // Shown whenever no matching pair is found, including the case where the client exists but
        // the object does not.
        Globals.ShowMessage(Globals.activity, "The customer is not assigned to the user");

        return false;
    }

    /**
     * Matches like StartAuditByTag but copies only the location, and shows no message on failure.
     * As there, a matching client id changes the client position even if the object is not found.
     */
    public boolean StartAuditByTask(TaskInfo task)
    {
        for (int nCl = 0; nCl < arClients.length; nCl++)
        {
            if (arClients[nCl].nId == task.nClientID)
            {
                nActiveClientIndex = nCl;
                for (int nO = 0; nO < arClients[nCl].arObjects.length; nO++)
                {
                    if (arClients[nCl].arObjects[nO].nId == task.nObjectID)
                    {
                        nActiveObjectIndex = nO;
                        currAuditInfo.nLocationsId = task.nLocationID;

                        // Saved only on success, so a failed call keeps the previous task.
                        curTaskForAudit = task;

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 for every call, whatever the state.
     */
    public float GetAuditMark()
    {
        return  0;
    }

    /**
     * Matches the tree index written by SetShowAll or GetClientsByCity. If nothing matches, the
     * active client stays as it was.
     */
    public void SetActiveClient(int nTreeIndex)
    {
        for (int nClIdx = 0; nClIdx < arClients.length; nClIdx++)
        {
            if (arClients[nClIdx].nTreeIndex == nTreeIndex)
            {
                nActiveClientIndex = nClIdx;
                break;
            }
        }
    }

    /**
     * Stores the tree index as-is, so it must already equal a position in arTasks.
     */
    public void SetActiveTask(int nTreeIndex)
    {
        nActiveTaskIndex = nTreeIndex;
    }

    /**
     * Matches the nTreeIndex that GetAuditsFiltered assigned. If nothing matches, the previous
     * position is kept.
     */
    public void SetActiveAudit(int nTreeIndex)
    {
        for (int nAudIdx = 0; nAudIdx < arAudits.length; nAudIdx++)
        {
            if (arAudits[nAudIdx].nTreeIndex == nTreeIndex)
            {
                nActiveAuditIndex = nAudIdx;
                break;
            }
        }
    }

    /**
     * Falls back to the first audit when nothing matches, so it never returns null for a non-empty
     * array.
     */
    public AuditInfo GetAuditByChildIndex(int nTreeIndex)
    {
        for (int nAud = 0; nAud < arAudits.length; nAud++)
        {
            if (arAudits[nAud].nTreeIndex == nTreeIndex)
            {
                return arAudits[nAud];
            }
        }
        return arAudits[0];
    }

    /**
     * Looks only in the active client and skips hidden objects. When nothing matches, it returns
     * the first object even if that object is hidden.
     */
    public ObjectInfo GetObjectByChildIndex(int nClientChildIndex, int nObjTreeIndex)
    {
        for (int nObj = 0; nObj < GetActiveClient().arObjects.length; nObj++)
        {
            if (GetActiveClient().arObjects[nObj].mapAuditConfig.containsKey("hide_object"))
                continue;

            if (GetActiveClient().arObjects[nObj].nTreeIndex == nObjTreeIndex)
            {
                return GetActiveClient().arObjects[nObj];
            }
        }
        return GetActiveClient().arObjects[0];
    }

    /**
     * Walks to the position of the object among the visible ones, and returns null when the index
     * is not below the visible count.
     */
    public ObjectInfo GetObjectByIndex(int nClientIndex, int nObjectIndex)
    {
        // Counts only the visible objects of the client
        int nIdx = nObjectIndex;
        for (int nObj = 0; nObj < arClients[nClientIndex].arObjects.length; nObj++)
        {
            if (arClients[nClientIndex].arObjects[nObj].mapAuditConfig.containsKey("hide_object"))
                continue;

            // Example: objects [A hidden, B, C] with index 1. A is skipped, B takes nIdx to 0, and
            // C takes it to -1, so C is returned.
            nIdx--;
            if (nIdx < 0)
            {
                return arClients[nClientIndex].arObjects[nObj];
            }
        }
        return null;
    }

    /**
     * Before matching, each hidden object whose tree index is above 0 is set to -1 and every later
     * object's index is lowered by one. Example: indexes [0, 1 hidden, 2] with a target of 1: the
     * hidden one becomes -1, the last becomes 1 and is chosen at position 2.
     */
    public void SetActiveObject(int nTreeIndex)
    {
        for (int nObjIdx = 0; nObjIdx < GetActiveClient().arObjects.length; nObjIdx++)
        {
            // The match is tested in the else branch, so a renumbering step and a match never
            // happen for the same object.
            if (GetActiveClient().arObjects[nObjIdx].mapAuditConfig.containsKey("hide_object") && GetActiveClient().arObjects[nObjIdx].nTreeIndex > 0)
            {
                GetActiveClient().arObjects[nObjIdx].nTreeIndex = -1;
                for (int nObj = nObjIdx + 1; nObj < GetActiveClient().arObjects.length; nObj++)
                {
                    GetActiveClient().arObjects[nObj].nTreeIndex--;
                }
            }
            else if (GetActiveClient().arObjects[nObjIdx].nTreeIndex == nTreeIndex)
            {
                nActiveObjectIndex = nObjIdx;
                break;
            }
        }
    }

    /**
     * Makes every client and visible object selectable again. A client's tree index equals its
     * position, and each visible object keeps its array position, so hidden objects leave gaps:
     * [A, B hidden, C] gives 0, -1, 2. An exception is printed and leaves later clients unchanged.
     */
    public void SetShowAll()
    {
        try
        {
            for (int nCl=0; nCl< arClients.length; nCl++)
            {
                arClients[nCl].nTreeIndex = nCl;

                for (int nO = 0; nO < arClients[nCl].arObjects.length; nO++)
                {
                    if (arClients[nCl].arObjects[nO].mapAuditConfig.containsKey("hide_object"))
                        arClients[nCl].arObjects[nO].nTreeIndex = -1;
                    else
                        arClients[nCl].arObjects[nO].nTreeIndex = nO;
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks in the active object's groups for the group and question unique ids, and returns null
     * when either is missing.
     */
    public QuestionInfo GetQuestion(int nGroupId, int nQuestionId)
    {
        for (int nGr = 0; nGr < GetActiveObject().arqGroups.length; nGr++)
        {
            if (GetActiveObject().arqGroups[nGr].nUniqueID == nGroupId)
            {
                for (int nQ = 0; nQ < GetActiveObject().arqGroups[nGr].arQuestion.length; nQ++)
                {
                    if (GetActiveObject().arqGroups[nGr].arQuestion[nQ].nUniqueID == nQuestionId)
                        return GetActiveObject().arqGroups[nGr].arQuestion[nQ];
                }
            }
        }

        return null;
    }

    /**
     * Gives matching visible objects consecutive tree indexes from 0 within their client. Hidden
     * and unmatched objects get -1. Clients that are listed get consecutive indexes, the rest get
     * -1, and the list keeps array order. strSearch is not lowercased here, so it must already be
     * lowercase to match.
     */
    public ArrayList <ClientInfo> GetClientsByCity(String strSearch, boolean bContains)
    {
        ArrayList <ClientInfo> arClientsOut = new ArrayList<>();

        int nClTrIdx = 0;
        int nOTrIdx;

        boolean bAtLeastOneFound;

        for (int nCl = 0; nCl< arClients.length; nCl++)
        {
            bAtLeastOneFound = false;
            nOTrIdx = 0;

            for (int nObj = 0; nObj < arClients[nCl].arObjects.length; nObj++)
            {
                if (arClients[nCl].arObjects[nObj].mapAuditConfig.containsKey("hide_object"))
                    arClients[nCl].arObjects[nObj].nTreeIndex = -1;
                else
                {
                    if (!bContains)
                    {
                        // Exact mode compares only the object's city with equals on the lowercased
                        // value.
                        if (arClients[nCl].arObjects[nObj].strCity.toLowerCase().equals(strSearch))
                        {
                            bAtLeastOneFound = true;
                            arClients[nCl].arObjects[nObj].nTreeIndex = nOTrIdx++;
                        }
                        else
                            arClients[nCl].arObjects[nObj].nTreeIndex = -1;
                    }
                    else
                    {
                        if (arClients[nCl].arObjects[nObj].strCity.toLowerCase().contains(strSearch) || arClients[nCl].arObjects[nObj].strAddress.toLowerCase().contains(strSearch) || arClients[nCl].arObjects[nObj].strName.toLowerCase().contains(strSearch))
                        {
                            bAtLeastOneFound = true;
                            arClients[nCl].arObjects[nObj].nTreeIndex = nOTrIdx++;
                        }
                        else
                            arClients[nCl].arObjects[nObj].nTreeIndex = -1;
                    }
                }
            }

            // In contains mode, a client with no matching object is still listed when its own
            // city, address or name contains the search text.
            if (bContains)
            {


                if (bAtLeastOneFound)
                {
                    arClients[nCl].nTreeIndex = nClTrIdx++;
                    arClientsOut.add(arClients[nCl]);
                }
                else
                {
                    // Listing a client through its own data makes each of its visible objects
                    // selectable again.
                    if  (arClients[nCl].strCity.toLowerCase().contains(strSearch) || arClients[nCl].strAddress.toLowerCase().contains(strSearch) || arClients[nCl].strName.toLowerCase().contains(strSearch))
                    {
                        arClients[nCl].nTreeIndex = nClTrIdx++;
                        arClientsOut.add(arClients[nCl]);
                        // These objects take their array positions as tree indexes, not
                        // consecutive ones, so hidden objects leave gaps, as they do in
                        // SetShowAll.
                        for (int nC = 0; nC < arClients[nCl].arObjects.length; nC++)
                        {
                            if (arClients[nCl].arObjects[nC].mapAuditConfig.containsKey("hide_object"))
                                arClients[nCl].arObjects[nC].nTreeIndex = -1;
                            else
                                arClients[nCl].arObjects[nC].nTreeIndex = nC;
                        }
                    }
                    else
                    {
                        arClients[nCl].nTreeIndex = -1;
                    }
                }

            }
            else
            {
                if (bAtLeastOneFound)
                {
                    arClients[nCl].nTreeIndex = nClTrIdx++;
                    arClientsOut.add(arClients[nCl]);
                }
                else
                {
                    arClients[nCl].nTreeIndex = -1;
                }
            }
        }



        return arClientsOut;
    }


    /**
     * Lists the audits that match the search and gives them consecutive tree indexes, and each
     * entry is the date, optionally preceded by the object name. Audits that fail get -1. A search
     * made only of spaces splits into no words, so nothing is listed and those audits keep their
     * old tree indexes.
     */
    public ArrayList<String> GetAuditsFiltered(String strSearch, boolean bWithObjectName)
    {
        ArrayList <String> arOutputStrings = new ArrayList<>();

        int nAuTrIdx = 0;

        for (int nA = 0; nA < arAudits.length; nA++)
        {
            String strAuditType = "";
            // Type of clean values 1 to 4 get a label, and any other value leaves the label empty
            // so it can only match an empty search word.
            if (arAudits[nA].nTypeOfClean == 1)
                strAuditType = m_activity.getString(R.string.MOT);
            else if (arAudits[nA].nTypeOfClean == 2)
                strAuditType = m_activity.getString(R.string.Monthly);
            else if (arAudits[nA].nTypeOfClean == 3)
                strAuditType = m_activity.getString(R.string.Weekly);
            else if (arAudits[nA].nTypeOfClean == 4)
                strAuditType = m_activity.getString(R.string.Nightly);

            boolean bAtLeastOneFound = false;

            // Every search word has to match the audit or one of its custom field values
            String[] words = strSearch.split(" ");
            for (String str : words)
            {
                // Words are not lowercased here, so they must already be lowercase. Doubled spaces
                // produce empty words, which match any audit.
                if (arAudits[nA].strName.toLowerCase().contains(str) || arAudits[nA].strNote.toLowerCase().contains(str) || strAuditType.toLowerCase().contains(str))
                    bAtLeastOneFound = true;
                else
                {
                    // Uses GetObjectByID, which searches only the active client and returns its
                    // first object on a miss. arCafVals is indexed by the object's arCafs
                    // positions, so it needs at least that many entries.
                    ObjectInfo objInfo = GetObjectByID(arAudits[nA].nObjectId);

                    bAtLeastOneFound = false;
                    for (int nCaf = 0; nCaf < objInfo.arCafs.size(); nCaf++)
                    {
                        if (arAudits[nA].arCafVals[nCaf] != null && objInfo.arCafs.get(nCaf).GetValueAsText(arAudits[nA].arCafVals[nCaf]).toLowerCase().contains(str))
                            bAtLeastOneFound = true;

                    }

                    if (!bAtLeastOneFound)
                    {
                        arAudits[nA].nTreeIndex = -1;
                        break;
                    }
                }
            }

            // Example: the search "weekly lobby" keeps an audit whose clean type reads Weekly and
            // whose name contains lobby.
            if (bAtLeastOneFound)
            {
                arAudits[nA].nTreeIndex = nAuTrIdx++;

                if (bWithObjectName == true)
                {
                    String strDate = GetObjectNameByAudit(arAudits[nA].nObjectId) + arAudits[nA].strDate;
                    arOutputStrings.add(strDate);
                }
                else
                    arOutputStrings.add(arAudits[nA].strDate);
            }

        }

        return arOutputStrings;
    }


    /**
     * Lists the visible objects of the client that the latest search or SetShowAll left selectable
     * (tree index of 0 or more), in array order.
     */
    public ArrayList<String>  GetObjectsByClientFiltered(int nClientId, String strFilterText, boolean bFlag)
    {
        ArrayList <String> arOutputStrings = new ArrayList<>();

        for (int nCl=0; nCl< arClients.length; nCl++)
        {
            if (arClients[nCl].nId == nClientId)
            {
                for (int nObj = 0; nObj < arClients[nCl].arObjects.length; nObj++)
                {
                    if (arClients[nCl].arObjects[nObj].mapAuditConfig.containsKey("hide_object"))
                        continue;

                    if (arClients[nCl].arObjects[nObj].nTreeIndex >= 0)
                        arOutputStrings.add(arClients[nCl].arObjects[nObj].strName);
                }
            }
        }

        return arOutputStrings;
    }
}
