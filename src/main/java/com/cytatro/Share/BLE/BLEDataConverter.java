/*
 * Reassembles frames from a byte stream fed one byte at a time through addData. A 4-byte window
 * slides until it holds 0x55 0xAA, a length above 1 and a command in cmdSet. It then collects the
 * length minus one body bytes, the last of which is the CRC. On a full frame it records the CRC
 * check, splits off a serial number for commands in cmdSetHaveSN, and exposes the payload through
 * the getters. State is not reset after a frame, so initialize must run before the next one.
 */
package com.cytatro.Share.BLE;

import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEDataConverter {
	private XdshApplication app;
	private byte[] cmdSet = {0x01, 0x04, 0x05, 0x07, 0x08, 0x09, 0x0F, 0x10, 0x13, 0x20, 0x24, 0x30, 0x31, 0x32, 0x33, 0x36, 0x37, 0x7F};
	private byte[] cmdSetHaveSN = {0x04, 0x05, 0x07, 0x08, 0x0F, 0x36};
	private byte[] cmdSetHaveSN1Byte = {0x36};
	private int headLen;
	private int dataIndex;
	private int dataLen;
	private byte[] dataBody;
	private List<Byte> dataHead;
	private byte[] dataResultByte;
	/**
	 * This stays -1 until a frame carrying a serial number is parsed.
	 */
	private long dataSN;
	private int cmd;
	private boolean crc;
	
	private boolean headAchieved;
	
	public BLEDataConverter(XdshApplication application) {
		headLen = 4;
		dataLen = 0;
		dataIndex = 0;
		dataSN = -1;
		cmd = 0;
		headAchieved = false;
		dataHead = new  ArrayList<>();
		dataResultByte = null;
		this.app = application;
	}
	
	public void initialize() {
		headLen = 4;
		dataLen = 0;
		dataIndex = 0;
		dataSN = -1;
		cmd = 0;
		headAchieved = false;
		dataHead.clear();
		dataBody = null;
		dataResultByte = null;
	}

	/**
	 * This only changes which headers checkCmd accepts; the serial-number sets stay as they are.
	 */
	public void setCmdSet(byte[] cmdSet) {
		this.cmdSet = cmdSet;
	}

	public boolean addData(byte data) {//return if a full package of data formed.
		if (headAchieved) {
			dataBody[dataIndex++] = data;
			if(dataIndex == dataLen) {
				byte[]  dataAll = new byte[headLen + dataLen];
				for (int i=0; i< dataLen + headLen; i++) {//组合dataHead和dataBody生成dataAll
					if (i < headLen) {
						dataAll[i] = dataHead.get(i);
					} else {
						dataAll[i] = dataBody[i - headLen];
					}
				}
				// The result is only stored, not acted on, and callers read it through getCRC.
				crc = CommonUtils.checkCRC(dataAll);

				if(CommonUtils.isInArray(dataHead.get(3), cmdSetHaveSN))
					SN8DataSeparate(dataHead.get(3), dataBody);
				else {
					// This drops the trailing CRC byte; the header check ensures dataLen is at
					// least 1.
					dataResultByte = Arrays.copyOfRange(dataBody, 0, dataLen-1);
				}
				return true;
			}
		} else {//if (!headAchieved)
			dataHead.add(data);
			if(dataHead.size() == headLen) {
				// Byte 2 is read unsigned, so 0xFF counts as 255 and yields a 254-byte body.
				if(checkCmd(dataHead) && ((int)dataHead.get(2) & 0xFF) > 1) {//不能删除包头用于接下来判断
					cmd = dataHead.get(3);
					dataLen = ((int)dataHead.get(2) & 0xFF) - 1;//有符号数转换为无符号数 //-1是减CRC
					headAchieved = true;//只有确定了命令属于 命令集 且包头正确才会往下进行
					dataBody = new byte[dataLen];
				}
				else {
					// Dropping only the oldest byte lets a header that starts mid-window still be
					// found.
					dataHead.remove(0);
				}
			}
		}
		return false;
	}
	
	private boolean checkCmd(List<Byte> data) {
		//判断前2个字节，即包头是否为55 AA
		if(data.get(0) != 0x55)
			return false;
		if(data.get(1) != (byte)0xAA)
			return false;
		//第4个是命令字cmd，判断第4个字节是否为命令集中的命令
		if(!CommonUtils.isInArray(data.get(3), cmdSet))
			return false;

		return true;
	}
	private void SN8DataSeparate(byte cmd, byte bodyByte[]) {//分离SN和其他的数据
		// Bodies too short for the SN plus CRC (5 bytes for a 4-byte SN, 2 for a 1-byte SN) leave the SN at -1.
		if(bodyByte.length != dataLen || dataLen < (CommonUtils.isInArray(cmd, cmdSetHaveSN1Byte) ? 2 : 5)) {
			dataResultByte = Arrays.copyOfRange(bodyByte, 0, dataLen-1);
			return;
		}
		if (CommonUtils.isInArray(cmd, cmdSetHaveSN1Byte)) {
			dataSN = (bodyByte[0] & 0xFF);
			dataResultByte = Arrays.copyOfRange(bodyByte, 1, dataLen - 1);
			return;
		}
		// The serial number is read low byte first, so a body starting 01 02 00 00 gives 1 + 2 *
		// 256 = 513.
		dataSN = (long)(bodyByte[0] & 0xFF) + 256 * (long)(bodyByte[1] & 0XFF) + 65536 * (long)(bodyByte[2] & 0XFF)
				+ (long)(bodyByte[3] & 0XFF) * 16777216;
		// With only the serial number and CRC there is no payload, so dataResultByte keeps its
		// previous value, which is null after initialize.
		if(dataLen == 5)
			return;
		dataResultByte = Arrays.copyOfRange(bodyByte, 4, dataLen - 1);
	}

	public byte[] getResultByte(int byteOrder) {
		if(dataResultByte == null)
			return null;
		if(byteOrder == 0)//byte原串
			return dataResultByte;
		else if(byteOrder == 1) {//byte调换顺序后的串
			byte[] bytes = CommonUtils.bytesLE2BE(dataResultByte);
			return bytes;
		}
		else
			return null;
	}

	public short[] getResultShort(boolean _8to5) {
		if(dataResultByte == null)
			return null;
		short[] retShortAll = CommonUtils.bytes2shortsLE(dataResultByte);

		if(_8to5 == false)//返回原串
			return retShortAll;
		else {
			// 每8个short保留前5个
			short[] retShort = new short[(retShortAll.length / 8) * 5 + Math.min(retShortAll.length % 8, 5)];
			for(int i = 0; i < retShortAll.length; i++) {
				if((i % 8) < 5) {
					retShort[(i / 8) * 5 + (i % 8)] = retShortAll[i];
				}
			}
			return retShort;
		}
	}
	
	public int getCmd() {
		return cmd;
	}
	
	public long getDataSN() {
		return dataSN;
	}
	public boolean getCRC () {
		return crc;
	}
}
