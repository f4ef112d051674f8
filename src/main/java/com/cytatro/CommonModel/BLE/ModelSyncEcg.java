/*
 * Takes an ECG sync stream one byte at a time and locks onto the first accepted sync type, which
 * also sets the sample rate and upload count in the shared DeviceInfo. It buffers a fixed-length
 * header, parses the start time from it, creates an IModelEcgSave with that time and rate, and
 * fires onHeadReceived. Data bytes from addEcg and sq indices from addDq are written only after
 * that point.
 */
package com.cytatro.CommonModel.BLE;

import android.util.Log;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.StaticValue.TimeInterval;
import com.cytatro.CommonModel.EcgProcess.IModelEcgSave;
import com.cytatro.CommonModel.EcgProcess.ModelEcgSave;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModelSyncEcg implements IModelSyncEcg{
    static String TAG = "ModelSyncEcg";
    SyncEcgHandled syncEcgHandled;
    List<Byte> listHeadTemp;
    boolean headReceived;
    static final int HEAD_LEN = 240;
    String startDate;
    String startClock;
    String startTime;
    int syncType;
    long startTimeLong;
    int ecgLen;
    String fileSuffix;
    IModelEcgSave modelEcgSave;

    public ModelSyncEcg(SyncEcgHandled syncEcgHandled){
        this.syncEcgHandled = syncEcgHandled;
        syncType = -1;
        listHeadTemp = new ArrayList<>();
        headReceived = false;
    }
    /**
     * Only these two type codes are processed. addEcg reads them back through toArray, so their
     * iteration order decides which setup branch each one takes.
     */
    static final Set<Integer> syncTypes = new HashSet<Integer>(){
        {
            add(4);
            add(8);
        }
    };

    public void addEcg(int type,byte ecg){
        if(!syncTypes.contains(type)) return;
        // syncType starts at -1, outside the set, so this setup runs only on the first accepted
        // byte. After that syncType stays fixed, and bytes of the other type are dropped below.
        if(!syncTypes.contains(syncType)){
            syncType = type;
            Object[] arr = syncTypes.toArray();
            if(syncType == (int)arr[0]){
                if(DeviceInfo.getInstance().getDeviceType() != DeviceInfo.DeviceType.WATCH) return;
                DeviceInfo.getInstance().setSF(256);
                // With ECG_SEGMENT at 120, this is 120 * 512 / 5 * 8 = 98304; the 1024 variant
                // below gives 196608.
                DeviceInfo.getInstance().setUploadNum(TimeInterval.ECG_SEGMENT * 512 / 5 * 8);
            }else if(syncType == (int)arr[1]){
                if(DeviceInfo.getInstance().getDeviceType() == DeviceInfo.DeviceType.WATCH){
                    DeviceInfo.getInstance().setSF(512);
                    DeviceInfo.getInstance().setUploadNum(TimeInterval.ECG_SEGMENT * 1024 / 5 * 8);
                }else if(DeviceInfo.getInstance().getDeviceType() == DeviceInfo.DeviceType.PATCH){
                    DeviceInfo.getInstance().setSF(256);
                    DeviceInfo.getInstance().setUploadNum(TimeInterval.ECG_SEGMENT * 512 / 5 * 8);
                }else return;
            }
        }
        if(syncType != type) return;
        if(!headReceived){
            combineHead(ecg);
            return;
        }
        if(modelEcgSave == null) return;
        modelEcgSave.saveEcgData(ecg);
    }

    /**
     * Casting to byte keeps the low eight bits, so 200 is stored as -56. Calls made before the
     * header is parsed are dropped.
     */
    public void addDq(int index){
        if (modelEcgSave == null) return;
        modelEcgSave.saveSqData((byte) index);
    }

    private void combineHead(byte head){
        if(listHeadTemp == null) return;
        listHeadTemp.add(head);
        // Parsing fires once, on the 240th byte, because headReceived is then set and later bytes
        // skip combineHead.
        if(listHeadTemp.size() >= HEAD_LEN){
            if (listHeadTemp.get(0) == 0x59 && listHeadTemp.get(3) == (byte) 0x95)//判断波形类型
                fileSuffix = "-mix.txt";
            else if (listHeadTemp.get(0) == 0x59 && listHeadTemp.get(3) == 0x72)
                fileSuffix = "-acc.txt";
            else if (listHeadTemp.get(0) == '\''&& listHeadTemp.get(3) == (byte) 0x95)
                fileSuffix = ".txt";
            // The length is a little-endian 32-bit value from bytes 12 to 15, minus 256. For
            // example, bytes 00 04 00 00 give 1024 - 256 = 768.
            ecgLen = ((listHeadTemp.get(12) & 0xff) | (listHeadTemp.get(13) & 0xff) << 8 | (listHeadTemp.get(14) & 0xff) << 16 | (listHeadTemp.get(15) & 0xff) << 24) - 256;
            byte[] buf = DataUtils.list2Bytes(listHeadTemp);
            startDate = CommonUtils.byte2Year(Arrays.copyOfRange(buf,32,36)) +"-"+ CommonUtils.byte2Month(Arrays.copyOfRange(buf,36,40)) +"-"+ CommonUtils.byte2Day(Arrays.copyOfRange(buf,40,44));
            // Hour, minute and second each come from one byte and get a leading zero below 10, so
            // 7 becomes 07.
            String h = buf[44] > 9 ? buf[44]+"":"0"+buf[44];
            String m = buf[48] > 9 ? buf[48]+"":"0"+buf[48];
            String s =buf[52] > 9 ? buf[52]+"":"0"+buf[52];
            startClock =h+"-"+m+"-"+s;
            startTime = startDate+" "+startClock;
            // Dividing and then multiplying by 1000 drops the milliseconds, so 1234 becomes 1000.
            startTimeLong = CommonUtils.timeStr2Long(startTime,"-","-")/1000*1000;
            modelEcgSave = new ModelEcgSave(startTimeLong,syncType + "",DeviceInfo.getInstance().getSF());
            headReceived = true;
            syncEcgHandled.onHeadReceived();
            Log.i(TAG,"sync start time is "+startTimeLong);
        }
    }
    public interface SyncEcgHandled{
        void onHeadReceived();
        void onSyncProgress(int progress);
    }
}
