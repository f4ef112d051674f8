/*
 * Keeps one XMPP connection to the diagnosis server alive, turns incoming chat messages into rows
 * in the local SQLite diagnose and ecgMainTable tables, and then broadcasts the change or notifies
 * observers. The constructor builds the connection configuration and listener, then starts a timed
 * reconnect loop that replaces the connection on each tick until login succeeds. On authentication
 * the listener drains offline messages, sends presence, stops the reconnect loop and starts a ping
 * loop. A failed ping tears the connection down and restarts the reconnect loop. Offline and live
 * messages both go through dealDiagnoseMsg, which runs updateDiagnoseDB on an IO thread and maps
 * its result code to a broadcast.
 */
package com.cytatro.Share.NetWork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.cytatro.Been.Enumeration.DiagnoseBroadcastType;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonView.Activity.LoginActivity;
import com.cytatro.CommonView.Activity.MyActivityManager;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * Singleton whose connection, two Disposable loops and observer set are touched from RxJava worker
 * threads and from Smack listener threads.
 */
public class SmackChat  implements RealTimeDiagnoseObservable {
    private static String TAG="SmackChat";
    /**
     * The application and its database handle are captured once, when the singleton is first
     * built.
     */
    XdshApplication app=XdshApplication.getInstance();
    SQLiteDatabase xdshDB=app.getDB();
    private static SmackChat instance =null;
    /**
     * A CopyOnWriteArraySet lets updateDiagnoseDB iterate on an IO thread while observers are
     * added or removed elsewhere, without ConcurrentModificationException.
     */
    Set<RealTimeDiagnoseObserver> observerSet=new CopyOnWriteArraySet<>();
    /**
     * Replaced on every reconnect tick and set to null by each disconnect path, so every use must
     * expect null.
     */
    private AbstractXMPPConnection con;
    SharedPreferences phoneInformation;
    /**
     * Built once in XMPPInitial from the host, port and credentials current at construction; only
     * a new singleton after closeXMPP picks up changed values.
     */
    XMPPTCPConnectionConfiguration config;
    ConnectionListener connectionListener;
    /**
     * Period in seconds between reconnect attempts, after an initial delay of 2 seconds.
     */
    private static int connectInterval=6;
    /**
     * Non-null exactly while the reconnect loop runs; reConnect also uses it as the guard against
     * starting a second loop.
     */
    Disposable disposeReconnect;
    /**
     * Same role for the ping loop, checked by startPing and cleared by stopPing.
     */
    Disposable disposePing;

    private SmackChat(){
        // Config and listener must exist before reConnect, because every reconnect tick uses both.
        XMPPInitial();
        reConnect();
        Log.i(TAG, "initial reconnect");
    }

    public  static  SmackChat getInstance(){
        // The synchronized recheck keeps two threads that both saw null from each constructing an
        // instance and starting two reconnect loops.
        if(instance ==null){
            synchronized (SmackChat.class){
                if(instance ==null){
                    instance =new SmackChat();
                }
            }
        }
        return instance;
    }


    private void XMPPInitial(){
        Log.i(TAG, "XMPP initial");
        Log.i(TAG, "setHost and port:  "+ UrlsPorts.getUrlSmack()+","+ UrlsPorts.getSmackPort());
        Log.i(TAG, "setUsernameAndPassword:  "+ UserInfo.getInstance().getUserName()+",******");
        try {
            // With setSendPresence(false), login does not announce availability, so the server
            // keeps treating messages as offline until getOfflineMsg sends presence itself.
            config = XMPPTCPConnectionConfiguration.builder()
                    .setHost(UrlsPorts.getUrlSmack())
                    .setServiceName("chat.example")
                    .setPort(UrlsPorts.getSmackPort())
                    .setUsernameAndPassword(UserInfo.getInstance().getUserName(), UserInfo.getInstance().getPwd())
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setSendPresence(false)
                    .setConnectTimeout(10000)
                    .build();
        }catch(Exception e){
            e.printStackTrace();
        }

        // One listener is shared by every connection object; each disconnect path removes it
        // first, so closing an old connection does not fire these callbacks.
        connectionListener= new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
                Log.i(TAG, "connected");
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                Log.i(TAG, "authenticated");
                // Offline messages are fetched before presence is sent and before pinging starts.
                getOfflineMsg();
                startPing(connection);
            }

