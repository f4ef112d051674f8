/*
 * Persists one ECG recording to files and to the ecgMainTable and ecgSubTable rows that index
 * them. The constructor builds file paths from the start time, opens every file and inserts the
 * main row. Raw bytes then go both to the whole-recording file and to the current segment file,
 * which is closed and replaced, with a new sub-table row, each time the byte count reaches a
 * multiple of the device's upload number. A recording ends through stopSave, which keeps and
 * finalizes it if long enough and deletes it otherwise, or through transBreak, which deletes it
 * outright; destroy only closes the files.
 */
package com.cytatro.CommonModel.EcgProcess;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.Share.NetWork.UploadEcgTasks;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.XdshApplication;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ModelEcgSave implements IModelEcgSave {
    static String TAG = "ModelEcgSave";
    /**
     * Two pairs of raw and quality files: rfOrigData and rfSigQua span the whole recording, the
     * Sub pair only the current segment.
     */
    RandomAccessFile rfOrigData, rfSigQua;
    RandomAccessFile rfOrigDataSub, rfSigQuaSub;
    RandomAccessFile rafFilteredData;
    RandomAccessFile rafDownSampleEcg;//下采样后的数据
    /**
     * Count of raw bytes written by saveEcgData and saveEcgOffLineData; it drives segment rollover
     * and the end-time arithmetic in stopSave.
     */
    int storeNum;
    String ecgPath, sqPath, logPath;//分别是存储的心电数据和信号质量数据
    String ecgPathSub, sqPathSub;//分别是存储的心电数据和信号质量数据
    String filteredEcgPath, downSampleEcgPath;
    String ecgFolder;
    long startTimeLong, endTimeLong;//开始和结束的时间；
    long startTimeSubLong, endTimeSubLong;//开始和结束的时间；
    String startDate, startClock;//开始的日期和具体时间
    int sf;//采样率
    XdshApplication app;
    /**
     * Row ids read back with last_insert_rowid(); they stay 0 until an insert sets them, and every
     * later update and delete targets them.
     */
    int mainItemId, subItemId;
    SQLiteDatabase xdshDB;
    DeviceInfo deviceInfo;
    String dataType;

    //传入的参数有当前的时间,然后采样率
    public ModelEcgSave(long startTimeLong, String dataType, int sf) {
        this.startTimeLong = startTimeLong;
        this.startTimeSubLong = startTimeLong;
        // The formatted start time is split at a space into a date part, naming the folder, and a
        // clock part, prefixing every file name; split()[1] expects both parts to be present.
        String startStr = CommonUtils.timeLong2Str(startTimeLong, "-", "-");
        this.startDate = startStr.split(" ")[0];
        this.startClock = startStr.split(" ")[1];
        this.dataType = dataType;
        this.sf = sf;
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        deviceInfo = DeviceInfo.getInstance();
        storeNum = 0;
        // Paths must exist before insertEcgMainTable, which stores ecgPath, sqPath and logPath in
        // the row, and the main row id must exist before insertEcgSubTable links to it.
        initialEcgFile();
        insertEcgMainTable();
        // At a sampling rate of 128 no sub-table row is created here; one is added only when the
        // first segment rolls over in subEcgFinish.
        if (sf != 128) {
            insertEcgSubTable();
        }
    }

    //初始化数据存储的文件
    private void initialEcgFile() {
        //创建这一次心电存储的文件夹
        ecgFolder = FilePaths.ECG_DATA + "/" + startDate;
        FileUtils.createFolder(ecgFolder);
        Log.i("FINDBUG", "创建了文件夹" + ecgFolder);
        // All files of one recording share the clock prefix inside the date folder; the suffix
        // tells them apart (_f filtered, _ds down-sampled, _sq quality, _N segment number starting
        // at 0).
        filteredEcgPath = ecgFolder + "/" + startClock + "_f.dat";
        downSampleEcgPath = ecgFolder + "/" + startClock + "_ds.dat";
        Log.i("FINDBUG", "创建了文件" + filteredEcgPath);
        //确定存储的文件路径
        ecgPath = ecgFolder + "/" + startClock + ".dat";
        Log.i("FINDBUG", "创建了文件" + ecgPath);
        sqPath = ecgFolder + "/" + startClock + "_sq.dat";
        logPath = ecgFolder + "/" + startClock + ".log";
        ecgPathSub = ecgFolder + "/" + startClock + "_0.dat";
        sqPathSub = ecgFolder + "/" + startClock + "_sq_0.dat";
        try {
            rfOrigData = new RandomAccessFile(ecgPath, "rw");
            rfSigQua = new RandomAccessFile(sqPath, "rw");
            rafFilteredData = new RandomAccessFile(filteredEcgPath, "rw");
            rafDownSampleEcg = new RandomAccessFile(downSampleEcgPath, "rw");
            rfOrigDataSub = new RandomAccessFile(ecgPathSub, "rw");
            rfSigQuaSub = new RandomAccessFile(sqPathSub, "rw");

        } catch (IOException e) {
            // If any open fails, the remaining handles stay null and the log header is skipped;
            // later writes on null handles throw and are swallowed by each save method's catch.
            Log.i(TAG, e.toString());
            return;
        }
        //写入初始数据在log中
        if (logPath != null) {
            // Each header line is a '#key value' pair taken from the connected device; stopSave
            // later writes '#endTime' the same way.
            FileUtils.writeStrToFile(logPath, "#device " + deviceInfo.getConnectedName());
            FileUtils.writeStrToFile(logPath, "#macAddress " + deviceInfo.getConnectedAddress());
            FileUtils.writeStrToFile(logPath, "#SN " + deviceInfo.getSerialNum());
            FileUtils.writeStrToFile(logPath, "#softRev " + deviceInfo.getSoftRev());
            FileUtils.writeStrToFile(logPath, "#startTime " + CommonUtils.timeLong2Str(startTimeLong, "-", "-"));
        }

    }

    //在主表中插入这一次心电记录
    private void insertEcgMainTable() {
        try {
            xdshDB.execSQL(
                    "insert into ecgMainTable values(null , ? , ? , ? , ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new String[]{
                            startDate,
                            startTimeLong + "",
                            null,
                            ecgPath,
                            sqPath,
                            logPath,
                            "N",
                            dataType,
                            DeviceInfo.getInstance().getDeviceType() == DeviceInfo.DeviceType.WATCH ? "1" : "2",
                            DeviceInfo.getInstance().getConnectedAddress(),
                            DeviceInfo.getInstance().getSerialNum(),
                            UserInfo.getInstance().getPhone(),
                            0 + "",
                            "N",
                            0 + "",
                            -1 + "",
                            0 + "",
                            "N",
                            0 + "",
                            sf + "",
                            deviceInfo.getConnectedName()
                    });
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            // last_insert_rowid() is per SQLite connection, so this reads the id just inserted
            // through xdshDB; if the insert or query throws, the exception is swallowed and
            // mainItemId stays 0.
            Cursor mainTableCursor = xdshDB.rawQuery("select last_insert_rowid() from ecgMainTable", null);
            if (mainTableCursor.moveToFirst()) {
                mainItemId = mainTableCursor.getInt(0);
            }
            mainTableCursor.close();
            Log.i(TAG, "mainItemId is " + mainItemId);

        } catch (SQLiteException e) {
        }

    }

    private void insertEcgSubTable() {
        if (mainItemId < 0) return;
        //表头 _id/main_id/start_time/end_time/address/sq_address/ecgType/devicType/macAddress/sn/phone/isUpload

        xdshDB.execSQL(
                "insert into ecgSubTable values(null , ? , ? , ? , ?, ? , ?, ?, ?, ?, ?, ?)",
                new String[]{
                        mainItemId + "",//main_id
                        startTimeSubLong + "",//start_time
                        null,//end_time
                        ecgPathSub,//address
                        sqPathSub,//sq_address
                        dataType,//ecg_type
                        DeviceInfo.getInstance().getDeviceType() == DeviceInfo.DeviceType.WATCH ? "1" : "2",
                        DeviceInfo.getInstance().getConnectedAddress(),
                        DeviceInfo.getInstance().getSerialNum(),
                        UserInfo.getInstance().getPhone(),
                        0 + ""//isUpload
                });
        Cursor subTableCursor = xdshDB.rawQuery("select last_insert_rowid() from ecgSubTable", null);
        if (subTableCursor.moveToFirst()) {
            subItemId = subTableCursor.getInt(0);
            Log.i(TAG, "subItemId is " + subItemId);
        }
        subTableCursor.close();
        // Each new segment row bumps sub_number on its main row, so the count tracks how many
        // segment rows were created.
        xdshDB.execSQL("update ecgMainTable set sub_number = sub_number + 1 where _id = ?", new String[]{mainItemId + ""});
    }

    //当前这一段完成的时候
    private void subEcgFinish() {
        try {
            rfOrigDataSub.close();
            rfSigQuaSub.close();
            // The segment end time is the start plus the fixed ECG_SEGMENT times 1000, not
            // computed from the bytes written; the next segment starts exactly there.
            endTimeSubLong = startTimeSubLong + TimeInterval.ECG_SEGMENT * 1000;
            xdshDB.execSQL("update ecgSubTable set end_time = ? where _id = ?", new String[]{endTimeSubLong + "", subItemId + ""});
            // Segment index is storeNum / uploadNum: with an upload number of 1000 the files
            // opened after the 1000th byte are _1.dat and _sq_1.dat, after the 2000th _2.dat.
            ecgPathSub = ecgFolder + "/" + startClock + "_" +
                    storeNum / DeviceInfo.getInstance().getUploadNum()
                    + ".dat";
            sqPathSub = ecgFolder + "/" + startClock + "_sq_" +
                    storeNum / DeviceInfo.getInstance().getUploadNum()
                    + ".dat";
            // New segment files open before the new row is inserted; exceptions anywhere in this
            // method are swallowed, so saveEcgData carries on even if the next segment could not
            // be opened or registered.
            rfOrigDataSub = new RandomAccessFile(ecgPathSub, "rw");
            rfSigQuaSub = new RandomAccessFile(sqPathSub, "rw");
            //下一次开始的时间就是这一次结束的时间
            startTimeSubLong = endTimeSubLong;
            insertEcgSubTable();
        } catch (Exception e) {
        }
    }

    //存入原始数据
    @Override
    public void saveEcgData(byte data) {
        try {
            rfOrigData.writeByte(data);
            rfOrigDataSub.writeByte(data);
            // Rollover happens after the byte is written, so the byte that reaches the multiple
            // lands in the old segment; an upload number of 0 makes the modulo throw
            // ArithmeticException, which the catch below logs.
            storeNum++;
            //判断一下，是否应该切换文件
            if (storeNum % DeviceInfo.getInstance().getUploadNum() == 0) {
                subEcgFinish();
            }

        } catch (Exception e) {
            Log.i(TAG, "write in fail " + data);
        }
    }

    //存入原始数据
    @Override
    public void saveEcgOffLineData(byte data) {

        // Offline bytes go only to the whole-recording file, not to a segment file, yet still
        // advance storeNum, so they shift the next rollover point and the end time computed in
        // stopSave.
        try {

            rfOrigData.writeByte(data);
            storeNum++;
        } catch (Exception e) {
            Log.i(TAG, "write in fail " + data);
        }
    }

    //存入原始数据
    @Override
    public void saveEcgData(byte[] data) {

        for (byte each : data) {
            saveEcgData(each);
        }

    }

    //存入原始数据
    @Override
    public void saveEcgOffLineData(byte[] data) {

        for (byte each : data) {
            saveEcgOffLineData(each);
        }
    }

    //存入滤波后的数据
    @Override
    public void saveFilteredEcgData(byte data) {
        // Filtered and down-sampled bytes have their own files only; write errors are silently
        // dropped.
        try {
            rafFilteredData.writeByte(data);
        } catch (Exception e) {
        }


    }

    //存入滤波后的数据
    @Override
    public void saveFilteredEcgData(byte[] data) {
        for (byte each : data) {
            saveFilteredEcgData(each);
        }

    }

    @Override
    public void saveDownSampleEcgData(byte data) {
        try {
            rafDownSampleEcg.writeByte(data);
        } catch (Exception e) {
        }
    }

    @Override
    public void saveDownSampleEcgData(byte[] data) {
        for (byte each : data) {
            saveDownSampleEcgData(each);
        }

    }

    //存入信号质量
    @Override
    public void saveSqData(byte data) {
        // Each quality byte goes to both the whole-recording quality file and the current segment
        // quality file.
        try {
            rfSigQua.writeByte(data);
            rfSigQuaSub.writeByte(data);
        } catch (Exception e) {
        }
    }

    //传输中断时，关闭文件并删除这一次的记录
    @Override
    public void transBreak() {
        // Files are closed before anything is deleted. The row paths are read before the rows
        // are deleted.
        try {
            if (rfOrigData != null) {
                rfOrigData.close();
                rfOrigData = null;
            }
            if (rfSigQua != null) {
                rfSigQua.close();
                rfSigQua = null;
            }
            if (rfOrigDataSub != null) {
                rfOrigDataSub.close();
                rfOrigDataSub = null;
            }
            if (rfSigQuaSub != null) {
                rfSigQuaSub.close();
                rfSigQuaSub = null;
            }
            if (rafFilteredData != null) {
                rafFilteredData.close();
                rafFilteredData = null;
            }
            if (rafDownSampleEcg != null) {
                this.rafDownSampleEcg.close();
                rafDownSampleEcg = null;
            }
        } catch (Exception e) {
        }
        //删除对应的数据库
        Cursor mainTableCursor = xdshDB.rawQuery("select address,sq_address,log_address from ecgMainTable where _id = ?", new String[]{mainItemId + ""});
        // Paths come from the stored rows rather than the fields, so segment files from every
        // rollover are found through ecgSubTable; filtered and down-sampled files are not in the
        // tables and are deleted by field.
        while (mainTableCursor.moveToNext()) {
            FileUtils.deleteFile(mainTableCursor.getString(0));
            FileUtils.deleteFile(mainTableCursor.getString(1));
            FileUtils.deleteFile(mainTableCursor.getString(2));
            Log.i("FINDBUG", "删除文件" + mainTableCursor.getString(0));

        }
        mainTableCursor.close();
        FileUtils.deleteFile(filteredEcgPath);
        FileUtils.deleteFile(downSampleEcgPath);
        Cursor subTableCursor = xdshDB.rawQuery("select address,sq_address from ecgSubTable where main_id = ?", new String[]{mainItemId + ""});
        while (subTableCursor.moveToNext()) {
            FileUtils.deleteFile(subTableCursor.getString(0));
            FileUtils.deleteFile(subTableCursor.getString(1));
        }
        subTableCursor.close();
        xdshDB.execSQL("delete from ecgMainTable where _id = ?", new String[]{mainItemId + ""});
        xdshDB.execSQL("delete from ecgSubTable where main_id = ?", new String[]{mainItemId + ""});

    }

    @Override
    public void saveLogData(String log) {
        // Writes by path through FileUtils, so it does not depend on the RandomAccessFile handles
        // being open.
        FileUtils.writeStrToFile(logPath, log);
    }

    //当正条正常结束的时候
    @Override
    public void stopSave() {
        if (sf == 128) {
            // End time is derived from the byte count with integer division at each step: sf 128
            // and storeNum 25600 add 25600/2/128*1000 = 100000; for sf 250 and storeNum 1000 the
            // other branch gives 1000/2=500, /8=62, *5=310, /250=1, so 1000.
            endTimeLong = startTimeLong + storeNum / 2 / sf * 1000;
        } else {
            endTimeLong = startTimeLong + storeNum / 2 / 8 * 5 / sf * 1000;
        }
        endTimeSubLong = endTimeLong;
        try {
            if (sf == 128) {
                // The recording is kept only if the whole-recording file is longer than
                // MIN_MEASURE_TIME * sf * 2 bytes (the other branch further applies /5*8);
                // otherwise rows and files are removed.
                if (rfOrigData.length() > TimeInterval.MIN_MEASURE_TIME * sf * 2) {
                    if (logPath != null) {
                        FileUtils.writeStrToFile(logPath, "#endTime " + CommonUtils.timeLong2Str(endTimeLong, "-", "-"));
                    }
                    // The last segment row gets the overall end time rather than a fixed segment
                    // length, and data_number stores storeNum / 2.
                    xdshDB.execSQL("update ecgSubTable set end_time = ? where _id = ?", new String[]{endTimeSubLong + "", subItemId + ""});
                    xdshDB.execSQL("update ecgMainTable set receiveFromDeviceDone = '1', end_time = ?, data_number = ? where _id = ?", new String[]{endTimeLong + "", storeNum / 2 + "", mainItemId + ""});
                    // Only kept recordings trigger an upload pass and the "ecgUpdate" broadcast.
                    UploadEcgTasks.getInstance().uploadOnce();
                    Log.i(TAG, "call UploadEcgTasks");
                    Intent intent = new Intent("ecgUpdate");
                    app.sendBroadcast(intent);
                    Log.i(TAG, "after send ECG_UPDATE msg");
                } else {
                    try {
                        xdshDB.execSQL("delete from ecgMainTable where _id = ?", new String[]{mainItemId + ""});
                        xdshDB.execSQL("delete from ecgSubTable where main_id = ?", new String[]{mainItemId + ""});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FileUtils.deleteFile(ecgPath);
                    FileUtils.deleteFile(sqPath);
                    FileUtils.deleteFile(logPath);
                    FileUtils.deleteFile(filteredEcgPath);
                    FileUtils.deleteFile(downSampleEcgPath);
                    Log.i("FINDBUG", "删除了文件" + filteredEcgPath);

                    FileUtils.deleteFile(ecgPathSub);
                    FileUtils.deleteFile(sqPathSub);
                }
            } else {
                if (rfOrigData.length() > TimeInterval.MIN_MEASURE_TIME * sf * 2 / 5 * 8) {
                    if (logPath != null) {
                        FileUtils.writeStrToFile(logPath, "#endTime " + CommonUtils.timeLong2Str(endTimeLong, "-", "-"));
                    }
                    xdshDB.execSQL("update ecgSubTable set end_time = ? where _id = ?", new String[]{endTimeSubLong + "", subItemId + ""});
                    xdshDB.execSQL("update ecgMainTable set receiveFromDeviceDone = '1', end_time = ?, data_number = ? where _id = ?", new String[]{endTimeLong + "", storeNum / 2 + "", mainItemId + ""});
                    UploadEcgTasks.getInstance().uploadOnce();
                    Log.i(TAG, "call UploadEcgTasks");
                    Intent intent = new Intent("ecgUpdate");
                    app.sendBroadcast(intent);
                    Log.i(TAG, "after send ECG_UPDATE msg");
                } else {
                    try {
                        xdshDB.execSQL("delete from ecgMainTable where _id = ?", new String[]{mainItemId + ""});
                        xdshDB.execSQL("delete from ecgSubTable where main_id = ?", new String[]{mainItemId + ""});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FileUtils.deleteFile(ecgPath);
                    FileUtils.deleteFile(sqPath);
                    FileUtils.deleteFile(logPath);
                    FileUtils.deleteFile(filteredEcgPath);
                    FileUtils.deleteFile(downSampleEcgPath);
                    Log.i("FINDBUG", "删除了文件" + filteredEcgPath);
                    FileUtils.deleteFile(ecgPathSub);
                    FileUtils.deleteFile(sqPathSub);
                }
            }
            // Handles are closed after the length check, since rfOrigData.length() needs the open
            // file; nulling them makes a later destroy or transBreak skip them.
            if (rfOrigData != null) {
                rfOrigData.close();
                rfOrigData = null;
            }
            if (rfSigQua != null) {
                rfSigQua.close();
                rfSigQua = null;
            }
            if (rfOrigDataSub != null) {
                rfOrigDataSub.close();
                rfOrigDataSub = null;
            }
            if (rfSigQuaSub != null) {
                rfSigQuaSub.close();
                rfSigQuaSub = null;
            }
            if (rafFilteredData != null) {
                rafFilteredData.close();
                rafFilteredData = null;
            }
            if (rafDownSampleEcg != null) {
                this.rafDownSampleEcg.close();
                rafDownSampleEcg = null;
            }
            Log.i(TAG, "model stop save ecg ");
        } catch (Exception e) {
            // An exception anywhere above, such as a null rfOrigData when opening failed, skips
            // every remaining step, including closing the later handles.
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        // Only closes the handles that are still open; files and table rows are left as they are.
        try {
            if (rfOrigData != null) {
                rfOrigData.close();
                rfOrigData = null;
            }
            if (rfSigQua != null) {
                rfSigQua.close();
                rfSigQua = null;
            }
            if (rfOrigDataSub != null) {
                rfOrigDataSub.close();
                rfOrigDataSub = null;
            }
            if (rfSigQuaSub != null) {
                rfSigQuaSub.close();
                rfSigQuaSub = null;
            }
            if (rafFilteredData != null) {
                rafFilteredData.close();
                rafFilteredData = null;
            }
            if (rafDownSampleEcg != null) {
                this.rafDownSampleEcg.close();
                rafDownSampleEcg = null;
            }
        } catch (IOException e) {

        }
    }
}
