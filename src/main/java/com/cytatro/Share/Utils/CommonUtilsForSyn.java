/*
 * Collects ECG samples from successive mixed frames. On a call with isResponsibleForNano1 set, it
 * runs the whole collected run through JNIUtils.ecgDenoise and returns every other denoised sample
 * as big-endian bytes. Calls with the flag false only append and return null. The static dataList
 * carries samples between calls and is cleared after each denoise.
 */
package com.cytatro.Share.Utils;

import com.example.zb.jnitest3.JNIUtils;

import java.util.ArrayList;

public class CommonUtilsForSyn {

	static ArrayList<Double> dataList = new ArrayList<Double>();

	public static byte[] synUtils(byte[] src, boolean isResponsibleForNano1) {

		short[] dat = CommonUtils.bytes2shortsLE(src);
		short[] a = CommonUtils.getECGFromMixData(dat);
		for (int i = 0; i < a.length; i++) {
			dataList.add((double) a[i]);
		}

		if (isResponsibleForNano1) {

			// 计算得到的数据转存放进w_temp_ecg
			short[] w_temp_ecg = new short[dataList.size()];
			for (int i = 0; i < w_temp_ecg.length; i++) {
				w_temp_ecg[i] = dataList.get(i).shortValue();
			}

			double[] dbl = new double[w_temp_ecg.length];
			int length = w_temp_ecg.length;
			double[] result = new double[length];


			for (int i = 0; i < length; i++)
				dbl[i] = w_temp_ecg[i] * 1.0;
			JNIUtils jni = new JNIUtils();
			jni.ecgDenoise(dbl, length, result, 256);

			// 只保留偶数下标的降噪结果，按大端写入
			byte[] dstB;
			// Only even indices are kept, so n samples give ceil(n / 2) values of two bytes each:
			// 5 samples keep indices 0, 2 and 4 and fill 6 bytes.
			if (w_temp_ecg.length % 2 == 0)
				dstB = new byte[length];
			else
				dstB = new byte[length + 1];
			int j = 0;
			for (int i = 0; i < result.length; i++) {
				if (i % 2 == 0) {
					dstB[j * 2 + 1] = (byte) (short) result[i];
					dstB[j * 2] = (byte) ((short) (result[i]) >> 8);
					j++;
				}
			}
			dataList.clear();
			return dstB;
		}
		return null;
	}

}