            @Override
            public void connectionClosed() {
                Log.i(TAG, "connectionClosed");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.i(TAG,"connectionClosedOnError: "+e.getMessage());
                // XMPP servers close the stream with a conflict error when the same account logs
                // in elsewhere. Only that case logs the user out; other errors are left to the
                // ping loop, whose ping throws on an unauthenticated connection and so triggers a
                // reconnect.
                if (e.getMessage()!=null && e.getMessage().contains("conflict")){
                    Log.i(TAG, "connectionClosedOnError errorConflict");
                    // Ping is stopped first so a failing ping cannot restart the reconnect loop
                    // after the logout.
                    stopPing();
                    disconnectXMPP();
                    //--------添加清除账户信息的操作-------
                    SharedPreferences sharedPreferences= app.getSharedPreferences("historyUser",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putString("Status","N");
                    editor.putString("Token","th800");
                    // commit writes synchronously, so the login screen opened below already reads
                    // status N and the replaced token.
                    editor.commit();
                    Activity currentActivity=MyActivityManager.getInstance().getCurrentActivity();
                    Intent intent=new Intent(currentActivity, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK clears the back stack, so the user cannot navigate
                    // back into the logged-in screens; pushedDown marks this launch as caused by
                    // the conflict.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK) ;
                    intent.putExtra("pushedDown",true);
                    currentActivity.startActivity(intent);
                }
            }

            @Override
            public void reconnectionSuccessful() {
                Log.i(TAG, "reconnectionSuccessful");
            }

            @Override
            public void reconnectingIn(int seconds) {
                Log.i(TAG, "reconnectingIn + "+seconds);
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.i(TAG, "reconnectionFailed");
            }
        };

    }

