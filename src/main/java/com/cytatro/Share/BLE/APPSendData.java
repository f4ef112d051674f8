/*
 * Builds command frames for the watch and queues them over BLE; each frame is 0x55 0xAA, a length
 * byte, a command byte, the payload and a trailing checksum byte. getPairSuccess, getPairPassword
 * and generateNowTimeCmd return frames whose last byte is zero. APPSendDataToWatch fills that byte
 * via BluetoothUtil.crcGenerator, sendRawData queues bytes unchanged, and Status builds and
 * checksums its own frame.
 */
package com.cytatro.Share.BLE;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cytatro.Share.Utils.BluetoothUtil;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class APPSendData {

	public static boolean Status(BluetoothGattCharacteristic characteristic,BleManager bleManager, byte status) {
		if (characteristic == null)
			return false;
		if (bleManager == null)
			return false;
		byte[] cmd = {(byte)0x55 ,(byte)0xAA ,(byte)0x03 ,(byte)0xFF , status, 0x00 };
		cmd[5] = BluetoothUtil.crcGenerator(cmd);
		characteristic.setValue(cmd);
		bleManager.addSendCmd(characteristic);
		return true;
	}

	public static boolean APPSendDataToWatch(BluetoothGattCharacteristic characteristic, BleManager bleManager, byte[] cmd) {
		if (characteristic == null || bleManager == null || cmd == null)
			return false;
		// This overwrites the caller's final byte in place, so the array must already reserve a
		// slot for the checksum.
		cmd[cmd.length-1] = BluetoothUtil.crcGenerator(cmd);
		characteristic.setValue(cmd);
		bleManager.addSendCmd(characteristic);
		return true;
	}
	public static byte[] getPairSuccess(boolean result) {
		if (true == result)
			return new byte[]{0x55, (byte) 0xAA, 3, (byte) 0x93, 1,0};
		else
			return new byte[]{0x55, (byte)0xAA, 3, (byte) 0x93, 0,0};
	}

	public static boolean sendRawData(BluetoothGattCharacteristic characteristic, BleManager bleManager, byte[] cmd) {
		if (characteristic == null || bleManager == null || cmd == null)
			return false;
		characteristic.setValue(cmd);
		bleManager.addSendCmd(characteristic);
		return true;
	}

	public static byte[] getPairPassword(short password) {
		byte[] cmd = {(byte) 0x55, (byte) 0xAA, 4, (byte) 0x90, 0, 0, 0};
		// The password is split low byte first, so 1234 gives cmd[4] = 210 and cmd[5] = 4.
		cmd[5] = (byte) (password / 0x100);
		cmd[4] = (byte) (password % 0x100);
		return cmd;
	}
	public static byte[] generateNowTimeCmd() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		int day_of_week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Calendar counts Sunday as 1, so this maps Monday to 0 and so on through Sunday to 6.
		day_of_week = (day_of_week == 1) ? 6:(day_of_week-2);
		// Milliseconds go low byte first, so 999 becomes 0xE7 then 0x03, and the year is stored as
		// an offset from 2000.
		byte[] cmd = {0x55,(byte)0xAA,0x0C,(byte)0xA4,(byte)(Integer.parseInt(date.split("-")[6])%256),(byte)(Integer.parseInt(date.split("-")[6])/256),(byte)Integer.parseInt(date.split("-")[5]),(byte)Integer.parseInt(date.split("-")[4]),(byte)Integer.parseInt(date.split("-")[3]),(byte)day_of_week,(byte)Integer.parseInt(date.split("-")[2]),(byte)Integer.parseInt(date.split("-")[1]),
				(byte)(Integer.parseInt(date.split("-")[0])-2000),0,0};
		return cmd;
	}

	public static short getRandomPw() {
		SecureRandom rand = new SecureRandom();
		// The bound of 10000 keeps the value within short range.
		int radomPwInt = rand.nextInt(10000);//产生0~9999
		short randomPw = (short)radomPwInt;
		return randomPw;
	}
}
