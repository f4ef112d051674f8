// Stand-in for the app's HTTPS back end (https://service.example:8043/healthService/ and the web
// report page /DiagnoseReport/PhoneRequest.do). Plain JDK HttpsServer + Gson; state in memory, data
// files in stubs/server/data. Used by tests (in process) and by runs (main).
package com.cytatro.standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public static final int DEFAULT_PORT = 8043;
    static final String BASE = "/healthService/";
    static final String REPORT = "/DiagnoseReport/PhoneRequest.do";
    /** The key string the app encrypts the report link's ID with (DiagnoseAdapter). */
    static final String REPORT_KEY = "AES_KEY_PLACEHOLDER";
    static final int SESSION_INVALID = -100;
    private volatile boolean maintenance;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Path dataDir;
    private final Path workDir;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    // ---- state ----
    private final Map<String, Account> accounts = new LinkedHashMap<>();       // by phone
    private final Map<String, String> codes = new HashMap<>();                 // phone|type -> code
    private final Map<String, String> lastCodes = new HashMap<>();             // phone -> code
    private final List<Map<String, Object>> doctors;
    private final Map<Integer, GroupUser> groupUsers = new LinkedHashMap<>();
    private final Map<Integer, Recording> recordings = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> steps = new LinkedHashMap<>(); // userId|time -> row
    private final List<ChatMessage> messages = new ArrayList<>();
    private final Map<String, String> deviceSns = new HashMap<>();             // MAC (AA-BB-..) -> SN
    private final Map<String, Map<String, String>> boxes = new HashMap<>();    // MAC -> {type, sn}
    private final Map<String, String> boxOwners = new LinkedHashMap<>();       // MAC -> userName
    private int nextUserId = 1;
    private int nextGroupUserId = 1;
    private int nextDataId = 1;

    static class Account {
        int id;
        String phone, username, name, pwd, token;
        Map<String, Object> doctor;
        final Map<String, Object> profile = new LinkedHashMap<>();
        final Map<String, Object> mobileInfo = new LinkedHashMap<>();
        final List<Object> terminalInfo = new ArrayList<>();
    }

    static class GroupUser {
        int id;
        String ownerPhone;
        final Map<String, Object> fields = new LinkedHashMap<>();
    }

    static class Recording {
        int id;
        String ownerPhone;
        Integer groupUserId;
        final Map<String, String> meta = new LinkedHashMap<>();
        final List<Map<String, Object>> segments = new ArrayList<>();
        final StringBuilder log = new StringBuilder();
    }

    static class ChatMessage {
        String sender, senderName, receiver, receiverName, messageId, content;
        long time;
        boolean read;
    }

    /** Port 0 picks a free one; data from stubs/server/data (or -Dstandin.server.data), work files in a temp folder. */
    public StandInServer(int port) throws Exception {
        this(port, Paths.get(System.getProperty("standin.server.data", "stubs/server/data")),
                Files.createTempDirectory("standin-server"));
    }

    public StandInServer(int port, Path dataDir, Path workDir) throws Exception {
        this.dataDir = dataDir;
        this.workDir = workDir;
        Files.createDirectories(workDir.resolve("files"));
        doctors = gson.fromJson(read(dataDir.resolve("doctors.json")),
                new TypeToken<List<Map<String, Object>>>() { }.getType());
        if (doctors == null || doctors.isEmpty())
            throw new IllegalStateException("doctors.json lists no doctor");
        Map<String, Map<String, Object>> devices = gson.fromJson(read(dataDir.resolve("devices.json")),
                new TypeToken<Map<String, Map<String, Object>>>() { }.getType());
        for (Map.Entry<String, Object> e : devices.get("ecgDevices").entrySet())
            deviceSns.put(mac(e.getKey()), (String) e.getValue());
        for (Map.Entry<String, Object> e : devices.get("boxes").entrySet()) {
            Map<?, ?> box = (Map<?, ?>) e.getValue();
            registerBox(e.getKey(), (String) box.get("type"), (String) box.get("sn"));
        }

        String keystore = System.getProperty("standin.server.keystore", "stubs/server/server.p12");
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public StandInServer start() {
        server.start();
        log("listening on port " + getPort() + ", data " + dataDir.toAbsolutePath() + ", work " + workDir.toAbsolutePath());
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path work = Paths.get(args.length > 1 ? args[1] : "target/standin-server");
        new StandInServer(port, Paths.get(System.getProperty("standin.server.data", "stubs/server/data")), work).start();
    }

    // ---- methods for tests and for the other stand-ins ----

    /** The last verification code issued for the phone (any type), or null. */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** The pending code for the phone and type ("1" register, "2" reset, "3" login), or null. */
    public synchronized String lastCode(String phone, String type) {
        return codes.get(phone + "|" + type);
    }

    /** Adds an app build: served by app/getApp when its version is newer than the installed one. */
    public void addApp(String version, byte[] apk, String updateLog, boolean forcible) throws IOException {
        Path dir = Files.createDirectories(workDir.resolve("files/app"));
        Files.write(dir.resolve(version + ".apk"), apk);
        Map<String, Object> side = new LinkedHashMap<>();
        side.put("updateLog", updateLog);
        side.put("forcible", forcible ? 1 : 0);
        Files.write(dir.resolve(version + ".json"), gson.toJson(side).getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a firmware build for a device series ("802", "902", ...). */
    public void addFirmware(String deviceName, String version, byte[] bin, String updateLog) throws IOException {
        Path dir = Files.createDirectories(workDir.resolve("files/firmware/" + deviceName));
        Files.write(dir.resolve(version + ".bin"), bin);
        Map<String, Object> side = new LinkedHashMap<>();
        side.put("updateLog", updateLog);
        Files.write(dir.resolve(version + ".json"), gson.toJson(side).getBytes(StandardCharsets.UTF_8));
    }

    /** While on, every call answers -100, as the real server does during maintenance. */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** What terminal/saveMobileInfo stored for the account, or null. */
    public synchronized Map<String, Object> mobileInfo(String phone) {
        Account a = accounts.get(phone);
        return a == null ? null : a.mobileInfo;
    }

    /** Makes open/device/queryMAC2Sn know an ECG device. */
    public synchronized void registerDevice(String mac, String sn) {
        deviceSns.put(mac(mac), sn);
    }

    /** Makes userBoxBound know a smart box (type e.g. CDB-WIFI, MDB-4G). */
    public synchronized void registerBox(String mac, String type, String sn) {
        Map<String, String> box = new LinkedHashMap<>();
        box.put("type", type);
        box.put("sn", sn);
        boxes.put(mac(mac), box);
    }

    /** The doctor's side of the chat: a message to a user, unread until queryNoReadMsg returns it. */
    public synchronized void doctorSend(String doctorUserName, String receiverUserName, String content) {
        ChatMessage m = new ChatMessage();
        m.sender = doctorUserName;
        m.receiver = receiverUserName;
        m.content = content;
        m.time = System.currentTimeMillis();
        m.messageId = "d" + (messages.size() + 1);
        for (Map<String, Object> d : doctors)
            if (doctorUserName.equals(d.get("username")))
                m.senderName = (String) d.get("name");
        Account user = byUsername(receiverUserName);
        if (user != null && doctorUserName.equals(user.doctor.get("username")))
            m.receiverName = user.name;
        messages.add(m);
        log("doctor " + doctorUserName + " -> " + receiverUserName + ": " + content);
    }

    /** Messages a user sent to the receiver (a doctor's user name), oldest first: {sender, senderName, messageId, content}. */
    public synchronized List<Map<String, Object>> messagesTo(String receiver) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (ChatMessage m : messages)
            if (receiver.equals(m.receiver))
                out.add(messageMap(m));
        return out;
    }

    /** The account's user name and chat password (login's pwd) for the chat stand-in; null if unknown. */
    public synchronized String[] chatAccount(String phone) {
        Account a = accounts.get(phone);
        return a == null ? null : new String[]{a.username, a.pwd};
    }

    /** A stored recording: {dataId, phone, groupUserId, meta..., segments, log}, or null. */
    public synchronized Map<String, Object> recording(int dataId) {
        Recording r = recordings.get(dataId);
        if (r == null)
            return null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("dataId", r.id);
        out.put("phone", r.ownerPhone);
        out.put("groupUserId", r.groupUserId);
        out.putAll(r.meta);
        out.put("segments", new ArrayList<>(r.segments));
        out.put("log", r.log.toString());
        return out;
    }

    /** Stored step rows (motion, stepNum, time, userId) of a user id. */
    public synchronized List<Map<String, Object>> steps(int userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : steps.values())
            if (num(row.get("userId")) != null && num(row.get("userId")).intValue() == userId)
                out.add(row);
        return out;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals(REPORT)) {
                report(ex);
            } else if (path.startsWith(BASE + "files/")) {
                serveFile(ex, path.substring((BASE + "files/").length()));
            } else if (path.startsWith(BASE)) {
                api(ex, path.substring(BASE.length()));
            } else {
                sendText(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            try {
                sendText(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name) throws IOException {
        Map<String, Object> in = new LinkedHashMap<>(parseQuery(ex.getRequestURI().getRawQuery()));
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded"))
            in.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
        else if (type.startsWith("application/json") && body.length > 0)
            in.putAll(gson.fromJson(new String(body, StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() { }.getType()));
        else if (type.startsWith("multipart/"))
            parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), in, files);
        Map<String, Object> out;
        synchronized (this) {
            out = call(name, in, files, ex.getRequestHeaders());
        }
        if (out == null) {
            sendText(ex, 404, "text/plain", "no such endpoint: " + name);
            return;
        }
        sendText(ex, 200, "application/json;charset=UTF-8", gson.toJson(out));
    }

    private Map<String, Object> call(String name, Map<String, Object> in, Map<String, byte[]> files, Headers headers) throws IOException {
        if (maintenance)
            return fail(SESSION_INVALID, "后台服务升级");
        switch (name) {
            case "openUser/requestVerifyCode": return requestVerifyCode(str(in.get("phone")), str(in.get("type")));
            case "openUser/register": return register(str(in.get("phone")), str(in.get("code")), str(in.get("pwd")));
            case "openUser/modifyPwd": return modifyPwd(str(in.get("phone")), str(in.get("pwd")), str(in.get("code")));
            case "openUser/login": return login(str(in.get("phone")), str(in.get("pwd")), null);
            case "openUser/loginByCode": return login(str(in.get("phone")), null, str(in.get("code")));
            case "app/getApp": return getApp(str(in.get("version")), headers);
            case "open/device/queryMAC2Sn": return queryMac2Sn(str(in.get("mac")));
            case "standin/doctorSend": {
                if (str(in.get("doctor")) == null || str(in.get("receiver")) == null || str(in.get("content")) == null)
                    return fail(-1, "doctor, receiver and content are needed");
                doctorSend(str(in.get("doctor")), str(in.get("receiver")), str(in.get("content")));
                return ok();
            }
            default:
                break;
        }
        Account a = accounts.get(headers.getFirst("phone"));
        String token = headers.getFirst("token");
        if (a == null || a.token == null || !a.token.equals(token))
            return fail(SESSION_INVALID, "登录已失效，请重新登录");
        switch (name) {
            case "terminal/saveMobileInfo":
                for (String k : new String[]{"mobileType", "mobileModel", "mobileVersion"})
                    a.mobileInfo.put(k, str(in.get(k)));
                return ok();
            case "terminal/saveInfo":
                a.terminalInfo.add(in.get("info"));
                return ok();
            case "group/getGroupUsers": return getGroupUsers(a);
            case "group/saveUserInfo": return saveUserInfo(a, in);
            case "group/deleteUserInfo": return deleteUserInfo(a, str(in.get("id")));
            case "group/updateEcgUser": return updateEcgUser(a, num(in.get("groupUserId")), num(in.get("dataId")));
            case "user/queryPersonalInfo": return queryPersonalInfo(a, str(in.get("phone")));
            case "user/savePersonalInfo": return savePersonalInfo(a, in);
            case "firmware/getFirmware": return getFirmware(str(in.get("deviceName")), headers);
            case "userBoxBound": return userBoxBound(a, str(in.get("boxMac")), str(in.get("userName")), num(in.get("mode")));
            case "menu/getMenus": return getMenus(num(in.get("type")), headers);
            case "chat/sendMessage": return sendMessage(in);
            case "chat/queryNoReadMsg": return queryNoReadMsg(str(in.get("sender")), str(in.get("receiver")));
            case "chat/queryNewMsgNum": return queryNewMsgNum(str(in.get("sender")), str(in.get("receiver")));
            case "motion/saveMotion": return saveMotion(in.get("info"));
            case "file/uploadEcgFile": return uploadEcgFile(a, in, files);
            case "open/appendEcgLog": return appendEcgLog(a, num(in.get("dataId")), str(in.get("log")));
            default: return null;
        }
    }

    // ---- accounts ----

    private Map<String, Object> requestVerifyCode(String phone, String type) {
        if (phone == null || phone.isEmpty())
            return fail(-1, "手机号不能为空");
        if ("1".equals(type) && accounts.containsKey(phone))
            return fail(-1, "该手机号已注册");
        if (("2".equals(type) || "3".equals(type)) && !accounts.containsKey(phone))
            return fail(-1, "该手机号未注册");
        if (!"1".equals(type) && !"2".equals(type) && !"3".equals(type))
            return fail(-1, "验证码类型错误");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone + "|" + type, code);
        lastCodes.put(phone, code);
        log("verification code for " + phone + " (type " + type + "): " + code);
        return ok();
    }

    /** True once for a matching code; the code is then used up. */
    private boolean takeCode(String phone, String type, String code) {
        String key = phone + "|" + type;
        if (code == null || !code.equals(codes.get(key)))
            return false;
        codes.remove(key);
        return true;
    }

    private Map<String, Object> register(String phone, String code, String pwd) {
        if (phone == null || pwd == null || pwd.isEmpty())
            return fail(-1, "手机号和密码不能为空");
        if (accounts.containsKey(phone))
            return fail(-1, "该手机号已注册");
        if (!takeCode(phone, "1", code))
            return fail(-1, "验证码错误");
        Account a = new Account();
        a.id = nextUserId++;
        a.phone = phone;
        a.username = "u" + phone;
        a.name = "";                                 // no name until the profile is saved
        a.pwd = pwd;
        a.doctor = doctors.get((a.id - 1) % doctors.size());
        accounts.put(phone, a);
        log("registered " + phone + " as " + a.username + ", doctor " + a.doctor.get("username"));
        xmppAccount(a.username, a.pwd);
        return ok();
    }

    /**
     * The same account on the XMPP server of the diagnosis pushes (SmackChat logs in with login's
     * username and pwd): .ci/xmpp.sh register, when the script is there; a failure is only logged.
     */
    private void xmppAccount(String username, String pwd) {
        Path script = Paths.get(System.getProperty("standin.server.xmpp", ".ci/xmpp.sh"));
        if (!Files.exists(script))
            return;
        try {
            Process p = new ProcessBuilder("bash", script.toString(), "register", username, pwd)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            log("xmpp account " + username + ": exit " + p.waitFor());
        } catch (IOException | InterruptedException e) {
            log("xmpp account " + username + ": " + e);
        }
    }

    private Map<String, Object> modifyPwd(String phone, String pwd, String code) {
        Account a = accounts.get(phone);
        if (a == null)
            return fail(-1, "该手机号未注册");
        if (pwd == null || pwd.isEmpty())
            return fail(-1, "密码不能为空");
        if (!takeCode(phone, "2", code))
            return fail(-1, "验证码错误");
        a.pwd = pwd;
        xmppAccount(a.username, a.pwd);
        return ok();
    }

    private Map<String, Object> login(String phone, String pwd, String code) {
        Account a = accounts.get(phone);
        if (a == null)
            return fail(-1, "该手机号未注册");
        if (code == null ? !a.pwd.equals(pwd) : !takeCode(phone, "3", code))
            return fail(-1, code == null ? "密码错误" : "验证码错误");
        byte[] t = new byte[16];
        random.nextBytes(t);
        StringBuilder token = new StringBuilder();
        for (byte b : t)
            token.append(String.format("%02x", b));
        a.token = token.toString();
        Map<String, Object> userInfo = new LinkedHashMap<>();
        userInfo.put("id", a.id);
        userInfo.put("username", a.username);
        userInfo.put("name", a.name);
        userInfo.put("phone", a.phone);
        userInfo.put("pwd", a.pwd);
        Map<String, Object> out = ok();
        out.put("token", a.token);
        out.put("pwd", a.pwd);
        out.put("userInfo", userInfo);
        out.put("doctorInfo", a.doctor);
        return out;
    }

    private Account byUsername(String username) {
        for (Account a : accounts.values())
            if (a.username.equals(username))
                return a;
        return null;
    }

    // ---- profile and associated users ----

    private Map<String, Object> queryPersonalInfo(Account a, String phone) {
        if (phone != null && !phone.equals(a.phone))
            return fail(-1, "无权查看该用户信息");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("phone", a.phone);
        info.put("name", a.name);
        info.putAll(a.profile);
        Map<String, Object> out = ok();
        out.put("info", info);
        return out;
    }

    private Map<String, Object> savePersonalInfo(Account a, Map<String, Object> in) {
        if (in.get("phone") != null && !a.phone.equals(str(in.get("phone"))))
            return fail(-1, "无权修改该用户信息");
        if (str(in.get("name")) != null)
            a.name = str(in.get("name"));
        for (String k : new String[]{"gender", "height", "weight"})
            a.profile.put(k, num(in.get(k)));
        for (String k : new String[]{"birthday", "medicalHistory"})
            a.profile.put(k, str(in.get(k)));
        return ok();
    }

    private Map<String, Object> getGroupUsers(Account a) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (GroupUser g : groupUsers.values()) {
            if (!g.ownerPhone.equals(a.phone))
                continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", g.id);
            m.putAll(g.fields);
            list.add(m);
        }
        Map<String, Object> out = ok();
        out.put("info", list);
        return out;
    }

    private Map<String, Object> saveUserInfo(Account a, Map<String, Object> in) {
        String id = str(in.get("id"));
        GroupUser g;
        if (id == null || id.isEmpty() || id.equals("null")) {
            g = new GroupUser();
            g.id = nextGroupUserId++;
            g.ownerPhone = a.phone;
            groupUsers.put(g.id, g);
        } else {
            g = groupUsers.get(num(id) == null ? -1 : num(id).intValue());
            if (g == null || !g.ownerPhone.equals(a.phone))
                return fail(-1, "没有该关联用户");
        }
        g.fields.put("name", str(in.get("name")));
        for (String k : new String[]{"gender", "height", "weight"})
            g.fields.put(k, num(in.get(k)) == null ? 0 : num(in.get(k)));
        g.fields.put("medicalHistory", str(in.get("medicalHistory")) == null ? "" : str(in.get("medicalHistory")));
        g.fields.put("birthday", str(in.get("birthday")));
        Map<String, Object> out = ok();
        out.put("id", g.id);
        return out;
    }

    private Map<String, Object> deleteUserInfo(Account a, String id) {
        GroupUser g = groupUsers.get(num(id) == null ? -1 : num(id).intValue());
        if (g == null || !g.ownerPhone.equals(a.phone))
            return fail(-1, "没有该关联用户");
        groupUsers.remove(g.id);
        for (Recording r : recordings.values())
            if (Integer.valueOf(g.id).equals(r.groupUserId))
                r.groupUserId = null;
        return ok();
    }

    private Map<String, Object> updateEcgUser(Account a, Double groupUserId, Double dataId) {
        Recording r = dataId == null ? null : recordings.get(dataId.intValue());
        if (r == null || !r.ownerPhone.equals(a.phone))
            return fail(-1, "没有该心电数据");
        GroupUser g = groupUserId == null ? null : groupUsers.get(groupUserId.intValue());
        if (g == null || !g.ownerPhone.equals(a.phone))
            return fail(-1, "没有该关联用户");
        r.groupUserId = g.id;
        return ok();
    }

    // ---- updates and files ----

    private Map<String, Object> getApp(String installed, Headers headers) throws IOException {
        Path newest = newest(listBuilds("app", ".apk"));
        Map<String, Object> out = ok();
        if (newest == null || compareVersions(version(newest), installed) <= 0)
            return out;     // no "version": up to date
        Map<String, Object> side = sidecar(newest);
        out.put("version", version(newest));
        out.put("url", fileUrl(headers, "app/" + newest.getFileName()));
        out.put("size", Files.size(newest));
        out.put("updateLog", side.get("updateLog") == null ? "" : side.get("updateLog"));
        out.put("forcible", num(side.get("forcible")) == null ? 0 : num(side.get("forcible")).intValue());
        return out;
    }

    private Map<String, Object> getFirmware(String deviceName, Headers headers) throws IOException {
        Map<String, Object> out = ok();
        if (deviceName == null || !deviceName.matches("[0-9A-Za-z]+"))
            return out;
        Path newest = newest(listBuilds("firmware/" + deviceName, ".bin"));
        if (newest == null)
            return out;     // info null: nothing for this device
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("firmwareVersion", version(newest));
        info.put("size", Files.size(newest));
        info.put("downUrl", fileUrl(headers, "firmware/" + deviceName + "/" + newest.getFileName()));
        Object updateLog = sidecar(newest).get("updateLog");
        info.put("updateLog", updateLog == null ? "" : updateLog);
        out.put("info", info);
        return out;
    }

    /** Files ending in ext in folder of both file roots (the work folder's added builds first). */
    private List<Path> listBuilds(String folder, String ext) throws IOException {
        List<Path> found = new ArrayList<>();
        for (Path root : new Path[]{workDir.resolve("files"), dataDir}) {
            Path dir = root.resolve(folder);
            if (!Files.isDirectory(dir))
                continue;
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(p -> p.getFileName().toString().endsWith(ext)).forEach(found::add);
            }
        }
        return found;
    }

    private Path newest(List<Path> builds) {
        Path best = null;
        for (Path p : builds)
            if (best == null || compareVersions(version(p), version(best)) > 0)
                best = p;
        return best;
    }

    private static String version(Path build) {
        String n = build.getFileName().toString();
        return n.substring(0, n.lastIndexOf('.'));
    }

    private Map<String, Object> sidecar(Path build) throws IOException {
        Path side = build.resolveSibling(version(build) + ".json");
        if (!Files.exists(side))
            return new HashMap<>();
        return gson.fromJson(read(side), new TypeToken<Map<String, Object>>() { }.getType());
    }

    /** Compares the numbers in two versions in order (1.2.10 > 1.2.9); a null version is oldest. */
    static int compareVersions(String a, String b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        List<Long> x = numbers(a), y = numbers(b);
        for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
            long p = i < x.size() ? x.get(i) : 0, q = i < y.size() ? y.get(i) : 0;
            if (p != q)
                return Long.compare(p, q);
        }
        return 0;
    }

    private static List<Long> numbers(String v) {
        List<Long> out = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(v);
        while (m.find())
            out.add(Long.parseLong(m.group()));
        return out;
    }

    private String fileUrl(Headers headers, String rel) {
        String host = headers.getFirst("Host");
        if (host == null)
            host = "service.example:" + getPort();
        return "https://" + host + BASE + "files/" + rel;
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        rel = URLDecoder.decode(rel, "UTF-8");
        for (Path root : new Path[]{workDir.resolve("files"), dataDir}) {
            Path p = root.resolve(rel).normalize();
            if (!p.startsWith(root.normalize()) || !Files.isRegularFile(p) || p.getFileName().toString().endsWith(".json"))
                continue;
            String name = p.getFileName().toString();
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, Files.size(p));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(p, out);
            }
            return;
        }
        sendText(ex, 404, "text/plain", "no such file: " + rel);
    }

    // ---- devices and boxes ----

    private static String mac(String mac) {
        return mac == null ? null : mac.trim().toUpperCase().replace(':', '-');
    }

    private Map<String, Object> queryMac2Sn(String mac) {
        String sn = deviceSns.get(mac(mac));
        if (sn == null)
            return fail(-1, "未登记的设备");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("sn", sn);
        Map<String, Object> out = ok();
        out.put("info", info);
        return out;
    }

    private Map<String, Object> userBoxBound(Account a, String boxMac, String userName, Double mode) {
        String owner = userName == null || userName.isEmpty() ? a.username : userName;
        int m = mode == null ? 0 : mode.intValue();
        Map<String, Object> info = new LinkedHashMap<>();
        Map<String, Object> out = ok();
        out.put("info", info);
        if (m == 0 && (boxMac == null || boxMac.isEmpty())) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, String> e : boxOwners.entrySet()) {
                if (!e.getValue().equals(owner))
                    continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("type", boxes.get(e.getKey()).get("type"));
                row.put("boxMac", e.getKey());
                row.put("boxSn", boxes.get(e.getKey()).get("sn"));
                list.add(row);
            }
            info.put("duplicateBoxMacs", list);
            return out;
        }
        String mac = mac(boxMac);
        if (!boxes.containsKey(mac))
            return fail(-1, "未登记的设备");
        String current = boxOwners.get(mac);
        if (m == 1) {
            if (!owner.equals(current))
                return fail(-1, "该设备未绑定到当前用户");
            boxOwners.remove(mac);
            return out;
        }
        if (m == 0 && current != null && !current.equals(owner)) {
            info.put("duplicateUserId", current);     // bound to someone else: the app asks first
            return out;
        }
        boxOwners.put(mac, owner);
        info.put("duplicateUserId", "");
        return out;
    }

    // ---- user manual ----

    private Map<String, Object> getMenus(Double type, Headers headers) throws IOException {
        Object tree = gson.fromJson(read(dataDir.resolve("menus.json")), Object.class);
        List<Object> roots = tree instanceof List ? (List<Object>) tree : java.util.Collections.singletonList(tree);
        List<Object> info = new ArrayList<>();
        int[] ids = {1};
        for (Object root : roots) {
            Map<String, Object> r = (Map<String, Object>) root;
            if (type != null && num(r.get("menuType")) != null && num(r.get("menuType")).intValue() != type.intValue())
                continue;
            info.add(menuNode(r, 0, 0, 1, ids, headers, num(r.get("menuType"))));
        }
        Map<String, Object> out = ok();
        out.put("info", info);
        return out;
    }

    /** Copies a node of menus.json, numbering it and making its file url absolute. */
    private Map<String, Object> menuNode(Map<String, Object> src, int parentId, int order, int level, int[] ids,
                                         Headers headers, Double menuType) {
        Map<String, Object> n = new LinkedHashMap<>();
        int id = ids[0]++;
        n.put("id", id);
        n.put("name", src.get("name"));
        n.put("introduce", src.get("introduce"));
        String url = str(src.get("url"));
        n.put("url", url == null || url.startsWith("http") ? url : fileUrl(headers, url));
        n.put("urlType", src.get("urlType"));
        n.put("order", order);
        n.put("parentId", parentId);
        n.put("code", src.get("code") != null ? src.get("code") : "M" + id);
        n.put("flag", 1);
        n.put("operateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastModified("menus.json")));
        n.put("level", level);
        n.put("menuType", menuType == null ? 1 : menuType.intValue());
        List<Object> children = new ArrayList<>();
        Object c = src.get("childMenus");
        if (c instanceof List) {
            int i = 0;
            for (Object child : (List<Object>) c)
                children.add(menuNode((Map<String, Object>) child, id, ++i, level + 1, ids, headers, menuType));
        }
        n.put("childMenus", children);
        return n;
    }

    private Date lastModified(String dataFile) {
        try {
            return new Date(Files.getLastModifiedTime(dataDir.resolve(dataFile)).toMillis());
        } catch (IOException e) {
            return new Date();
        }
    }

    // ---- chat ----

    private Map<String, Object> sendMessage(Map<String, Object> in) {
        if (str(in.get("content")) == null || str(in.get("receiver")) == null)
            return fail(-1, "消息不完整");
        ChatMessage m = new ChatMessage();
        m.sender = str(in.get("sender"));
        m.senderName = str(in.get("senderName"));
        m.receiver = str(in.get("receiver"));
        m.receiverName = str(in.get("receiverName"));
        m.messageId = str(in.get("messageId"));
        m.content = str(in.get("content"));
        m.time = System.currentTimeMillis();
        messages.add(m);
        log("message " + m.sender + " -> " + m.receiver + ": " + m.content);
        return ok();
    }

    private Map<String, Object> queryNoReadMsg(String sender, String receiver) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ChatMessage m : messages) {
            if (m.read || !String.valueOf(sender).equals(m.sender) || !String.valueOf(receiver).equals(m.receiver))
                continue;
            m.read = true;
            list.add(messageMap(m));
        }
        Map<String, Object> out = ok();
        out.put("info", list);
        return out;
    }

    private Map<String, Object> queryNewMsgNum(String sender, String receiver) {
        int count = 0;
        for (ChatMessage m : messages)
            if (!m.read && String.valueOf(sender).equals(m.sender) && String.valueOf(receiver).equals(m.receiver))
                count++;
        Map<String, Object> out = ok();
        out.put("count", count);
        return out;
    }

    private static Map<String, Object> messageMap(ChatMessage m) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("content", m.content);
        row.put("sender", m.sender);
        row.put("senderName", m.senderName);
        row.put("receiver", m.receiver);
        row.put("messageId", m.messageId);
        row.put("time", m.time);
        return row;
    }

    // ---- steps, ECG files, logs ----

    private Map<String, Object> saveMotion(Object info) {
        if (!(info instanceof List))
            return fail(-1, "没有步数数据");
        for (Object o : (List<Object>) info) {
            Map<String, Object> row = (Map<String, Object>) o;
            Map<String, Object> stored = new LinkedHashMap<>();
            for (String k : new String[]{"motion", "stepNum", "time", "userId"})
                stored.put(k, num(row.get(k)) == null ? null : num(row.get(k)).longValue());
            steps.put(stored.get("userId") + "|" + stored.get("time"), stored);
        }
        return ok();
    }

    private Map<String, Object> uploadEcgFile(Account a, Map<String, Object> in, Map<String, byte[]> files) throws IOException {
        byte[] data = files.get("file");
        if (data == null)
            return fail(-1, "缺少心电数据文件");
        Recording r;
        Double dataId = num(in.get("dataId"));
        if (dataId != null && dataId > 0) {
            r = recordings.get(dataId.intValue());
            if (r == null || !r.ownerPhone.equals(a.phone))
                return fail(-1, "没有该心电数据");
        } else {
            r = new Recording();
            r.id = nextDataId++;
            r.ownerPhone = a.phone;
            recordings.put(r.id, r);
            for (String k : new String[]{"mode", "bodyStatus", "frequency", "deviceSN", "phone", "deviceType", "totalStartTime"})
                r.meta.put(k, str(in.get(k)));
        }
        Path dir = Files.createDirectories(workDir.resolve("ecg/" + r.id));
        int index = r.segments.size() + 1;
        Map<String, Object> seg = new LinkedHashMap<>();
        seg.put("index", index);
        seg.put("startTime", str(in.get("startTime")));
        seg.put("endTime", str(in.get("endTime")));
        seg.put("bytes", data.length);
        Files.write(dir.resolve(index + "_data.dat"), data);
        if (files.get("signalQualityFile") != null) {
            Files.write(dir.resolve(index + "_sq.dat"), files.get("signalQualityFile"));
            seg.put("sqBytes", files.get("signalQualityFile").length);
        }
        if (files.get("logFile") != null) {
            Files.write(dir.resolve("log.log"), files.get("logFile"));
            r.log.append(new String(files.get("logFile"), StandardCharsets.UTF_8));
            seg.put("logBytes", files.get("logFile").length);
        }
        r.segments.add(seg);
        log("ECG upload " + r.id + " segment " + index + " (" + data.length + " bytes) from " + a.phone);
        Map<String, Object> out = ok();
        out.put("dataId", r.id);
        return out;
    }

    private Map<String, Object> appendEcgLog(Account a, Double dataId, String line) throws IOException {
        Recording r = dataId == null ? null : recordings.get(dataId.intValue());
        if (r == null || !r.ownerPhone.equals(a.phone))
            return fail(-1, "没有该心电数据");
        String text = (line == null ? "" : line) + "\n";
        r.log.append(text);
        Path dir = Files.createDirectories(workDir.resolve("ecg/" + r.id));
        Files.write(dir.resolve("log.log"), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ok();
    }

    // ---- web report ----

    private void report(HttpExchange ex) throws IOException {
        String id = str(parseQuery(ex.getRequestURI().getRawQuery()).get("ID"));
        Integer dataId = decodeReportId(id);
        Map<String, Object> r;
        synchronized (this) {
            r = dataId == null ? null : recording(dataId);
        }
        if (r == null) {
            sendText(ex, 404, "text/html;charset=UTF-8", "<html><body><h3>报告不存在</h3></body></html>");
            return;
        }
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>心电报告</title></head><body>");
        h.append("<h3>心电报告 #").append(dataId).append("</h3><table border=\"1\">");
        for (String k : new String[]{"deviceSN", "deviceType", "frequency", "totalStartTime"})
            h.append("<tr><td>").append(k).append("</td><td>").append(esc(r.get(k))).append("</td></tr>");
        synchronized (this) {
            GroupUser g = r.get("groupUserId") == null ? null : groupUsers.get((Integer) r.get("groupUserId"));
            Account owner = accounts.get(r.get("phone"));
            h.append("<tr><td>user</td><td>").append(esc(g != null ? g.fields.get("name") : owner == null ? null : owner.name)).append("</td></tr>");
        }
        h.append("</table><h4>片段</h4><table border=\"1\"><tr><th>#</th><th>start</th><th>end</th><th>bytes</th></tr>");
        long total = 0;
        for (Map<String, Object> s : (List<Map<String, Object>>) r.get("segments")) {
            total += ((Number) s.get("bytes")).longValue();
            h.append("<tr><td>").append(s.get("index")).append("</td><td>").append(esc(s.get("startTime")))
                    .append("</td><td>").append(esc(s.get("endTime"))).append("</td><td>").append(s.get("bytes")).append("</td></tr>");
        }
        h.append("</table><p>total ").append(total).append(" bytes</p><h4>日志</h4><pre>").append(esc(r.get("log")))
                .append("</pre></body></html>");
        sendText(ex, 200, "text/html;charset=UTF-8", h.toString());
    }

    /** ID = Base64 of the AES bytes of the data id (as AesUtil: AES/ECB, key = SHA-256(REPORT_KEY)[0..16)). */
    static Integer decodeReportId(String id) {
        if (id == null)
            return null;
        try {
            byte[] raw = Base64.getMimeDecoder().decode(id.trim());
            byte[] k = MessageDigest.getInstance("SHA-256").digest(REPORT_KEY.getBytes(StandardCharsets.UTF_8));
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"));
            byte[] plain;
            try {
                plain = c.doFinal(raw);
            } catch (Exception e) {
                // the encrypted bytes may arrive as AesUtil's Base64 text, encoded once more
                plain = c.doFinal(Base64.getMimeDecoder().decode(new String(raw, StandardCharsets.US_ASCII).trim()));
            }
            return Integer.valueOf(new String(plain, StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- helpers ----

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", 0);
        m.put("remark", "成功");
        return m;
    }

    private static Map<String, Object> fail(int result, String remark) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        m.put("remark", remark);
        return m;
    }

    /** A value as text: whole numbers without ".0". */
    static String str(Object o) {
        if (o == null)
            return null;
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o))
            return String.valueOf(((Double) o).longValue());
        return o.toString();
    }

    static Double num(Object o) {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        try {
            return o == null ? null : Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String q) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty())
            return m;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            m.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /** Text parts go to fields, parts with a filename to files (by part name). */
    private static void parseMultipart(byte[] body, String contentType, Map<String, Object> fields, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find())
            return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start += 2;     // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (headEnd < 0 || next < 0)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (head.contains("filename="))
                    files.put(name.group(1), content);
                else
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0)
            return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static String esc(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void log(String line) {
        String stamped = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " [standin-server] " + line;
        System.out.println(stamped);
        try {
            Files.write(workDir.resolve("server.log"), (stamped + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }
}
