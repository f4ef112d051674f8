/*
 * Converts raw device bytes into numbers and back: 16- and 32-bit values in either byte order, a
 * 10-bit offline sample format, floats, and ADC readings rescaled to signal values. The array
 * helpers reuse the two-byte converters pairwise. The frame helpers assume eight shorts per frame,
 * with ECG in slots 0–4 and accelerometer X, Y, Z in slots 5–7. The class also formats timestamps
 * and date fields, computes sum-complement checksums and builds hex dumps.
 */
package com.cytatro.Share.Utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class CommonUtils {
	static String TAG = CommonUtils.class.getName();

	/**
	 * 高位在前，低位在后
	 */
	public static int _2byte2intBE(byte high, byte low) {
		// Masking with 0xff stops sign extension, so high 0x01 and low 0xFF give 0x01FF = 511. An
		// unmasked low byte would set every upper bit.
		return (high & 0xff) << 8 | low & 0xff;
	}

	/**
	 * 高位在后，低位在前
	 */
	public static int _2byte2intLE(byte low, byte high) {
		return (low & 0xff) | (high & 0xff) << 8;
	}

	/**
	 * byte(2) 大端模式（高位在前）------>>> short
	 */
	public static short bytes2shortBE(byte high,byte low){
		return (short)((high & 0xff) << 8 | low & 0xff);
	}

	/**
	 * byte(2) 小端模式（低位在前）------>>> short
	 */
	public static short bytes2shortLE(byte low,byte high){
		return (short)((low & 0xff) | (high & 0xff) << 8);
	}

	/**
	 * 线下byte(2) (（高位在后，低位在前）)------>>> short
	 */
	public static short bytes2shortOffline(byte low,byte high){
		// Only the two low bits of the high byte count, giving a value from 0 to 1023 that is
		// never negative: low 0x34 and high 0xFF give 52 + 3 * 256 = 820.
		return (short)((low & 0xff) + (high & 0x03) *256);
	}

	/**
	 * short------>>> 大端模式（高位在前）byte(2)
	 * @param value
	 * @return
	 */
	public static byte[] short2byteBE(short value){
		byte[] bytes = new byte[2];
		bytes[0] = (byte)(value>>8);
		bytes[1] = (byte)(value);
		return bytes;
	}

	/**
	 * short------>>> 小端模式（低位在前）byte(2)
	 * @param value
	 * @return
	 */
	public static byte[] short2byteLE(short value) {
		return new byte[]{(byte) value, (byte) (value >> 8)};
	}

	/**
	 * int 小端模式byte(4)
	 * 
	 * @param bytes
	 * @return
	 */
	public static int bytes2intLE(byte[] bytes) {
		// Any length other than 4 returns -1, which is also what {0xFF, 0xFF, 0xFF, 0xFF} decodes
		// to.
		if (bytes.length != 4) {
			return -1;
		} else {
			return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16
					| (bytes[3] & 0xff) << 24;
		}
	}

	/**
	 * 大端模式（高位在前）byte(x*2) ------>>> short[x]
	 *
	 * @param srcBytes
	 *            byte(2)
	 * @return
	 */
	public static short[] bytes2shortsBE(byte[] srcBytes) {
		// An odd trailing byte is ignored because the length is halved with integer division.
		short[] shorts = new short[srcBytes.length / 2];
		for (int i = 0; i < shorts.length; i++) {
			shorts[i] = bytes2shortBE(srcBytes[i*2],srcBytes[i*2+1]);
		}
		return shorts;
	}
	/**
	 * 线下模式（低位在前）byte(x*2)  ------>>> short[x]
	 * @param srcBytes
	 */
	public static short[] bytes2shortsOffline(byte[] srcBytes) {
		short[] shorts = new short[srcBytes.length/2];
		for(int i= 0;i < shorts.length;i++) {
			shorts[i] =  bytes2shortOffline(srcBytes[i*2],srcBytes[i*2+1]);
		}
		return shorts;
	}

	/**
	 * 小端模式（低位在前）byte(x*2) ------>>> short[x]
	 *
	 * @param srcBytes
	 *            byte(2)
	 * @return
	 */
	public static short[] bytes2shortsLE(byte[] srcBytes) {
		short[] shorts = new short[srcBytes.length / 2];
		for (int i = 0; i < shorts.length; i++) {
			shorts[i] = bytes2shortLE(srcBytes[i*2],srcBytes[i*2+1]);
		}
		return shorts;
	}


	public static byte[] shorts2bytesBE(short[] input){
		byte[] bytes=new byte[input.length*2];
		for(int i=0;i<input.length;i++){
			bytes[i*2] = (byte) (input[i]>>8);
			bytes[i*2+1] = (byte) (input[i]);
		}
		return bytes;
	}

	/**
	 * Decodes each sample, little-endian when inputMode is 0 and otherwise big-endian. Samples in
	 * slots 0–4 of every eight-sample frame are rescaled and the rest are copied unchanged. The
	 * result is re-encoded little-endian when outputMode is 0, otherwise big-endian, and an odd
	 * trailing input byte leaves a zero byte.
	 */
	public static byte[] ObroZoUtils(byte[] bleOriginData_be, int inputMode, int outputMode) {
		byte[] bytes = new byte[bleOriginData_be.length];
		for (int i = 0; i < bleOriginData_be.length/2; i++) {
			// 获得ad值
			short s;
			if (inputMode == 0) {
				s = bytes2shortLE(bleOriginData_be[i * 2], bleOriginData_be[i * 2 + 1]);
			} else {
				s = bytes2shortBE(bleOriginData_be[i * 2], bleOriginData_be[i * 2 + 1]);
			}
			// 计算电阻
			if (s == 0) {
				s = 0;
			} else if (i % 8 < 5) {
				// The scale is centred on 512, which maps to 0. A reading of 612 gives (612 * 3.3
				// / 1024 - 1.65) * 1e6 / 296 ≈ 1088.7, and then / 0.143 * 1.07 / 2 ≈ 4073.
				double r = (s * 3.3f / 1024 - 1.65f) * 1000.0f * 1000.0f / 296.0f;
				// 计算脑电值
				double microV2 = r / 0.143 * (double) 1.07f / 2;
				s = (short) microV2;
				if (s > 32767)
					s = 32767;
				if (s < -32768) {
					s = -32768;
				}
			}
			if (outputMode == 0) {
				bytes[i * 2] = (byte) s;
				bytes[i * 2 + 1] = (byte) (s >> 8);
			} else {
				bytes[i * 2 + 1] = (byte) s;
				bytes[i * 2] = (byte) (s >> 8);
			}
		}
		return bytes;
	}

	/**
	 * Works like ObroZoUtils, except that every sample is rescaled and inputMode 0 reads the
	 * 10-bit offline format through bytes2shortOffline.
	 */
	public static byte[] OfflineObroZoUtils(byte[] bleOriginData_be, int inputMode, int outputMode) {
		byte[] bytes = new byte[bleOriginData_be.length];
		for (int i = 0; i < bleOriginData_be.length/2; i++) {
			// 获得ad值
			short s;
			if (inputMode == 0) {
				s = bytes2shortOffline(bleOriginData_be[i * 2], bleOriginData_be[i * 2 + 1]);
			} else {
				s = bytes2shortBE(bleOriginData_be[i * 2], bleOriginData_be[i * 2 + 1]);
			}
			// 计算电阻
			if (s == 0) {
				s = 0;
			} else {
				double r = (s * 3.3f / 1024 - 1.65f) * 1000.0f * 1000.0f / 296.0f;
				// 计算脑电值
				double microV2 = r / 0.143 * (double) 1.07f / 2;
				s = (short) microV2;
				if (s > 32767)
					s = 32767;
				if (s < -32768) {
					s = -32768;
				}
			}
			if (outputMode == 0) {
				bytes[i * 2] = (byte) s;
				bytes[i * 2 + 1] = (byte) (s >> 8);
			} else {
				bytes[i * 2 + 1] = (byte) s;
				bytes[i * 2] = (byte) (s >> 8);
			}
		}
		return bytes;
	}


	/**
	 * The single-sample form of the same scale leaves out the final halving. It returns an int, so
	 * the result is not narrowed to a short: 612 gives about 8146.
	 */
	public static int ObroZoUtils(short s){
		// 计算电阻
		if (s == 0) {
			return 0;
		} else {
			double r = (s * 3.3f / 1024 - 1.65f) * 1000.0f * 1000.0f / 296.0f;
			// 计算脑电值
			double  microV2 = r / 0.143 * (double) 1.07f  ;
			return (int)(microV2);
		}
	}
	
	/**
	 * 小端模式byte(2*x) ------>>> 大端模式byte(2*x)
	 * 
	 * @param srcBytes
	 * @return
	 */
	public static byte[] bytesLE2BE(byte[] srcBytes) {
		byte[] destB = new byte[srcBytes.length];
		for (int i = 0; i < srcBytes.length / 2; i++) {
			destB[i * 2] = srcBytes[i * 2 + 1];
			destB[i * 2 + 1] = srcBytes[i * 2];
		}
		return destB;
	}

	/**
	 * 从八包混合数据中提取Ecg数据
	 * @param dataOfTwoPackets
	 * @return
	 */
	public static short[] getECGFromMixData(short[] dataOfTwoPackets){
		// The output index is 5 * frame + slot, so input 9 (frame 1, slot 1) lands at 6, and 16
		// inputs give 10 ECG samples. The input length must be a multiple of 8, or slots 0–4 of a
		// partial last frame index past the output and throw.
		short[] Ecg=new short[dataOfTwoPackets.length/8*5];
		for(int i=0;i<dataOfTwoPackets.length;i++){
			if(i%8<5) Ecg[5*(i/8)+i%8]=dataOfTwoPackets[i];
		}
		return Ecg;
	}

	/**
	 * 从八包混合数据中提取加速度原始数据
	 * @param dataOfTwoPackets
	 * @return
	 */
	public static short[] getResourceAccelerate(short[] dataOfTwoPackets){
		short[] resourceAccelerateXYZ=new short[dataOfTwoPackets.length/8*3];
		// Output i takes axis i % 3 of frame i / 3, read from input (i % 3) + 8 * (i / 3) + 5, so
		// output 4 reads input 14. A partial last frame is dropped.
		for(int i=0;i<resourceAccelerateXYZ.length;i++)
			resourceAccelerateXYZ[i]=dataOfTwoPackets[(i%3)+(i/3)*8+5];
		return resourceAccelerateXYZ;
	}
	/**
	 * 求出加速度xyz变化量
	 * @param ResourceAccelerateXYZ
	 * @return
	 */
	public static short[] getTotalchangeAccelerate(short[] ResourceAccelerateXYZ){
		Double[] xyz = new Double[ResourceAccelerateXYZ.length];
		for (int i = 0; i < xyz.length; i++) {
			xyz[i] = (double) (ResourceAccelerateXYZ[i]);
		}
		short[] totalchangeAccelerateXYZ = new short[ResourceAccelerateXYZ.length / 3];
		// Each X, Y, Z triple becomes its vector length, cut to a short, so (3, 4, 0) gives 5.
		for (int i = 0; i < totalchangeAccelerateXYZ.length; i++) {
			totalchangeAccelerateXYZ[i] = (short) Math.sqrt(xyz[3 * i] * xyz[3 * i] + xyz[3 * i + 1]
					* xyz[3 * i + 1] + xyz[3 * i + 2] * xyz[3 * i + 2]);
		}
		// The result holds absolute differences of neighbouring magnitudes, one fewer than the
		// number of triples, so magnitudes 5 and 13 give 8. Fewer than three inputs make the size
		// -1, which throws.
		short[] TotalchangeAccelerateXYZ = new short[totalchangeAccelerateXYZ.length - 1];
		for (int i = 0; i < TotalchangeAccelerateXYZ.length; i++) {
			TotalchangeAccelerateXYZ[i] = (short) Math.abs(totalchangeAccelerateXYZ[i] - totalchangeAccelerateXYZ[i + 1]);
		}
		return TotalchangeAccelerateXYZ;
	}

	/**
	 * 获取 long 类型1970.1.1时间戳
	 *
	 * @param tiemString
	 * @return
	 */
	public static Long timeStr2Long(String tiemString,String sepCal,String sepClock){
		// Returns 0 for null or for text without a space. The separators are regular expressions,
		// so "." must be escaped. Non-numeric fields throw. Milliseconds are set to 0.
		Long time = 0l;
		if(tiemString != null) {
			if (tiemString.split(" ").length >= 2) {
				String[] dayAndMonth = tiemString.split(" ")[0].split(sepCal);
				String[] hourAndMinuteAndSecond = tiemString.split(" ")[1].split(sepClock);
				// Calendar.getInstance uses the default time zone, so the same text gives
				// different millisecond values in different zones.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, Integer.valueOf(dayAndMonth[0]));
				// Calendar months count from 0, so a month field of 3 is stored as 2.
				c.set(Calendar.MONTH, Integer.valueOf(dayAndMonth[1]) - 1);
				c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dayAndMonth[2]));
				c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hourAndMinuteAndSecond[0]));
				c.set(Calendar.MINUTE, Integer.valueOf(hourAndMinuteAndSecond[1]));
				c.set(Calendar.SECOND, Integer.valueOf(hourAndMinuteAndSecond[2]));
				c.set(Calendar.MILLISECOND, 0);
				time = c.getTimeInMillis();
			}
		}
		return time;
	}

	/**
	 * 1970.1.1时间戳 转 yyyy-MM-dd HH:mm:ss类型时间戳
	 *
	 * @param timeLong
	 * @return
	 */
	public static String timeLong2Str(long timeLong,String sepDay,String sepTime){
		if (timeLong < 0) {
			return null;
		}
		// The separators go into the SimpleDateFormat pattern unquoted, so any letter in them acts
		// as a pattern letter. Formatting uses the default time zone.
		String time = "yyyy"+sepDay+"MM"+sepDay+"dd HH"+sepTime+"mm"+sepTime+"ss";
		SimpleDateFormat sdf = new SimpleDateFormat(time);
		return sdf.format(new Date(timeLong));
	}

	/**
	 * 1970.1.1时间戳 转 yyyy-MM-dd
	 * @param timeLong
	 * @return
	 */
	public static String timeLong2Str(long timeLong,String sepDay){
		if (timeLong < 0) {
			return null;
		}
		String time = "yyyy"+sepDay+"MM"+sepDay+"dd";
		SimpleDateFormat sdf = new SimpleDateFormat(time);
		return sdf.format(new Date(timeLong));
	}

	/**
	 * 小端模式byte[4] ------>>> String 年
	 * @param bytes
	 * @return
	 */
	public static String byte2Year(byte[] bytes){
		String ans = "";
		if (bytes.length != 4) {
			return "Error";
		} else {
			// need to caluate the year is 2017 or 1017
			int year = (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16;
			year |= (bytes[3] & 0xff) << 24;
			int needAddPara = 2000;
			if (year > needAddPara) {
			} else {
				// because year2000 is base year
				year += needAddPara;
			}
			ans = ans + year;

			return ans;
		}
	}
	/**
	 * 小端模式byte[4] ------>>> String 月
	 * @param bytes
	 * @return
	 */
	public static String byte2Month(byte[] bytes){
		String ans = "";
		if (bytes.length != 4) {
			return "Error";
		} else {
			// need to caluate the num
			int Month = (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16;
			Month |= (bytes[3] & 0xff) << 24;
			// Values under 10 get a leading zero, so 3 gives "03" and 12 gives "12". byte2Day pads
			// the same way.
			if (Month > 9) {
				ans = ans + Month;
			} else {
				ans = "0" + Month;
			}
			return ans;
		}
	}
	/**
	 * 小端模式byte[4] ------>>> String 日
	 * @param bytes
	 * @return
	 */
	public static String byte2Day(byte[] bytes){
		String ans = "";
		if (bytes.length != 4) {
			return "Error";
		} else {
			// need to caluate the num
			int Day = (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16;
			Day |= (bytes[3] & 0xff) << 24;
			if (Day > 9) {
				ans = ans + Day;
			} else {
				ans = "0" + Day;
			}
			return ans;
		}
	}

	public static boolean isInArray(byte b,byte[] byteArray){
		for(int i = 0 ; i < byteArray.length; i++){
			if(b == byteArray[i])
				return true;
		}
		return false;
	}

	/**
	 * Works like BluetoothUtil.crcGenerator: the byte sum wraps modulo 256, the last byte is
	 * excluded as the checksum slot, and the complement is returned.
	 */
	public static byte crc_generator(byte[] byteValue){
		byte checkSumCount = 0;
		for (int i = 0; i < byteValue.length - 1; i++) {
			checkSumCount += byteValue[i];
		}
		return (byte)(~checkSumCount & 0xFF);
	}

	public static boolean checkCRC(byte[] byteValue){
		byte checkSumCount = 0;
		for (int i = 0; i < byteValue.length - 1; i++) {
			checkSumCount += byteValue[i];
		}
		// A frame passes when its last byte equals the complement of the sum of the others, as in
		// {1, 2, 0xFC}. An empty array throws on index -1.
		return (byte) (~checkSumCount & 0xFF) == (byte) (byteValue[byteValue.length-1] & 0xFF);
	}

    /**
     * 字符串连接
     *
     * @param a
     * @param b
     * @return
     */
    public static String stringJoint(String a, String b) {
        // A null side counts as missing rather than as the text "null", and two nulls return null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a + b;
    }

    /**
     * 将Double类型转换成long(不四舍五入)
     *
     * @param d
     * @return
     */
    public static long double2Long(Double d) {
        // Cuts off the decimal part, so -2.7 gives -2. A null argument throws.
        return d.longValue();
    }

    /**
     * 将Double类型转换成int(不四舍五入)
     *
     * @param d
     * @return
     */
    public static int double2int(Double d) {
        // Truncates toward zero. Values beyond the int range saturate to Integer.MAX_VALUE or
        // MIN_VALUE, and NaN gives 0.
        return d.intValue();
    }

    /**
     * 将4字节的byte数组转成一个float值
     *
     * @param b    byte数组
     * @param index 开始位置
     * @return float值
     */
    public static float byte2float(byte[] b, int index) {
        long l;
        l = b[index + 0];
        // Bytes are read little-endian from index. Each mask after an OR clears the upper bits set
        // when a negative byte is widened to long. Bytes 00 00 80 3F give bits 0x3F800000, which
        // is 1.0f, and index + 3 must lie inside the array.
        l &= 0xff;
        l |= ((long) b[index + 1] << 8);
        l &= 0xffff;
        l |= ((long) b[index + 2] << 16);
        l &= 0xffffff;
        l |= ((long) b[index + 3] << 24);
        return Float.intBitsToFloat((int) l);
    }
    
	/**
	 * byte数组转换成16进制字符串
	 *
	 * @param src
	 * @param bSpaceSplit 是否需空格分隔
	 * @return
	 */
	public static String bytesToHexString(byte[] src, boolean bSpaceSplit) {
		// Null or empty input returns null. Each byte becomes two lowercase hex digits,
		// zero-padded, and with spacing on every byte is followed by a space, the last one
		// included, so {0x0A, 0xFF} gives "0a ff ".
		if (src == null || src.length <= 0) {
			return null;
		}
		StringBuffer stringBuffer = new StringBuffer(src.length);
		String hv;
		for (int i = 0; i < src.length; i++) {
			// 以十六进制（基数 16）无符号整数形式返回一个整数参数的字符串表示形式
			hv = Integer.toHexString(src[i] & 0xff);
			if (hv.length() < 2) {
				stringBuffer.append(0);
			}
			stringBuffer.append(hv);
			if (bSpaceSplit)
				stringBuffer.append(" ");
		}

		return stringBuffer.toString();
	}

	public static void printThread() {

		// Logs the name and id of every live thread under the tag locationTest.
		Set<Thread> t = Thread.getAllStackTraces().keySet();
		Log.d("locationTest", "---- print thread start");
		for (Thread a : t) {

			Log.d("locationTest", "thread: " + a.getName() + " id: " + a.getId() + " start ----");
		}
		Log.d("locationTest", "---- print thread end");
	}

}
