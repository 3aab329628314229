/*
 * Holds the whole service state in one JSON object read from the seed file, serves it over
 * loopback HTTP, and runs every handler while locked on that object, so the handlers share and
 * change its arrays (users, clients, audits, openAudits, tasks, tags and the recorded logs) with
 * no other locking. A GET under /pdf/ returns a file that Pdf wrote to a temporary folder. Any
 * other request has the number after the last slash of its path parsed as a code and its body
 * parsed as JSON, and Handle dispatches on that code; a thrown exception becomes an error reply,
 * and every JSON reply is sent with status 200. Most handlers identify the caller by the UserID in
 * the body, so a client first calls code 1, whose reply carries that id. An audit opened with code
 * 4 stays in openAudits until code 5 scores it, moves it to audits and, when it names a stored
 * task, marks that task completed. Start must run before Pdf or Stop, since both use the server it
 * creates.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Stand-in for the audit web service (the real one can't be had here): a JDK HTTP server that
 * keeps its state in memory, seeded from a JSON data file (stubs/seed.json). Each request is a POST
 * to /{code} with a JSON body; each answer is computed from the data and what was sent, as
 * {"ok": true, ...} or {"ok": false, "error": "..."}. Only loopback is served.
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stubs.StandInServer -Dexec.args="stubs/seed.json 8080 8081"
 */
public class StandInServer
{
    final JsonObject data;
    HttpServer http;
    final Path pdfDir = Files.createTempDirectory("standin-pdf");

