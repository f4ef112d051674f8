/*
 * Rebuilds one framed watch message byte by byte: 0x55 0xAA, a length byte, a command byte, then
 * length minus one body bytes whose last byte is the CRC. addData returns true once a whole frame
 * is in; getCmd, getCRC and getResultByte then read that frame. initialize must be called before
 * the next frame's bytes are fed, since the body state is not reset on completion.
 */
package com.cytatro.Share;

import com.cytatro.Been.Enumeration.DataStoreMode;
import com.cytatro.Share.Utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自定义协议数据信息提取类
 */

public class CustomProtocolExtract {
    /** 头部固定为四个字节
     * 0x55 0xAA Len CMD data NC CRC
     * 所以数据缓存就是 dataBody
     */
    private byte[] dataBody , dataResultByte;
    private List<Byte> dataHead;
    private int dataLen , dataIndex , headLen , cmd;
    private boolean headAchieved;
    private boolean crc;
    /**
     * Command bytes accepted in a header. All are below 0x80, so the signed byte stored in cmd
     * equals its hex value.
     */
    private byte[] cmdSet = new byte[]{0x01 ,0x04 ,0x05 ,0x07 , 0x08 ,0x09 , 0x0F ,
            0x10 ,0x11 , 0x13 ,0x16 , 0x17 , 0x20 , 0x24 , 0x2A , 0x30 , 0x31 , 0x32 , 0x33 ,
            0x36 , 0x37 , 0x7F};

    public CustomProtocolExtract(){
        dataHead = new ArrayList<>();
        initialize();
    }

    public void initialize(){
        dataBody = null;
        dataHead.clear();
        dataResultByte = null;
        headLen = 4;
        dataLen = 0;
        dataIndex = 0;
        cmd = 0x00;
        headAchieved = false;
    }

    /**
     * 1. header done
     * 2. data done
     * 3. CRC
     */
    public boolean addData(byte data){
        if(headAchieved){
            // Once dataIndex reaches dataLen, the four header bytes and the body are joined into
            // one array for the CRC check.
            dataBody[dataIndex ++] = data;
            if(dataIndex == dataLen){
                byte[] dataTem = new byte[headLen + dataLen];
                for(int i = 0 ; i < dataTem.length ; i ++){
                    if(i < headLen){
                        dataTem[i] = dataHead.get(i);
                    }
                    else {
                        dataTem[i] = dataBody[i-headLen];
                    }
                }
                crc = CommonUtils.checkCRC(dataTem);
                // A length byte of 2 leaves a body holding only the CRC, so there is no payload; a
                // length byte of 4 gives a 3-byte body and a 2-byte payload.
                if(dataLen == 1)//no data
                    dataResultByte = null;
                else
                    dataResultByte = Arrays.copyOfRange(dataBody , 0 , dataLen - 1);// remove the last byte
                return true;
            }
            else if(dataIndex < dataLen){
                return false;
            }
        }
        else {
            dataHead.add(data);
            if(dataHead.size() < headLen){
                return false;
            }
            else {
                // A bad header drops its first byte and keeps the other three, so the parser
                // slides one byte at a time until it lines up on 0x55 0xAA.
                if(!checkCmd(dataHead)){
                    dataHead.remove(0);
                    return false;
                }
                cmd = dataHead.get(3);
                dataLen = dataHead.get(2) & 0xff;//数据总长度,包括自身，CMD，crc
                if (dataLen < 2) {//长度最小值，说明数据不对
                    dataHead.remove(0);
                    return false;
                }
                dataLen--;//数据的长度,不包含自身
                headAchieved = true;
                dataBody = new byte[dataLen];
            }
        }
        return false;
    }

    /**
     * 判断CMD是否回复了表内的值
     */
    private boolean checkCmd(List<Byte> dataHead){
        if(dataHead.get(0) != (byte)0x55)
            return false;
        if(dataHead.get(1) != (byte)0xAA)
            return false;
        if(!CommonUtils.isInArray(dataHead.get(3), cmdSet)){
            return false;
        }
        return true;
    }

    /**
     * 返回提取出来的byte数据内容
     */
    public byte[] getResultByte(DataStoreMode dataStoreMode){
        // Null before any frame completes, after initialize, for a CRC-only frame, and for any
        // mode other than the two handled.
        if(dataResultByte == null)
            return null;
        switch (dataStoreMode){
            case SMALL_ENDING :
                // Returns the stored array itself, not a copy.
                return dataResultByte;
            case BIG_ENDING :
                return CommonUtils.bytesLE2BE(dataResultByte);
            default:break;
        }
        return null;
    }

    public int getCmd() {
        return cmd;
    }

    /**
     * The CRC result of the last completed frame; initialize does not clear it.
     */
    public boolean getCRC(){
        return crc;
    }
}
