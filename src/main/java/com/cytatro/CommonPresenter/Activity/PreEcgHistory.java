/*
 * Serves the ECG history screen: given the local row id of a recording in ecgMainTable, it reports
 * the recording's start and end times, works out which ECG data file the view should draw, and
 * loads the diagnose rows linked to the recording. setDbIndex must be called first, because every
 * query reads ecgLocalId. Each public method queues its work on the shared ThreadPool. The file
 * and diagnose loads hand their results to the main thread through RxJava, while initTimeParam
 * calls the view straight from the pool thread. When no prepared ECG file exists, the mixed
 * recording is split into an _ecg file by RemoveSpeedRunnable pieces, and ecgDownSample then keeps
 * every second sample of it.
 */
package com.cytatro.CommonPresenter.Activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytatro.Been.RealBean.DiagnoseShowData;
import com.cytatro.Been.RealBean.UserSetting;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonView.Interface.IViewEcgHistory;
import com.cytatro.Share.RemoveSpeedRunnable;
import com.cytatro.Share.ThreadPool;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class PreEcgHistory implements IPreEcgHistory {

    static String TAG = PreEcgHistory.class.getName();

    /**
     * Handles of the chains started by loadEcgData and loadDiagnose; each new call overwrites the
     * previous handle.
     */
    Disposable disposeDataLoad;
    Disposable disposeLoadDiagnose;

    XdshApplication application;
    SQLiteDatabase xdshDB;

    IViewEcgHistory viewEcgHistory;

    /**
     * _id of the ecgMainTable row that all three loads query; it stays 0 until setDbIndex is
     * called.
     */
    int ecgLocalId;

    public PreEcgHistory(IViewEcgHistory viewEcgHistory){
        this.viewEcgHistory = viewEcgHistory;
        application = XdshApplication.getInstance();
        xdshDB = application.getDB();
    }

    @Override
    public void setDbIndex(int index) {
        this.ecgLocalId = index;
    }

    @Override
    public void initTimeParam() {
        // The query and the onInitTimeParam callback both run on a pool thread, so the view is not
        // called on the main thread here.
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = xdshDB.rawQuery("select * from ecgMainTable where _id = ? ",
                        new String[]{ecgLocalId + ""});
                cursor.moveToNext();
                long startTime = cursor
                        .getLong(cursor.getColumnIndex("start_time"));
                long endTime = cursor.getLong(cursor
                        .getColumnIndex("end_time"));
                cursor.close();
                viewEcgHistory.onInitTimeParam(startTime, endTime);
            }
        });

    }

    @Override
    public void loadEcgData() {
        // The Observable below is subscribed on this pool thread and has no subscribeOn, so the
        // file checks and conversions also run here; only delivery moves to the main thread at
        // observeOn.
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = xdshDB.rawQuery("select * from ecgMainTable where _id = ? ",
                        new String[]{ecgLocalId + ""});
                cursor.moveToNext();
                String oriDataPath = cursor.getString(cursor.getColumnIndex("address"));
                // Every sibling file is named by replacing ".dat" in the stored address: for
                // a/b.dat these are a/b_ecg.dat (written by getEcgFromMix), a/b_ds.dat (written by
                // ecgDownSample) and a/b_f.dat (only read here). String.replace changes each
                // occurrence, so ".dat" elsewhere in the path is rewritten too.
                String pureEcgPath = oriDataPath.replace(".dat", "_ecg.dat");
                String oriEcgDataPath = oriDataPath.replace(".dat", "_ds.dat");
                String filteredEcgDataPath = oriDataPath.replace(".dat", "_f.dat");
                String deviceType = cursor.getString(cursor.getColumnIndex("device_type"));
                // Half the stored frequency is used as the rate for splitting, e.g. frequency 500
                // gives sf 250.
                int sf = cursor.getInt(cursor.getColumnIndex("frequency")) / 2;
                cursor.close();

                disposeDataLoad = Observable
                        .create(new ObservableOnSubscribe<String>() {
                            @Override
                            public void subscribe(ObservableEmitter<String> emitter)
                                    throws Exception {
                                // Device type "1" is tied to the watch raw-data setting and "2" to
                                // the patch one. When that setting is off, the _f file is
                                // preferred, then _ds, then a fresh extraction. Otherwise _f is
                                // skipped. Any other device type takes the second branch.
                                if ((!UserSetting.getInstance().isWatchShowRawData()
                                        && deviceType.equals("1")) ||
                                        (!UserSetting.getInstance().isPatchShowRawData()
                                                && deviceType.equals("2"))) {
                                    //判断filtered data 是否存在
                                    if (FileUtils.isFileExist(filteredEcgDataPath)) {
                                        emitter.onNext(filteredEcgDataPath);
                                    }
                                    //判断down sample 是否存在
                                    else if (FileUtils.isFileExist(oriEcgDataPath)) {
                                        emitter.onNext(oriEcgDataPath);
                                    } else {
                                        // No ready file: the mixed recording is split into the
                                        // _ecg file by pool tasks that share this emitter, so the
                                        // value for the next step comes from those tasks rather
                                        // than from this method.
                                        getEcgFromMix(oriDataPath, pureEcgPath, sf, emitter);
                                    }
                                } else {
                                    if (FileUtils.isFileExist(oriEcgDataPath)) {
                                        emitter.onNext(oriEcgDataPath);
                                    } else {
                                        getEcgFromMix(oriDataPath, pureEcgPath, sf, emitter);
                                    }
                                }
                            }
                        })
                        .flatMap(new Function<String, ObservableSource<String>>() {
                            @Override
                            public ObservableSource<String> apply(final String path)
                                    throws Exception {
                                // A non-empty path is passed on unchanged. For an empty one, the
                                // _ecg file is down-sampled by 2 into the _ds file if it exists,
                                // then deleted so the next load finds _ds directly. If _ecg is
                                // missing, nothing is emitted.
                                return Observable.create(new ObservableOnSubscribe() {
                                    @Override
                                    public void subscribe(ObservableEmitter emitter)
                                            throws Exception {
                                        Log.i(TAG, "start down sample. path is" + path);
                                        if (!path.equals("")) {
                                            emitter.onNext(path);
                                            return;
                                        }
                                        if (FileUtils.isFileExist(pureEcgPath)) {
                                            // This must finish before pureEcgPath is deleted,
                                            // since ecgDownSample reads it through a memory map;
                                            // an IOException there deletes the partial _ds file
                                            // and ends in onLoadEcgFail.
                                            ecgDownSample(pureEcgPath, oriEcgDataPath, 2);
                                            FileUtils.deleteFile(pureEcgPath);
                                            Log.i(TAG, "down sample complete");
                                            emitter.onNext(oriEcgDataPath);
                                        }
                                    }
                                });
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                viewEcgHistory.onLoadEcgSuccess(s);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Any error in the chain ends here on the main thread, including a
                                // failure to open the files in getEcgFromMix.
                                viewEcgHistory.onLoadEcgFail();
                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception {
                            }
                        });
            }
        });
    }

    @Override
    public void loadDiagnose() {
        // As in loadEcgData, the Observable body runs on the pool thread, so setDeviceType and
        // setEcgNetId reach the view off the main thread and before the list is delivered.
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                disposeLoadDiagnose = Observable
                        .create(new ObservableOnSubscribe<List>() {
                            @Override
                            public void subscribe(ObservableEmitter<List> emitter)
                                    throws Exception {
                                Cursor cursor = xdshDB.rawQuery("select * from ecgMainTable where _id = ? ",
                                        new String[]{ecgLocalId + ""});
                                cursor.moveToNext();
                                // data_id links the local recording to its diagnose rows through
                                // the ecgNetId column.
                                long ecgNetId = cursor.getLong(cursor.getColumnIndex("data_id"));
                                String deviceType = cursor.getString(cursor.getColumnIndex("device_type"));
                                cursor.close();
                                viewEcgHistory.setDeviceType(deviceType);
                                viewEcgHistory.setEcgNetId(ecgNetId);

                                //判定ecgNetId有无多条相同主诊断结果
                                List<Integer> indexs = new ArrayList<Integer>();
                                cursor = xdshDB
                                        .rawQuery("select id from diagnose where ecgNetId = ? and ctrlType='2'",
                                                new String[]{ecgNetId + ""});
                                while (cursor.moveToNext()) {
                                    indexs.add(cursor.getInt(0));
                                }
                                cursor.close();
                                // Only one main diagnosis (ctrlType '2') is kept per recording:
                                // every id except the last one returned is deleted, e.g. ids 3, 7,
                                // 9 leave only 9. No ORDER BY is given, so "last" means the order
                                // SQLite returns.
                                if (indexs.size() > 1) {
                                    for (int i = 0; i < indexs.size() - 1; i++) {
                                        xdshDB.execSQL("delete from diagnose where id = ?",
                                                new String[]{indexs.get(i) + ""});
                                    }
                                }

                                //加载诊断结果
                                cursor = xdshDB
                                        .rawQuery("select * from diagnose where ecgNetId = ?",
                                                new String[]{ecgNetId + ""});
                                // Each remaining diagnose row, of any ctrlType, becomes one
                                // DiagnoseShowData, with receiverTime formatted by timeLong2Str
                                // using "-" and ":" separators; an empty list is still emitted
                                // when there are no rows.
                                List<DiagnoseShowData> datas = new ArrayList<DiagnoseShowData>();
                                while (cursor.moveToNext()) {
                                    long time = cursor.getLong(cursor
                                            .getColumnIndex("receiverTime"));
                                    String timeStr = CommonUtils
                                            .timeLong2Str(time, "-", ":");
                                    String sender = cursor.getString(
                                            cursor.getColumnIndex("sender"));
                                    String content = cursor.getString(
                                            cursor.getColumnIndex("content"));
                                    int ctrlType = cursor.getInt(
                                            cursor.getColumnIndex("ctrlType"));
                                    DiagnoseShowData data = new DiagnoseShowData(
                                            timeStr, sender, content, ctrlType);
                                    datas.add(data);
                                }
                                cursor.close();
                                emitter.onNext(datas);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<List>() {
                            @Override
                            public void accept(List list) throws Exception {
                                viewEcgHistory.onLoadDiagnoseSuccess(list);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                viewEcgHistory.onLoadDiagnoseFail();
                            }
                        });
            }
        });
    }

    /**
     * Sizes and offsets below are in bytes, and each 16-byte block of the mixed file maps to 10
     * bytes of output, a 5/8 ratio.
     */
    private void getEcgFromMix(String oriPath, String pureEcgPath, int sf, Emitter emitter) {
        try {
            RandomAccessFile rafOri = new RandomAccessFile(oriPath, "r");
            long ecgLength = rafOri.length();
            // The cast binds to ecgLength before dividing, so the length is cut to whole 16-byte
            // blocks. For example, 1000 bytes give 992, and the destination is 992 / 8 * 5 = 620
            // bytes.
            int exactEcgLength = (int) ecgLength / 16 * 16;
            RandomAccessFile rafDest = new RandomAccessFile(pureEcgPath, "rw");
            long destSize = ((exactEcgLength) / 8 * 5);
            rafDest.setLength(destSize);

            // n is the output samples per piece; with n = 1000 a piece reads oriStep = 200 * 8 * 2
            // = 3200 source bytes, writes destStep = 2000 bytes and covers rhythmNum = 200 blocks
            // of 16 bytes.
            int n = TimeInterval.REMOVE_SPEED_SEGMENT_TIME * sf;
            int oriStep = n / 5 * 8 * 2;
            int destStep = n * 2;
            int rhythmNum = n / 5;
            // With 7040 usable bytes and oriStep 3200 there are ceil(2.2) = 3 pieces; the last has
            // 7040 - 6400 = 640 bytes, so lastPieceStep = 320 and lastPieceRhythmNum = 40, which
            // is 640 / 16 blocks.
            int totalPieceNum = (int) Math.ceil((double) (exactEcgLength) / (double) (oriStep) *
                    1.0);
            int lastPieceStep = (exactEcgLength - (totalPieceNum - 1) * oriStep) / 2;
            int lastPieceRhythmNum = lastPieceStep / 8;

            // Each piece is a separate pool task that shares the two open RandomAccessFile objects
            // and the emitter and is told totalPieceNum; this method returns without waiting for
            // them.
            for (int i = 0; i < totalPieceNum; i++) {
                ThreadPool.getInstance().addTask(new RemoveSpeedRunnable()
                        .setOriStart(oriStep * i)
                        .setDestStart(destStep * i)
                        .setRafOri(rafOri)
                        .setRafDest(rafDest)
                        .setRhythmNum(i == totalPieceNum - 1 ? lastPieceRhythmNum : rhythmNum)
                        .setEmitter(emitter).setTotalPieceNum(totalPieceNum));
            }
        } catch (final Exception e) {
            // Only errors from opening or sizing the files reach here; work inside the tasks runs
            // later on pool threads.
            emitter.onError(e);
        }
    }

    /**
     * Keeps every sp-th 2-byte sample of oriPath and writes them to destPath, both memory-mapped;
     * destPath is sized to sizeOri / sp bytes.
     */
    private void ecgDownSample(String oriPath, String destPath, int sp) {
        RandomAccessFile rafOri = null;
        RandomAccessFile rafDest = null;
        try {
            rafOri = new RandomAccessFile(oriPath, "r");
            FileChannel fcOri = rafOri.getChannel();
            //读取出mbbOri
            long sizeOri = fcOri.size();
            MappedByteBuffer mbbOri = fcOri.map(FileChannel.MapMode.READ_ONLY, 0, sizeOri);
            long sizeDest = sizeOri / sp;// 下采样
            rafDest = new RandomAccessFile(destPath, "rw");
            rafDest.setLength(sizeDest);
            FileChannel fcDest = rafDest.getChannel();
            MappedByteBuffer mbbDest = fcDest.map(FileChannel.MapMode.READ_WRITE, 0, sizeDest);

            // Samples are two bytes: every sp-th sample is kept whole.
            for (int i = 0; i < sizeDest; i++) {
                // Output byte i comes from input byte (i/2)*2*sp + i%2. For sp = 2, output bytes 0
                // to 5 come from 0, 1, 4, 5, 8 and 9, so samples 0, 2 and 4 are kept.
                byte temp = mbbOri.get(i / 2 * 2 * sp + i % 2);
                mbbDest.put(i, temp);
            }
            fcOri.close();
            fcDest.close();
            rafOri.close();
            rafDest.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The partial output is removed so the existence check in loadEcgData cannot pick it
            // up later, and the error is rethrown unchecked so the Rx chain reports a failure.
            FileUtils.deleteFile(destPath);
            throw new RuntimeException(e);
        } finally {
            // Covers the paths where an exception skipped the explicit closes above.
            FileUtils.closeQuietly(rafOri);
            FileUtils.closeQuietly(rafDest);
        }
    }

}