    public StandInServer(String strSeedFile) throws IOException
    {
        try (Reader reader = Files.newBufferedReader(Paths.get(strSeedFile), StandardCharsets.UTF_8))
        {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Starts on the given port (0 = a free one) and returns the port. */
    public int Start(int nPort) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        http.createContext("/", this::Serve);
        http.start();
        return http.getAddress().getPort();
    }

    public void Stop()
    {
        http.stop(0);
    }

    void Serve(HttpExchange exchange) throws IOException
    {
        if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().startsWith("/pdf/"))
        {
            byte[] arPdf = Files.readAllBytes(pdfDir.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString()));
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, arPdf.length);
            try (OutputStream os = exchange.getResponseBody())
            {
                os.write(arPdf);
            }
            return;
        }
        JsonObject jReply;
        try
        {
            int nCode = Integer.parseInt(exchange.getRequestURI().getPath().replaceAll("^.*/", ""));
            JsonObject jRequest = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (data)
            {
                jReply = Handle(nCode, jRequest);
            }
        }
        catch (Exception e)
        {
            jReply = Error("" + e.getMessage());
        }
        byte[] arBytes = new Gson().toJson(jReply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, arBytes.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(arBytes);
        }
    }

    JsonObject Handle(int nCode, JsonObject jReq) throws IOException
    {
        switch (nCode)
        {
            case 1:
                return LogIn(jReq);
            case 25:
            case 125:
                return Clients(jReq);
            case 4:
                return OpenAudit(jReq);
            case 10:
                return ChangeArea(jReq);
            case 5:
                return SendAudit(jReq);
            case 6:
                return Audits(jReq);
            case 8:
                return Pdf(jReq);
            case 7:
                return Reports(jReq);
            case 13:
                return LastMonths(jReq);
            case 14:
                return ManagersReports(jReq);
            case 9:
                return Record("binChecks", jReq);
            case 18:
                return TagInfo(jReq);
            case 19:
                return RegisterTag(jReq);
            case 11:
                return RecoverPassword(jReq);
            case 12:
                return ChangePassword(jReq);
            case 16:
                return Ticket(jReq);
            case 17:
                return Record("errors", jReq);
            case 20:
                return CompleteTask(jReq);
            case 21:
                return Record("tagQueries", jReq);
            case 22:
                return Tasks(jReq);
            case 23:
                return CreateTask(jReq);
            case 24:
                return TaskForm(jReq);
            case 126:
                return TaskDetails(jReq);
            case 30:
                return Record("cafScans", jReq);
            default:
                return Error("Unknown request " + nCode);
        }
    }

    static JsonObject Ok()
    {
        JsonObject jReply = new JsonObject();
        jReply.addProperty("ok", true);
        return jReply;
    }

    static JsonObject Error(String strError)
    {
        JsonObject jReply = new JsonObject();
        jReply.addProperty("ok", false);
        jReply.addProperty("error", strError);
        return jReply;
    }

    /** The array named strName in the data, made when missing. */
    public JsonArray Table(String strName)
    {
        if (!data.has(strName))
            data.add(strName, new JsonArray());
        return data.getAsJsonArray(strName);
    }

    JsonObject FindById(String strTable, String strIdName, int nId)
    {
        for (JsonElement el : Table(strTable))
        {
            if (el.getAsJsonObject().get(strIdName).getAsInt() == nId)
                return el.getAsJsonObject();
        }
        return null;
    }

    JsonObject User(JsonObject jReq)
    {
        JsonObject jUser = FindById("users", "id", jReq.get("UserID").getAsInt());
        if (jUser == null)
            throw new IllegalStateException("Not signed in");
        return jUser;
    }

    JsonObject LogIn(JsonObject jReq)
    {
        for (JsonElement el : Table("users"))
        {
            JsonObject jUser = el.getAsJsonObject();
            if (jUser.get("user").getAsString().equalsIgnoreCase(jReq.get("User").getAsString()))
            {
                if (!jUser.get("password").getAsString().equals(jReq.get("Password").getAsString()))
                    break;
                JsonObject jReply = Ok();
                jReply.add("UserID", jUser.get("id"));
                jReply.add("UserName", jUser.get("name"));
                jReply.add("UserRights", jUser.get("rights"));
                jReply.add("Email", jUser.get("email"));
                jReply.addProperty("Topic", "user_" + jUser.get("id").getAsInt());
                return jReply;
            }
        }
        return Error("Wrong user name or password");
    }

    JsonObject Clients(JsonObject jReq)
    {
        JsonArray jUserClients = User(jReq).getAsJsonArray("clients");
        JsonArray jClients = new JsonArray();
        for (JsonElement el : Table("clients"))
        {
            if (jUserClients.contains(el.getAsJsonObject().get("nId")))
                jClients.add(el);
        }
        JsonObject jReply = Ok();
        jReply.add("Clients", jClients);
        return jReply;
    }

    JsonObject UserClient(JsonObject jReq, int nClientId)
    {
        if (!User(jReq).getAsJsonArray("clients").contains(new JsonPrimitive(nClientId)))
            throw new IllegalStateException("The customer is not assigned to the user");
        return FindById("clients", "nId", nClientId);
    }

    JsonObject FindObject(int nObjectId)
    {
        for (JsonElement elClient : Table("clients"))
        {
            for (JsonElement elObject : elClient.getAsJsonObject().getAsJsonArray("arObjects"))
            {
                if (elObject.getAsJsonObject().get("nId").getAsInt() == nObjectId)
                    return elObject.getAsJsonObject();
            }
        }
        throw new IllegalStateException("Unknown object " + nObjectId);
    }

    static int Int(JsonObject jObj, String strName, int nDefault)
    {
        return jObj.has(strName) && !jObj.get(strName).isJsonNull() ? jObj.get(strName).getAsInt() : nDefault;
    }

    static String Now(String strFormat)
    {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(strFormat));
    }

    int NextId(String strTable, String strIdName)
    {
        int nMax = 0;
        for (JsonElement el : Table(strTable))
            nMax = Math.max(nMax, el.getAsJsonObject().get(strIdName).getAsInt());
        return nMax + 1;
    }

    /** Groups without a target or area are always asked; the others only for their own. */
    static JsonArray ActiveGroups(JsonObject jObject, int nTarget, int nArea)
    {
        JsonArray jActive = new JsonArray();
        for (JsonElement el : jObject.getAsJsonArray("arqGroups"))
        {
            JsonObject jGroup = el.getAsJsonObject();
            if (Int(jGroup, "nMultitargetID", nTarget) == nTarget && Int(jGroup, "nRiskAreaId", nArea) == nArea)
                jActive.add(jGroup.get("nUniqueID"));
        }
        return jActive;
    }

    JsonObject OpenAuditReply(JsonObject jAudit)
    {
        JsonObject jReply = Ok();
        jReply.add("AuditID", jAudit.get("nId"));
        jReply.add("AuditStarted", jAudit.get("strStarted"));
        jReply.add("ActiveGroups", ActiveGroups(FindObject(jAudit.get("nObjectId").getAsInt()), jAudit.get("nMultitargetID").getAsInt(), jAudit.get("nRiskAreaId").getAsInt()));
        return jReply;
    }

    JsonObject OpenAudit(JsonObject jReq)
    {
        UserClient(jReq, jReq.get("ClientID").getAsInt());
        FindObject(jReq.get("ObjectID").getAsInt());
        int nId = Math.max(NextId("audits", "nId"), NextId("openAudits", "nId"));
        JsonObject jAudit = new JsonObject();
        jAudit.addProperty("nId", nId);
        jAudit.add("nObjectId", jReq.get("ObjectID"));
        jAudit.add("nClientId", jReq.get("ClientID"));
        jAudit.add("nUserId", jReq.get("UserID"));
        jAudit.add("strUserName", User(jReq).get("name"));
        jAudit.add("nMultitargetID", jReq.get("MultitargetID"));
        jAudit.add("nRiskAreaId", jReq.get("RiskAreaID"));
        jAudit.add("nLocationsId", jReq.get("LocationID"));
        jAudit.add("nFloorId", jReq.get("FloorID"));
        jAudit.add("nTaskId", jReq.get("TaskID"));
        jAudit.addProperty("strStarted", Now("yyyy-MM-dd HH:mm"));
        Table("openAudits").add(jAudit);
        return OpenAuditReply(jAudit);
    }

    JsonObject OpenAuditOf(JsonObject jReq)
    {
        JsonObject jAudit = FindById("openAudits", "nId", jReq.get("AuditID").getAsInt());
        if (jAudit == null || jAudit.get("nUserId").getAsInt() != jReq.get("UserID").getAsInt())
            throw new IllegalStateException("No open audit " + jReq.get("AuditID"));
        return jAudit;
    }

    JsonObject ChangeArea(JsonObject jReq)
    {
        JsonObject jAudit = OpenAuditOf(jReq);
        jAudit.add("nMultitargetID", jReq.get("MultitargetID"));
        jAudit.add("nRiskAreaId", jReq.get("RiskAreaID"));
        return OpenAuditReply(jAudit);
    }

    /** Score: the share of Yes among the answered questions, plus the score rules' adjustment. */
    JsonObject SendAudit(JsonObject jReq)
    {
        JsonObject jAudit = OpenAuditOf(jReq);
        Table("openAudits").remove(jAudit);
        JsonObject jObject = FindObject(jAudit.get("nObjectId").getAsInt());

        JsonObject jAnswers = new JsonObject();
        int nYes = 0;
        int nAnswered = 0;
        for (JsonElement el : jReq.getAsJsonArray("Answers"))
        {
            int nAnswer = el.getAsJsonObject().get("Answer").getAsInt();
            if (nAnswer == 0)
                continue;
            jAnswers.addProperty(el.getAsJsonObject().get("QuestionID").getAsString(), nAnswer);
            nAnswered++;
            nYes += nAnswer == 1 ? 1 : 0;
        }
        double dbScore = (nAnswered > 0 ? 100.0 * nYes / nAnswered : 0) + jReq.get("ScoreDif").getAsInt();
        dbScore = Math.max(0, Math.min(100, dbScore));

        JsonArray jCafVals = new JsonArray();
        JsonObject jCafs = jReq.getAsJsonObject("Cafs");
        if (jObject.has("arCafs"))
        {
            for (JsonElement el : jObject.getAsJsonArray("arCafs"))
                jCafVals.add(jCafs.get(el.getAsJsonObject().get("strValueName").getAsString()));
        }

        StringBuilder sbName = new StringBuilder();
        JsonArray jActive = ActiveGroups(jObject, jAudit.get("nMultitargetID").getAsInt(), jAudit.get("nRiskAreaId").getAsInt());
        for (JsonElement el : jObject.getAsJsonArray("arqGroups"))
        {
            if (jActive.contains(el.getAsJsonObject().get("nUniqueID")))
                sbName.append(sbName.length() > 0 ? ", " : "").append(el.getAsJsonObject().get("strName").getAsString());
        }

        jAudit.addProperty("strDate", Now("yyyy-MM-dd HH:mm"));
        jAudit.addProperty("nMonth", LocalDateTime.now().getMonthValue());
        jAudit.addProperty("nYear", LocalDateTime.now().getYear());
        jAudit.addProperty("nType", 0);
        jAudit.addProperty("nTypeOfClean", 0);
        jAudit.addProperty("strName", sbName.toString());
        jAudit.addProperty("strNote", "");
        jAudit.add("arCafVals", jCafVals);
        jAudit.add("mapAnswers", jAnswers);
        jAudit.addProperty("fScore", dbScore);
        Table("audits").add(jAudit);

        int nTaskId = Int(jAudit, "nTaskId", 0);
        if (nTaskId > 0 && FindById("tasks", "nId", nTaskId) != null)
            FindById("tasks", "nId", nTaskId).addProperty("bCompleted", true);

        JsonObject jReply = Ok();
        jReply.add("AuditID", jAudit.get("nId"));
        jReply.addProperty("Score", dbScore);
        return jReply;
    }

    static final double FAIL_SCORE = 60;

    /**
     * Stored audits of the client (of one object when given), failed ones only or one month's; a
     * dashboard row's request also sends the reports' filters, and only the audits they let through
     * are listed.
     */
    JsonObject Audits(JsonObject jReq)
    {
        int nClientId = jReq.get("ClientID").getAsInt();
        UserClient(jReq, nClientId);
        int nObjectId = Int(jReq, "ObjectID", 0);
        String strTypes = jReq.has("AuditTypes") ? jReq.get("AuditTypes").getAsString() : "";
        JsonArray jClientIds = new JsonArray();
        jClientIds.add(nClientId);
        boolean bFilters = jReq.has("Filters");
        JsonArray jAudits = new JsonArray();
        for (JsonElement el : bFilters ? FilteredAudits(jClientIds, jReq.getAsJsonObject("Filters")) : Table("audits"))
        {
            JsonObject jAudit = el.getAsJsonObject();
            if (jAudit.get("nClientId").getAsInt() != nClientId || (nObjectId > 0 && jAudit.get("nObjectId").getAsInt() != nObjectId))
                continue;
            if (jReq.get("Failed").getAsBoolean() && jAudit.get("fScore").getAsDouble() >= FAIL_SCORE)
                continue;
            if (jReq.get("ByBar").getAsBoolean())
            {
                String strYear = jReq.get("Year").getAsString();
                if (!bFilters && (jAudit.get("nMonth").getAsInt() != jReq.get("Month").getAsInt() || (strYear.length() > 0 && jAudit.get("nYear").getAsInt() != Integer.parseInt(strYear))))
                    continue;
                if (strTypes.length() > 0 && !strTypes.equals("-1") && !Arrays.asList(strTypes.split(",")).contains(jAudit.get("nType").getAsString()))
                    continue;
            }
            jAudits.add(jAudit);
        }
        JsonObject jReply = Ok();
        jReply.add("Audits", jAudits);
        return jReply;
    }

    /** Writes a one-page PDF of the audit's answers and answers with its address. */
    JsonObject Pdf(JsonObject jReq) throws IOException
    {
        JsonObject jAudit = FindById("audits", "nId", jReq.get("AuditID").getAsInt());
        if (jAudit == null)
            return Error("Unknown audit");
        UserClient(jReq, jAudit.get("nClientId").getAsInt());
        JsonObject jObject = FindObject(jAudit.get("nObjectId").getAsInt());

        String strFile = "audit_" + jAudit.get("nId").getAsInt() + ".pdf";
        try (PDDocument doc = new PDDocument())
        {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page))
            {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.setLeading(16);
                content.newLineAtOffset(50, 740);
                content.showText("Audit " + jAudit.get("nId").getAsInt() + " - " + jObject.get("strName").getAsString());
                content.newLine();
                content.showText(jAudit.get("strDate").getAsString() + " - " + jAudit.get("strUserName").getAsString());
                content.newLine();
                for (JsonElement elGroup : jObject.getAsJsonArray("arqGroups"))
                {
                    for (JsonElement elQuestion : elGroup.getAsJsonObject().getAsJsonArray("arQuestion"))
                    {
                        JsonElement elAnswer = jAudit.getAsJsonObject("mapAnswers").get(elQuestion.getAsJsonObject().get("nId").getAsString());
                        if (elAnswer == null)
                            continue;
                        content.showText(elQuestion.getAsJsonObject().get("strText").getAsString() + " " + (elAnswer.getAsInt() == 1 ? "Yes" : "No"));
                        content.newLine();
                    }
                }
                content.showText("Score: " + jAudit.get("fScore").getAsDouble());
                content.endText();
            }
            doc.save(pdfDir.resolve(strFile).toFile());
        }
        JsonObject jReply = Ok();
        jReply.addProperty("PdfUrl", "http://localhost:" + http.getAddress().getPort() + "/pdf/" + strFile);
        return jReply;
    }

    static String Filter(JsonObject jFilters, String strName)
    {
        return jFilters.has(strName) && !jFilters.get(strName).isJsonNull() ? jFilters.get(strName).getAsString() : "";
    }

    /** The stored audits of the clients that every filter sent lets through; a date period sent stands for its dates. */
    JsonArray FilteredAudits(JsonArray jClientIds, JsonObject jFilters)
    {
        String strBegin = Filter(jFilters, "BeginDate");
        String strEnd = Filter(jFilters, "EndDate");
        for (JsonElement elId : jClientIds)
        {
            JsonObject jClient = FindById("clients", "nId", elId.getAsInt());
            for (JsonElement elPeriod : jClient.has("arDatePeriods") ? jClient.getAsJsonArray("arDatePeriods") : new JsonArray())
            {
                if (elPeriod.getAsJsonObject().get("nId").getAsString().equals(Filter(jFilters, "DatePeriodID")))
                {
                    strBegin = elPeriod.getAsJsonObject().get("strBeginDate").getAsString();
                    strEnd = elPeriod.getAsJsonObject().get("strEndDate").getAsString();
                }
            }
        }
        JsonArray jAudits = new JsonArray();
        for (JsonElement el : Table("audits"))
        {
            JsonObject jAudit = el.getAsJsonObject();
            JsonObject jObject = FindObject(jAudit.get("nObjectId").getAsInt());
            String strDay = jAudit.get("strDate").getAsString().substring(0, 10);
            if (!jClientIds.contains(jAudit.get("nClientId")))
                continue;
            if (strBegin.length() > 0 && (strDay.compareTo(strBegin) < 0 || strDay.compareTo(strEnd) > 0))
                continue;
            if (strBegin.length() == 0 && (!Filter(jFilters, "Month").equals(jAudit.get("nMonth").getAsString()) || !Filter(jFilters, "Year").equals(jAudit.get("nYear").getAsString())))
                continue;
            String strJoint = Filter(jFilters, "JointFilter");
            if (strJoint.length() > 0 && !strJoint.equals("-1") && !strJoint.equals(jAudit.get("nType").getAsString()))
                continue;
            String strCity = Filter(jFilters, "CityFilter");
            if (strCity.length() > 0 && !strCity.startsWith("---") && !strCity.equals(jObject.get("strCity").getAsString()))
                continue;
            String strTarget = Filter(jFilters, "MultiTargetID");
            if (strTarget.length() > 0 && !strTarget.equals("0") && !strTarget.equals(jAudit.get("nMultitargetID").getAsString()))
                continue;
            String strClean = Filter(jFilters, "TypeOfClean");
            if (strClean.length() > 0 && !strClean.equals("1") && Integer.parseInt(strClean) - 1 != jAudit.get("nTypeOfClean").getAsInt())
                continue;
            jAudits.add(jAudit);
        }
        return jAudits;
    }

    static JsonObject Report(JsonElement elClientId, String strName, JsonArray jAudits, int nMonth, int nType, boolean bFailed)
    {
        double dbSum = 0;
        for (JsonElement el : jAudits)
            dbSum += el.getAsJsonObject().get("fScore").getAsDouble();
        JsonObject jReport = new JsonObject();
        jReport.add("nClientID", elClientId);
        jReport.addProperty("strName", strName);
        jReport.addProperty("nMonth", nMonth);
        jReport.addProperty("nType", nType);
        jReport.addProperty("bFailed", bFailed);
        jReport.addProperty("nCount", jAudits.size());
        jReport.addProperty("fAverage", jAudits.size() > 0 ? dbSum / jAudits.size() : 0);
        return jReport;
    }

    static final String[] AUDIT_TYPES = {"Self", "Joint", "Client"};

    /** Count and average score of the filtered audits, a row for each audit type, and the failed ones. */
    JsonObject Reports(JsonObject jReq)
    {
        UserClient(jReq, jReq.get("ClientID").getAsInt());
        JsonArray jClientIds = new JsonArray();
        jClientIds.add(jReq.get("ClientID"));
        JsonObject jFilters = jReq.getAsJsonObject("Filters");
        JsonArray jAudits = FilteredAudits(jClientIds, jFilters);
        int nMonth = Filter(jFilters, "Month").length() > 0 ? Integer.parseInt(Filter(jFilters, "Month")) : 0;
        JsonArray jReports = new JsonArray();
        for (int nType = 0; nType < AUDIT_TYPES.length; nType++)
        {
            JsonArray jOfType = new JsonArray();
            for (JsonElement el : jAudits)
            {
                if (el.getAsJsonObject().get("nType").getAsInt() == nType)
                    jOfType.add(el);
            }
            if (jOfType.size() > 0)
                jReports.add(Report(jReq.get("ClientID"), AUDIT_TYPES[nType], jOfType, nMonth, nType, false));
        }
        JsonArray jFailed = new JsonArray();
        for (JsonElement el : jAudits)
        {
            if (el.getAsJsonObject().get("fScore").getAsDouble() < FAIL_SCORE)
                jFailed.add(el);
        }
        jReports.add(Report(jReq.get("ClientID"), "Failed", jFailed, nMonth, -1, true));
        JsonObject jReply = Ok();
        jReply.add("Reports", jReports);
        return jReply;
    }

    /** For managers: a row for each of the user's clients. */
    JsonObject ManagersReports(JsonObject jReq)
    {
        JsonObject jFilters = jReq.getAsJsonObject("Filters");
        int nMonth = Integer.parseInt(Filter(jFilters, "Month"));
        JsonArray jReports = new JsonArray();
        for (JsonElement elId : User(jReq).getAsJsonArray("clients"))
        {
            JsonArray jClientIds = new JsonArray();
            jClientIds.add(elId);
            jReports.add(Report(elId, FindById("clients", "nId", elId.getAsInt()).get("strName").getAsString(), FilteredAudits(jClientIds, jFilters), nMonth, -1, false));
        }
        JsonObject jReply = Ok();
        jReply.add("Reports", jReports);
        return jReply;
    }

    /** The client's audits of the chosen month and the two before it, by month. */
    JsonObject LastMonths(JsonObject jReq)
    {
        UserClient(jReq, jReq.get("ClientID").getAsInt());
        JsonObject jFilters = jReq.getAsJsonObject("Filters");
        LocalDate dateMonth = LocalDate.of(Integer.parseInt(Filter(jFilters, "Year")), Integer.parseInt(Filter(jFilters, "Month")), 1);
        JsonObject jMonths = new JsonObject();
        for (int nBack = 2; nBack >= 0; nBack--)
        {
            LocalDate date = dateMonth.minusMonths(nBack);
            JsonArray jAudits = new JsonArray();
            for (JsonElement el : Table("audits"))
            {
                JsonObject jAudit = el.getAsJsonObject();
                if (jAudit.get("nClientId").equals(jReq.get("ClientID")) && jAudit.get("nMonth").getAsInt() == date.getMonthValue() && jAudit.get("nYear").getAsInt() == date.getYear())
                    jAudits.add(jAudit);
            }
            jMonths.add("" + date.getMonthValue(), jAudits);
        }
        JsonObject jReply = Ok();
        jReply.add("Months", jMonths);
        return jReply;
    }

    final SecureRandom random = new SecureRandom();

    /** Makes a code for the user of that e-mail, logs the mail it would send, and answers with the code. */
    JsonObject RecoverPassword(JsonObject jReq)
    {
        for (JsonElement el : Table("users"))
        {
            JsonObject jUser = el.getAsJsonObject();
            if (jUser.get("email").getAsString().equalsIgnoreCase(jReq.get("Email").getAsString()))
            {
                String strCode = String.format("%06d", random.nextInt(1000000));
                jUser.addProperty("resetCode", strCode);
                System.out.println("Mail to " + jUser.get("email").getAsString() + ": your password reset code is " + strCode);
                JsonObject jReply = Ok();
                jReply.addProperty("Code", strCode);
                jReply.add("RecoverUserID", jUser.get("id"));
                return jReply;
            }
        }
        return Error("No user has this e-mail");
    }

    JsonObject ChangePassword(JsonObject jReq)
    {
        JsonObject jUser = FindById("users", "id", jReq.get("RecoverUserID").getAsInt());
        if (jUser == null || !jUser.has("resetCode") || !jUser.get("resetCode").equals(jReq.get("Code")))
            return Error("Wrong code");
        jUser.remove("resetCode");
        jUser.add("password", jReq.get("NewPassword"));
        return Ok();
    }

    JsonObject Ticket(JsonObject jReq)
    {
        JsonObject jTicket = jReq.deepCopy();
        jTicket.add("Email", User(jReq).get("email"));
        Table("tickets").add(jTicket);
        return Ok();
    }

    /** Stores what was sent, with the sender and the time. */
    JsonObject Record(String strTable, JsonObject jReq)
    {
        JsonObject jRecord = jReq.deepCopy();
        jRecord.addProperty("UserName", User(jReq).get("name").getAsString());
        jRecord.addProperty("Date", Now("yyyy-MM-dd HH:mm"));
        Table(strTable).add(jRecord);
        return Ok();
    }

    /** A registered tag as stored; an unknown one is to be registered. */
    JsonObject TagInfo(JsonObject jReq)
    {
        User(jReq);
        JsonObject jTag = null;
        for (JsonElement el : Table("tags"))
        {
            if (el.getAsJsonObject().get("strTagID").getAsString().equals(jReq.get("TagID").getAsString()))
                jTag = el.getAsJsonObject();
        }
        if (jTag == null)
        {
            jTag = new JsonObject();
            jTag.addProperty("strTagID", jReq.get("TagID").getAsString());
            jTag.addProperty("action", "REGISTER_TAG");
        }
        JsonObject jReply = Ok();
        jReply.add("Tag", jTag);
        return jReply;
    }

    /** Stores the tag with the action its type is given in the data. */
    JsonObject RegisterTag(JsonObject jReq)
    {
        int nClientId = Integer.parseInt(jReq.get("CustomerID").getAsString());
        UserClient(jReq, nClientId);
        String strObjectId = jReq.get("ObjectID").getAsString();
        String strType = jReq.get("TagType").getAsString();
        JsonObject jActions = data.getAsJsonObject("tagTypeActions");
        JsonObject jTag = new JsonObject();
        jTag.add("strTagID", jReq.get("TagID"));
        jTag.addProperty("action", jActions.has(strType) ? jActions.get(strType).getAsString() : "START_AUDIT");
        jTag.addProperty("nClientID", nClientId);
        jTag.addProperty("nObjectID", strObjectId.length() > 0 ? Integer.parseInt(strObjectId) : 0);
        jTag.add("nLocationID", jReq.get("LocationID"));
        jTag.addProperty("nSubLocationID", 0);
        jTag.add("nMultitargetID", jReq.get("MultitargetID"));
        jTag.add("nRiskAreaID", jReq.get("RiskAreaID"));
        jTag.addProperty("strTagType", strType);
        jTag.addProperty("strMessage", "");
        jTag.add("Values", jReq.get("Cafs"));
        for (int nTag = Table("tags").size() - 1; nTag >= 0; nTag--)
        {
            if (Table("tags").get(nTag).getAsJsonObject().get("strTagID").equals(jTag.get("strTagID")))
                Table("tags").remove(nTag);
        }
        Table("tags").add(jTag);
        return Ok();
    }

    /** The task, when the user is its assignee or its author. */
    JsonObject UserTask(JsonObject jReq)
    {
        JsonObject jTask = FindById("tasks", "nId", jReq.get("TaskID").getAsInt());
        int nUserId = jReq.get("UserID").getAsInt();
        if (jTask == null || (jTask.get("nAssigneeUserID").getAsInt() != nUserId && Int(jTask, "nCreatedByID", 0) != nUserId))
            throw new IllegalStateException("Unknown task");
        return jTask;
    }

    JsonObject Tasks(JsonObject jReq)
    {
        int nUserId = User(jReq).get("id").getAsInt();
        JsonArray jTasks = new JsonArray();
        for (JsonElement el : Table("tasks"))
        {
            if (el.getAsJsonObject().get("nAssigneeUserID").getAsInt() == nUserId)
                jTasks.add(el);
        }
        JsonObject jReply = Ok();
        jReply.add("Tasks", jTasks);
        return jReply;
    }

    JsonObject TaskDetails(JsonObject jReq)
    {
        JsonObject jReply = Ok();
        jReply.add("Task", UserTask(jReq));
        return jReply;
    }

    /** Marks the task completed and keeps the field values sent with it. */
    JsonObject CompleteTask(JsonObject jReq)
    {
        JsonObject jTask = UserTask(jReq);
        jTask.addProperty("bCompleted", true);
        JsonObject jValues = jReq.getAsJsonObject("Cafs");
        for (JsonElement el : jTask.getAsJsonArray("Fields"))
        {
            String strName = el.getAsJsonObject().get("strValueName").getAsString();
            if (jValues.has(strName))
                el.getAsJsonObject().add("Value", jValues.get(strName));
        }
        return Ok();
    }

    /** The users who share the client, and the client's task fields. */
    JsonObject TaskForm(JsonObject jReq)
    {
        JsonObject jClient = UserClient(jReq, jReq.get("ClientID").getAsInt());
        JsonObject jUsers = new JsonObject();
        for (JsonElement el : Table("users"))
        {
            if (el.getAsJsonObject().getAsJsonArray("clients").contains(jClient.get("nId")))
                jUsers.add(el.getAsJsonObject().get("id").getAsString(), el.getAsJsonObject().get("name"));
        }
        JsonObject jReply = Ok();
        jReply.add("Users", jUsers);
        jReply.add("TaskFields", jClient.has("arTaskFields") ? jClient.get("arTaskFields") : new JsonArray());
        return jReply;
    }

    JsonObject CreateTask(JsonObject jReq)
    {
        JsonObject jClient = UserClient(jReq, jReq.get("ClientID").getAsInt());
        JsonObject jObject = FindObject(jReq.get("ObjectID").getAsInt());
        JsonObject jTask = new JsonObject();
        jTask.addProperty("nId", NextId("tasks", "nId"));
        jTask.add("nClientID", jClient.get("nId"));
        jTask.add("nObjectID", jObject.get("nId"));
        jTask.addProperty("nLocationID", -1);
        jTask.add("nAssigneeUserID", jReq.get("AssigneeID"));
        jTask.add("nCreatedByID", jReq.get("UserID"));
        jTask.addProperty("BatchNumber", 0);
        jTask.addProperty("bCompleted", false);
        jTask.add("bForAudit", jReq.get("ForAudit"));
        jTask.add("Subject", jReq.get("Subject"));
        jTask.add("dueDate", jReq.get("DueDate"));
        jTask.add("CreatedBy", User(jReq).get("name"));
        jTask.add("Customer", jClient.get("strName"));
        jTask.add("Object", jObject.get("strName"));
        jTask.add("Groups", jClient.has("arTaskGroups") ? jClient.get("arTaskGroups") : new JsonArray());
        JsonArray jFields = new JsonArray();
        JsonObject jValues = jReq.getAsJsonObject("Cafs");
        for (JsonElement el : jClient.has("arTaskFields") ? jClient.getAsJsonArray("arTaskFields") : new JsonArray())
        {
            JsonObject jField = el.getAsJsonObject().deepCopy();
            jField.add("Value", jValues.get(jField.get("strValueName").getAsString()));
            jFields.add(jField);
        }
        jTask.add("Fields", jFields);
        Table("tasks").add(jTask);
        JsonObject jReply = Ok();
        jReply.add("TaskID", jTask.get("nId"));
        return jReply;
    }

    public static void main(String[] arArgs) throws Exception
    {
        StandInServer server = new StandInServer(arArgs.length > 0 ? arArgs[0] : "stubs/seed.json");
        int nPort = server.Start(arArgs.length > 1 ? Integer.parseInt(arArgs[1]) : 8080);
        System.out.println("Stand-in audit web service on http://localhost:" + nPort + "/");
        int nChatPort = new ChatStandIn().Start(arArgs.length > 2 ? Integer.parseInt(arArgs[2]) : 8081);
        System.out.println("Stand-in chat service on localhost port " + nChatPort);
    }
}
