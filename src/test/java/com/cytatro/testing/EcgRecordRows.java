package com.cytatro.testing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonModel.EcgProcess.ModelEcgSave;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.XdshApplication;

/**
 * ECG records of the signed-in user, stored the way the live ECG job stores them (ModelEcgSave,
 * which also sends "ecgUpdate"), and the diagnoses the chat job would file for them. Call
 * {@link #clear()} after each test: the user and the app status are process-wide.
 */
public final class EcgRecordRows {
    public static final String PHONE = "13800001111";
    public static final String DEVICE_NAME = "TH802";

    private EcgRecordRows() {
    }

    /** For screens opened without logging in: the state a login leaves, user PHONE. */
    public static void signIn() {
        UserInfo.getInstance().setPhone(AesUtil.aesEncrypt(PHONE));
        AppStatusManager.getInstance().setAppStatus(1);
    }

    public static void clear() {
        UserInfo.getInstance().setPhone(null);
        AppStatusManager.getInstance().setAppStatus(-1);
    }

    /**
     * A finished 128 Hz recording of the signed-in user from start, seconds long, of a 1 Hz wave,
     * from a connected watch (deviceType 1) or patch (2). Online records (dataType "1") fill the filtered and down-sampled files as
     * the live job does; offline ones ("0") have the raw file only. Returns the row's _id.
     */
    public static int record(long start, int seconds, String dataType, int deviceType) {
        DeviceInfo.getInstance().setConnectedName(DEVICE_NAME);
        DeviceInfo.getInstance().setUploadNum(128 * 2 * 120);
        DeviceInfo.getInstance().setDeviceType(deviceType == 1 ? DeviceInfo.DeviceType.WATCH : DeviceInfo.DeviceType.PATCH);
        ModelEcgSave save = new ModelEcgSave(start, dataType, 128);
        byte[] wave = wave(seconds * 128);
        if (dataType.equals("0")) {
            save.saveEcgOffLineData(wave);
        } else {
            save.saveEcgData(wave);
            save.saveFilteredEcgData(wave);
            save.saveDownSampleEcgData(wave);
        }
        save.stopSave();
        return intQuery("select max(_id) from ecgMainTable");
    }

    /** Big-endian 16-bit samples: a 1 Hz wave of amplitude 1000 at 128 Hz. */
    public static byte[] wave(int samples) {
        byte[] out = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short v = (short) (1000 * Math.sin(2 * Math.PI * i / 128));
            out[2 * i] = (byte) (v >> 8);
            out[2 * i + 1] = (byte) v;
        }
        return out;
    }

    /** What the upload job records when the server has taken the record: its net id. */
    public static void uploaded(int dbIndex, int ecgNetId) {
        db().execSQL("update ecgMainTable set data_id = ? where _id = ?", new Object[]{ecgNetId, dbIndex});
    }

    /** A diagnosis for a net id, stored as the chat job stores one on arrival: unread, record flagged. */
    public static void diagnose(int ecgNetId, int ctrlType, String content) {
        ContentValues values = new ContentValues();
        values.put("ecgNetId", ecgNetId);
        values.put("sender", "医生");
        values.put("sendTime", "0");
        values.put("receiverTime", System.currentTimeMillis());
        values.put("senderType", 1);
        values.put("content", content);
        values.put("isRead", "N");
        values.put("ctrlType", ctrlType);
        db().insert("diagnose", null, values);
        db().execSQL("update ecgMainTable set diagnoseNum = diagnoseNum + 1, hasNoRead = ? where data_id = ?",
                new Object[]{"Y", ecgNetId});
    }

    public static String address(int dbIndex) {
        Cursor cursor = db().rawQuery("select address from ecgMainTable where _id = ?", new String[]{"" + dbIndex});
        try {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static int intQuery(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            return cursor.moveToNext() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    public static SQLiteDatabase db() {
        return XdshApplication.getInstance().getDB();
    }
}