    /**
     * Runs on the Smack thread that delivers the authenticated callback.
     */
    private void getOfflineMsg(){
        //将离线消息推送到在线消息中
        try{
            // Disposing the reconnect loop here is what ends retries after a successful login, and
            // it happens first so a pending tick cannot swap con during the fetch.
            if(disposeReconnect !=null){
                disposeReconnect.dispose();
                disposeReconnect =null;
            }
            // The inner try lets a failed offline retrieval still fall through to sending
            // presence.
            try{
                OfflineMessageManager offlineMessageManager=new OfflineMessageManager(con);
                List<Message> offLineMessages=offlineMessageManager.getMessages();
                for(int i=0;i<offLineMessages.size();i++){
                    dealDiagnoseMsg(offLineMessages.get(i));
                    Log.i(TAG, "get offline message"+offLineMessages.get(i).toString());
                }
                // Messages are deleted on the server once each has been handed to dealDiagnoseMsg;
                // that handoff is asynchronous, so deletion does not wait for the database writes.
                offlineMessageManager.deleteMessages();
            }catch(Exception e){
                e.printStackTrace();
            }
            // Stop queuing offline messages
            Presence presence = new Presence(Presence.Type.available);
            con.sendStanza (presence);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void reConnect(){
        // Constructor, restart and ping failure all call this, and the guard keeps them to a
        // single running loop.
        if(disposeReconnect !=null){
            return;
        }
        // First attempt comes 2 seconds after subscribing, then one every 6 seconds (2, 8, 14,
        // ...), until getOfflineMsg, pause or closeXMPP disposes it. Ticks are delivered one at a
        // time on one worker, so a slow connect delays the next tick rather than overlapping it.
        disposeReconnect = Flowable.interval(2,connectInterval, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                Log.i(TAG, "reConnect + "+aLong);
                // While the device is offline a tick does nothing, but the loop keeps running.
                if (!NetworkState.getInstance().isNetworkConnected){
                    return;
                }
                // The previous connection is dropped without its listener, so its close is not
                // reported to connectionListener.
                if (con!=null){
                    con.removeConnectionListener(connectionListener);
                    con.disconnect();
                    con=null;
                }
                // A fresh connection object per attempt; the listener is attached before connect
                // so connected and authenticated fire for it.
                con=new XMPPTCPConnection(config);
                con.addConnectionListener(connectionListener);
                con.addAsyncStanzaListener(new StanzaListener() {
                    @Override
                    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                        // The cast holds because the filter below passes only Message stanzas.
                        Message message=(Message) packet;
                        dealDiagnoseMsg(message);
                        Log.i(TAG, "get online message"+message.toString());
                        FileUtils.writeStrToFile(FilePaths.LOG+"/"+ CommonUtils.timeLong2Str(System.currentTimeMillis(),"-")+".log","get message: "+ message);
                        //发送成功消息
                        Message receiptMessage= DeliveryReceiptManager.receiptMessageFor(message);
                        con.sendStanza(receiptMessage);
                    }
                }, new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza stanza) {
                        if(stanza instanceof  Message){
                            return true;
                        }else{
                            return false;
                        }
                    }
                });
                // Connect or login failures are only logged; the next tick retries with a new
                // connection.
                try{
                    con.connect();
                    con.login();
                }catch (Exception e){
                    Log.e(TAG, "connect failed!"+e.toString());
                }
            }
        });

    }

    public void startPing(XMPPConnection connection){
        // Skips when a ping loop already exists, for example when authentication fires again
        // before the old loop was stopped.
        if(disposePing !=null){
            return;
        }
        // Pings every TimeInterval.SMACK_PING seconds, the first after one full period; observeOn
        // moves the blocking ping off the interval's computation thread.
        disposePing =Flowable.interval(TimeInterval.SMACK_PING, TimeUnit.SECONDS).
                observeOn(Schedulers.io()).
                subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // A false result and a thrown exception get the same handling: drop the
                        // connection, restart the reconnect loop, then dispose this very
                        // subscription so no further ticks arrive.
                        if (!ping(connection,connection.getServiceName(),1000)){
                            Log.d(TAG,"Ping return false! ");
                            disconnectXMPP();
                            reConnect();
                            stopPing();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG,"Ping exception: "+throwable.toString());
                        disconnectXMPP();
                        reConnect();
                        stopPing();
                    }
                });
    }

    public void stopPing(){
        if(disposePing !=null){
            disposePing.dispose();
            disposePing =null;
        }
    }

    /**
     * Sends an XMPP Ping IQ to jid and waits up to timeout milliseconds. NotConnectedException or
     * NoResponseException thrown here inside startPing is routed by RxJava to that method's error
     * consumer.
     */
    public boolean ping(XMPPConnection xmppConnection,String jid,long timeout)
            throws SmackException.NotConnectedException, SmackException.NoResponseException {
        Log.d(TAG,"Ping once! ");
        if (!xmppConnection.isAuthenticated())
        {
            // Ping can't be sent if the connection is not authenticated
            throw new SmackException.NotConnectedException();
        }
        Ping ping = new Ping(jid);
        try
        {
            xmppConnection.createPacketCollectorAndSend(ping).nextResultOrThrow(timeout);
        }
        catch (XMPPException e)
        {
            // Whether it's appropriate to check via jid equality in general is
            // questionable, but here it should be OK.
            return jid.equals(xmppConnection.getServiceName());
        }
        Log.d(TAG,"Ping success");
        return true;
    }



    private void dealDiagnoseMsg(final Message message){
        // Fire and forget: the caller returns before any database work. Exceptions from
        // updateDiagnoseDB, such as malformed JSON or missing fields, reach the error consumer and
        // are only logged.
        Observable.create(new ObservableOnSubscribe<long[]>() {
            @Override
            public void subscribe(ObservableEmitter<long[]> observableEmitter) throws Exception {
                observableEmitter.onNext(updateDiagnoseDB(message.getBody()));
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(Schedulers.io()).
                subscribe(new Consumer<long[]>() {
                    @Override
                    public void accept(long[] longs) throws Exception {
                        //若接收到新的诊断，发送广播
                        Intent intent=new Intent();
                        // setPackage limits the broadcast to this app; ecgNetId carries the ECG id
                        // returned in longs[1].
                        intent.setAction("getDiagnose");
                        intent.putExtra("ecgNetId",longs[1]);
                        intent.setPackage(app.getPackageName());
                        // Code 0 sends nothing. For example, a first ctrlType 1 message for ECG
                        // 4567 returns {1, 4567}, which becomes an ADD broadcast with ecgNetId
                        // 4567.
                        switch ((int)longs[0]){
                            case 1:{
                                intent.putExtra("type", DiagnoseBroadcastType.ADD);
                                app.sendBroadcast(intent);
                                Log.i(TAG, "send broadcast:add");
                                break;
                            }
                            case 2:{
                                intent.putExtra("type", DiagnoseBroadcastType.UPDATE);
                                app.sendBroadcast(intent);
                                Log.i(TAG, "send broadcast:UPDATE");
                                break;
                            }
                            case 3:{
                                intent.putExtra("type", DiagnoseBroadcastType.DELETE);
                                app.sendBroadcast(intent);
                                Log.i(TAG, "send broadcast:DELETE");
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "deal diagnose message failed: "+throwable.toString());
                    }
                });
    }

    /**
     * Returns {code, ecgId}: 1 when a new row was added, 2 when an existing diagnosis was
     * replaced, 0 when there is nothing to announce, with ecgId 0 if ctrlType is missing.
     * synchronized keeps the duplicate check and the insert of two concurrent messages from
     * interleaving.
     */
    public synchronized long[] updateDiagnoseDB(String jsonData){
        Gson gson=new Gson();
        HashMap<String,Object> msgTemplate=new HashMap<>();
        // Gson parsing into a HashMap turns every JSON number into a Double, which is why numeric
        // fields below are cast to Double or read through toString.
        Map<String,Object> mapData=gson.fromJson(jsonData,msgTemplate.getClass());
        Log.i(TAG,mapData.toString());
        // msgUID must arrive as a JSON string; a number fails this cast and the exception ends in
        // dealDiagnoseMsg's error consumer.
        long msgUID=Long.valueOf((String)mapData.get("msgUID"));
        String sender=(String)mapData.get("sender");
        // sentTime arrives as a Double, for example 1.5E12, and double2Long converts it to a long.
        long sendTime=CommonUtils.double2Long((Double) mapData.get("sentTime"));
        long receivedTime=System.currentTimeMillis();
        Map<String,Object> content=(Map<String,Object>)mapData.get("messageContent");
        String json=(String)content.get("content");
        int i=0;
        if(content.get("ctrlType")==null){
            // Without ctrlType nothing is written, not even a log row.
            return new long[]{0,0};
        }else{
            // The value's toString must be a plain integer such as 2.
            i=Integer.valueOf(content.get("ctrlType").toString());
        }

        // toString followed by Double.valueOf accepts ecgID as a number or a string: 4567 and
        // "4567" both give 4567.0, which double2Long converts to 4567. A missing properties map
        // throws NullPointerException out of this method.
        long ecgId=CommonUtils.double2Long(Double.valueOf(((Map<String,Object>)content.get("properties")).get("ecgID").toString()));

        //---向日志中记录
        if(i!=8){
            Cursor cursor=xdshDB.rawQuery("select * from ecgMainTable where data_id = ?",new String[] {""+ecgId});
            if(cursor.getCount()==0) {
                //该诊断对应的心电图无记录，放弃
                cursor.close();
                return new long[]{0,ecgId};
            }else{
                cursor.moveToNext();
                String time=CommonUtils.timeLong2Str(System.currentTimeMillis(),"-",":");
                // Column 0 of the matched ecgMainTable row is passed as the table id for the log
                // entry.
                insertLog(cursor.getInt(0),ecgId,time+" *app* success:收到推送");
                cursor.close();
            }
        }


        //---update分数据库，记录推送
        Cursor c1 =xdshDB.rawQuery("select * from diagnose where msgUID = ?",new String[]{""+msgUID});
        if(c1.getCount()!=0){
            c1.close();
            return new long[]{0,ecgId};//消息已存在，跳过
        }
        c1.close();
        // ctrlType values without a case, 3 among them, fall to the final return {0, ecgId} after
        // only the log entry.
        switch (i){
            case 1:{
                // Diagnose rows take, in order: ecgId, sender, send time, receive time, "0", the
                // raw content JSON, "N", the ctrlType and the msgUID.
                xdshDB.execSQL("insert into diagnose values(null,?,?,?,?,?,?,?,?,?)"
                        ,new String[]{""+ecgId,sender,""+sendTime,""+receivedTime,"0"+"",json,"N","1",""+msgUID});
                // A new diagnosis raises the ECG's diagnose count and flags it unread.
                xdshDB.execSQL("update ecgMainTable set diagnoseNum=diagnoseNum+1,hasNoRead=? where data_id = ?",
                        new String[]{"Y",""+ecgId});
                return new long[]{1,ecgId};
            }
            case 2:{
                //a 如果已有和ecgId相等、ctrltype相等的消息，则删除旧诊断，并添加新诊断
                Cursor c2=xdshDB.rawQuery("select * from diagnose where ecgNetId=? and ctrlType=?",new String[]{""+ecgId,"2"});
                int num=c2.getCount();
                c2.close();
                if(num==0){
                    //b 如果不存在和ecgId相等、ctrltype相等的消息，添加新诊断，并更新ecg表的diagnoseNum和hasNoRead属性
                    xdshDB.execSQL("insert into diagnose values(null,?,?,?,?,?,?,?,?,?)"
                            ,new String[]{""+ecgId,sender,""+sendTime,""+receivedTime,"0"+"",json,"N","2",""+msgUID});
                    xdshDB.execSQL("update ecgMainTable set diagnoseNum=diagnoseNum+1,hasNoRead=? where data_id = ?",
                            new String[]{"Y",""+ecgId});
                    Log.i(TAG, "database add");
                    return new long[]{1,ecgId};
                }else if(num==1){
                    xdshDB.execSQL("delete from diagnose where ecgNetId=? and ctrlType=?",new String[]{""+ecgId,"2"});
                    xdshDB.execSQL("insert into diagnose values(null,?,?,?,?,?,?,?,?,?)"
                            ,new String[]{""+ecgId,sender,""+sendTime,""+receivedTime,"0"+"",json,"N","2",""+msgUID});
                    // Replacement leaves diagnoseNum unchanged because the number of diagnoses
                    // stays the same; only the unread flag is set.
                    xdshDB.execSQL("update ecgMainTable set hasNoRead=? where data_id = ?",
                            new String[]{"Y",""+ecgId});
                    Log.i(TAG, "database update");
                    return new long[]{2,ecgId};
                }else{
                    return new long[]{0,ecgId};
                }
            }
            case 4:{
                //更新数据库，实时诊断
                if(json!=null){
                    HashMap<String,Object> diagnoseTemplate=new HashMap<>();
                    Map<String,Object> mapDiagnoseContent;
                    int dangerLevel=0;
                    long time=0;
                    String diagnoses=null;
                    try{
                        mapDiagnoseContent=gson.fromJson(json,diagnoseTemplate.getClass());
                        Map<String,Object> rwaveInfo=(Map<String,Object>)mapDiagnoseContent.get("RwaveInfo");
                        // DecimalFormat("0") prints the parsed Double without decimals, so 3.0
                        // becomes "3" and 1.6E12 becomes all its digits, which parseInt and
                        // parseLong accept.
                        dangerLevel=Integer.parseInt(new DecimalFormat("0").format(rwaveInfo.get("dangerLevel")));
                        time=Long.parseLong(new DecimalFormat("0").format(rwaveInfo.get("occurTime")));
                        diagnoses=(String) rwaveInfo.get("diagnoses");
                        Log.i(TAG,"get real time diagnose:"+time+diagnoses);
                    }catch (ClassCastException e){
                        Log.e(TAG,"can not cast content to HashMap");
                        return new long[]{0,ecgId};
                    }catch (NullPointerException e){
                        Log.e(TAG,"can not get expected field from content");
                        return new long[]{0,ecgId};
                    }
                    xdshDB.execSQL("insert into diagnose values(null,?,?,?,?,?,?,?,?,?)"
                            ,new String[]{""+ecgId,sender,""+sendTime,""+receivedTime,"0"+"",json,"N","4",""+msgUID});
                    // Real-time results raise the count but not the unread flag; they reach the UI
                    // through observers rather than a broadcast, since this case returns 0.
                    xdshDB.execSQL("update ecgMainTable set diagnoseNum = diagnoseNum+1 where data_id = ?",
                            new String[]{""+ecgId});
                    // Observers run on this IO thread while the lock on this object is held, so a
                    // slow observer delays every other message.
                    for(RealTimeDiagnoseObserver observer:observerSet){
                        observer.onReceive(time,dangerLevel,diagnoses);
                    }
                }
                return new long[]{0,ecgId};
            }
            case 8:{
                // Only one ctrlType 8 row is created per ECG; repeats return 0.
                Cursor c2=xdshDB.rawQuery("select * from diagnose where ecgNetId=? and ctrlType=?",
                        new String[]{""+ecgId,"8"});
                int num=c2.getCount();
                c2.close();
                if(num==0) {
                    //add diagnose and cloudTable
                    HashMap<String,Object> diagnoseTemplate=new HashMap<>();
                    Map<String,Object> mapDiagnoseContent;
                    long startTime=0;
                    long endTime=0;
                    String deviceMac=null;
                    int fs=0;
                    String deviceType=null;
                    try{
                        mapDiagnoseContent=gson.fromJson(json,diagnoseTemplate.getClass());
                        Map<String,Object> rwaveInfo=(Map<String,Object>)mapDiagnoseContent.get("RwaveInfo");
                        // startTime, endTime and fs must be JSON strings; numbers fail the cast
                        // and are caught as ClassCastException.
                        startTime=Long.parseLong((String) rwaveInfo.get("startTime"));
                        endTime=Long.parseLong((String) rwaveInfo.get("endTime"));
                        fs=Integer.parseInt((String)rwaveInfo.get("fs"));
                        deviceMac=(String) rwaveInfo.get("deviceMac");
                        deviceType=(String)rwaveInfo.get("deviceType");
                        if(deviceMac==null||deviceMac.equals("")){
                            //该诊断无相应云盒设备，放弃
                            return new long[]{0,ecgId};
                        }
                        if(deviceType==null||deviceType.equals("")){
                            //缺少机型，放弃
                            return new long[]{0,ecgId};
                        }
                    }catch (ClassCastException e){
                        Log.e(TAG,"class cast exception");
                        return new long[]{0,ecgId};
                    }catch (NullPointerException e){
                        Log.e(TAG,"null pointer exception");
                        return new long[]{0,ecgId};
                    }
                    xdshDB.execSQL("insert into diagnose values(null,?,?,?,?,?,?,?,?,?)"
                            ,new String[]{""+ecgId,sender,""+sendTime,""+receivedTime,"0"+"",json,"N","8",""+msgUID});
                    // Values are positional: the 21 parameters after the leading null must follow
                    // the table's column order, with the first one formatted from startTime.
                    xdshDB.execSQL("insert into ecgMainTable values(null , ? , ? , ? , ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new String[]{CommonUtils.timeLong2Str(startTime,"-"),""+startTime,""+endTime,null,null,null,
                                    "Y","0","2",deviceMac,null, UserInfo.getInstance().getPhone(),
                                    "0","Y","0",""+ecgId,"1","Y","1",""+fs,deviceType});
                    Log.i(TAG,"database add");
                    // Code 1 makes receivers get an ADD broadcast for the newly created ECG.
                    return new long[]{1,ecgId};
                }else{
                    return new long[]{0,ecgId};
                }
            }
        }
        return new long[]{0,ecgId};
    }

    /**
     * 实现RealTimeDiagnoseObservable接口
     */
    @Override
    public void addObserver(RealTimeDiagnoseObserver observer) {
        // The set already ignores duplicates, so adding the same observer twice keeps a single
        // entry.
        if(!observerSet.contains(observer)) {
            observerSet.add(observer);
        }
    }

    @Override
    public void deleteObserver(RealTimeDiagnoseObserver observer) {
        observerSet.remove(observer);
    }

    /**
     * Stops both loops and drops the connection but keeps the singleton, its config and its
     * observers, so restart can resume with the same settings.
     */
    public void pause(){
        stopPing();
        if(disposeReconnect !=null){
            disposeReconnect.dispose();
            disposeReconnect =null;
        }
        if(con==null){
            return;
        }
        con.removeConnectionListener(connectionListener);
        con.disconnect();
        con=null;
    }

    public void restart(){
        // Only the reconnect loop is restarted; the ping loop starts again on the next
        // authentication.
        reConnect();
    }

    /**
     * Leaves both loops untouched; callers decide whether to reconnect or stop pinging.
     */
    private void disconnectXMPP(){
        if(con==null){
            return;
        }
        con.removeConnectionListener(connectionListener);
        con.disconnect();
        con=null;
    }

    public void closeXMPP(){
        //--------此方法调用后，XMPP实例将置空
        Log.i(TAG,"closeXMPP");
        if(observerSet!=null){
            observerSet.clear();
            observerSet=null;
        }
        if(disposeReconnect !=null){
            disposeReconnect.dispose();
            disposeReconnect =null;
        }
        stopPing();
        instance =null;
        if(con==null){
            return;
        }
        con.removeConnectionListener(connectionListener);
        con.disconnect();
        con=null;
    }

    //-------向日志中记录-------
    private void insertLog(long ecgTableId,long ecgId,String log){
        // Each log row holds the ECG table id, the ECG id, the text and "0"; the same text goes to
        // a log file named from the current time and to logcat.
        xdshDB.execSQL("insert into logs values(null, ?, ? ,?, ?)",
                new String[]{""+ecgTableId,""+ecgId,log,"0"});
        FileUtils.writeStrToFile(FilePaths.LOG+"/"+CommonUtils.timeLong2Str(System.currentTimeMillis(),"-")+".log",
                "insert logs: id = "+ecgId+" log is "+log);
        Log.i(TAG,"insert logs: id = "+ecgId+" log is "+log);
    }
}
