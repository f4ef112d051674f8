package com.cytatro.Share.NetWork;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.cytatro.Been.Enumeration.DiagnoseBroadcastType;
import com.cytatro.CommonView.Activity.LoginActivity;
import com.cytatro.CommonView.Activity.MainActivity;
import com.cytatro.Share.XdshApplication;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.EcgRecordRows;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The diagnosis pushes over XMPP: needs the server of .ci/xmpp.sh (prosody on service.example:5223),
 * which StandInServer gives each registered user an account on. The doctor's side is a plain Smack
 * client, "pusher".
 */
public class SmackChatTest extends AppTestBase {
    @ClassRule
    public static final TestServer server = new TestServer();
    private static final String PUSHER_PWD = "pusher1";
    private static final int ECG_ID = 4242;

    private LoggedInUser user;
    private ActivityController<MainActivity> main;
    private final List<XMPPTCPConnection> clients = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void pusherAccount() throws Exception {
        assertEquals("pusher account", 0, new ProcessBuilder("bash", ".ci/xmpp.sh", "register", "pusher", PUSHER_PWD)
                .inheritIO().start().waitFor());
    }

    @Before
    public void logIn() {
        user = LoggedInUser.logIn(server);
        // A record the upload job has finished: net id set, no segment left to send.
        int dbIndex = EcgRecordRows.record(System.currentTimeMillis() - 120_000, 60, "1", 1);
        EcgRecordRows.uploaded(dbIndex, ECG_ID);
        EcgRecordRows.db().execSQL("update ecgMainTable set sub_number = 0 where _id = ?", new Object[]{dbIndex});
    }

    @After
    public void close() {
        if (main != null)
            main.pause().stop().destroy();
        for (XMPPTCPConnection c : clients)
            c.disconnect();
        EcgRecordRows.clear();
    }

    private XMPPTCPConnection client(String name, String pwd) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("service.example").setServiceName("chat.example").setPort(5223)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(name, pwd).build());
        clients.add(c);
        c.connect();
        c.login();
        return c;
    }

    private String jid() {
        return "u" + user.phone + "@chat.example";
    }

    /** The main screen, whose presenter starts SmackChat. */
    private void openMain() {
        Intent next = shadowOf(user.login).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /**
     * A push as SmackChat reads it. ctrlType and msgUID go as strings: SmackChat parses them from
     * their text, and a JSON number would arrive as a Double ("2.0").
     */
    private static Message push(String to, String msgUID, int ctrlType, String content) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("ecgID", ECG_ID);
        Map<String, Object> messageContent = new HashMap<>();
        messageContent.put("ctrlType", "" + ctrlType);
        messageContent.put("content", content);
        messageContent.put("properties", properties);
        Map<String, Object> body = new HashMap<>();
        body.put("msgUID", msgUID);
        body.put("sender", "doctor01");
        body.put("sentTime", 1_700_000_000_000L);
        body.put("messageContent", messageContent);
        Message m = new Message(to);
        m.setBody(new Gson().toJson(body));
        return m;
    }

    private static String report() {
        return stringQuery("select content from diagnose where ecgNetId = ? and ctrlType = 2", "" + ECG_ID);
    }

    private static String stringQuery(String sql, String... args) {
        android.database.Cursor c = EcgRecordRows.db().rawQuery(sql, args);
        try {
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static Intent diagnoseBroadcast(DiagnoseBroadcastType type) {
        for (Intent i : shadowOf(XdshApplication.getInstance()).getBroadcastIntents())
            if ("getDiagnose".equals(i.getAction()) && i.getSerializableExtra("type") == type)
                return i;
        return null;
    }

    private static long diagnoseBroadcasts() {
        return shadowOf(XdshApplication.getInstance()).getBroadcastIntents().stream()
                .filter(i -> "getDiagnose".equals(i.getAction())).count();
    }

    @Test
    public void pushedReportIsStoredAndBroadcast() throws Exception {
        XMPPTCPConnection pusher = client("pusher", PUSHER_PWD);
        List<String> receipts = new CopyOnWriteArrayList<>();   // ids of the messages confirmed
        pusher.addAsyncStanzaListener(s -> receipts.add(((Message) s).<DeliveryReceipt>getExtension(
                DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE).getId()),
                s -> s instanceof Message && ((Message) s).getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE) != null);
        // Sent while the app is offline: the server keeps it, SmackChat fetches it after its login.
        pusher.sendStanza(push(jid(), "1001", 2, "{\"diagnose\":\"窦性心律\"}"));
        openMain();

        TestServer.await("stored report", () -> diagnoseBroadcast(DiagnoseBroadcastType.ADD) != null);
        assertEquals(ECG_ID, diagnoseBroadcast(DiagnoseBroadcastType.ADD).getLongExtra("ecgNetId", 0));
        assertEquals("{\"diagnose\":\"窦性心律\"}", report());
        assertEquals("1700000000000", stringQuery("select sendTime from diagnose where ecgNetId = ?", "" + ECG_ID));
        assertEquals(1, EcgRecordRows.intQuery("select diagnoseNum from ecgMainTable where data_id = ?", "" + ECG_ID));
        assertEquals("Y", stringQuery("select hasNoRead from ecgMainTable where data_id = ?", "" + ECG_ID));

        // A newer report of the record, live to the app's session, replaces the first one.
        Message live = push(jid() + "/Smack", "1002", 2, "{\"diagnose\":\"房颤\"}");
        pusher.sendStanza(live);
        TestServer.await("replaced report", () -> diagnoseBroadcast(DiagnoseBroadcastType.UPDATE) != null);
        assertEquals("{\"diagnose\":\"房颤\"}", report());
        assertEquals(1, EcgRecordRows.intQuery("select count(*) from diagnose"));
        assertEquals(1, EcgRecordRows.intQuery("select diagnoseNum from ecgMainTable where data_id = ?", "" + ECG_ID));
        TestServer.await("delivery receipt", () -> receipts.contains(live.getStanzaId()));

        // The same message again (same msgUID) is not stored twice.
        long broadcasts = diagnoseBroadcasts();
        Message again = push(jid() + "/Smack", "1002", 2, "{\"diagnose\":\"房颤\"}");
        pusher.sendStanza(again);
        TestServer.await("second receipt", () -> receipts.contains(again.getStanzaId()));
        Thread.sleep(300);
        assertEquals(1, EcgRecordRows.intQuery("select count(*) from diagnose"));
        assertEquals(broadcasts, diagnoseBroadcasts());
    }

    @Test
    public void loginElsewhereSendsTheUserToTheLoginScreen() throws Exception {
        openMain();
        XMPPTCPConnection pusher = client("pusher", PUSHER_PWD);
        PingManager ping = PingManager.getInstanceFor(pusher);
        TestServer.await("the app online", () -> {
            try {
                return ping.ping(jid() + "/Smack", 1000);
            } catch (Exception e) {
                return false;
            }
        });

        client("u" + user.phone, user.password);   // same account, same resource

        TestServer.await("login screen", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("N", XdshApplication.getInstance().getSharedPreferences("historyUser", Context.MODE_PRIVATE)
                .getString("Status", null));
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        assertEquals("当前账号在另一台设备登录，请重新登录",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
