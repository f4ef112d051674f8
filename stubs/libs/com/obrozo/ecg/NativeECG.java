package com.obrozo.ecg;

import java.util.Arrays;

/**
 * Stand-in for the native part (JNI .so) of the ECG analysis library, which is not available
 * here. It has only the calls TGLibECG makes, done in Java with simple algorithms for what the
 * app uses: a moving-average smoothed sample, R-peak detection (derivative, squaring and moving
 * window integration with adaptive thresholds), the R-R interval, the heart rate from it and a
 * 0-5 signal quality from amplitude, noise and beat regularity. HRV, mood, stress, heart age and
 * the robust heart rate are not computed: they answer -1, and the stress export hands back the
 * samples it was given.
 *
 * Samples are taken at 512 per second (the app interpolates its data up to that rate); the
 * analysis state is global, as in the library.
 */
public class NativeECG
{
	/** 0 when the library is usable; there is nothing to load here. */
	public static int loadLibraryException = 0;

	private static final int FS = 512;
	private static final int SMOOTH_LEN = 10;           /* ~20 ms, first null near 50 Hz */
	private static final int DIFF_LAG = 4;
	private static final int MWI_LEN = 77;              /* 150 ms integration window */
	private static final int LEARN_LEN = 2 * FS;        /* 2 s to set the first thresholds */
	private static final int REFRACTORY = FS / 5;       /* 200 ms */
	private static final int T_WAVE_WINDOW = 184;       /* 360 ms */
	private static final int QUALITY_WIN = 2 * FS;      /* quality looks at the last 2 s */
	private static final int NOISE_LAG = 4;
	private static final int HR_RR_COUNT = 4;
	private static final int MIN_RR_MS = 250;
	private static final int MAX_RR_MS = 2000;

	private static int[] rawRing = new int[SMOOTH_LEN];
	private static long rawSum;
	private static long[] sqRing = new long[MWI_LEN];
	private static int[] diffRing = new int[MWI_LEN];
	private static long sqSum;
	private static long index;

	private static int smoothed;
	private static double mwi1, mwi2;
	private static boolean learned;
	private static long learnCount;
	private static double learnMax, learnSum;
	private static double spk, npk;
	private static long lastQrs, lastAdapt;
	private static int lastQrsSlope;

	private static int rPeak;
	private static int rrNew;
	private static int hrNew;
	private static int totalRr;
	private static int[] rrHistory = new int[HR_RR_COUNT];
	private static int rrHistoryCount;

	private static int[] rawWin = new int[QUALITY_WIN];
	private static int[] smoothWin = new int[QUALITY_WIN];
	private static int quality;
	private static int qualityThreshold = 3;
	private static long qualitySum;
	private static int qualityCount;

	private static double[] stressSamples = new double[0];

	public static String tgECGGetAlgoVersion()
	{
		return "java-1";
	}

	/** Clears all analysis state; the quality threshold and stress parameters are kept. */
	public static void tgECGInit()
	{
		Arrays.fill(rawRing, 0);
		rawSum = 0;
		Arrays.fill(sqRing, 0);
		Arrays.fill(diffRing, 0);
		sqSum = 0;
		index = 0;
		smoothed = 0;
		mwi1 = mwi2 = 0;
		learned = false;
		learnCount = 0;
		learnMax = learnSum = 0;
		spk = npk = 0;
		lastQrs = -1;
		lastAdapt = 0;
		lastQrsSlope = 0;
		rPeak = 0;
		rrNew = -1;
		hrNew = -1;
		totalRr = 0;
		rrHistoryCount = 0;
		Arrays.fill(rawWin, 0);
		Arrays.fill(smoothWin, 0);
		quality = 0;
		qualitySum = 0;
		qualityCount = 0;
	}

	public static void tgECGAddSample(int raw)
	{
		rPeak = 0;
		rrNew = -1;
		hrNew = -1;

		/* smoothing */
		int slot = (int) (index % SMOOTH_LEN);
		rawSum += raw - rawRing[slot];
		rawRing[slot] = raw;
		int n = (int) Math.min(index + 1, SMOOTH_LEN);
		smoothed = (int) Math.round((double) rawSum / n);

		int qSlot = (int) (index % QUALITY_WIN);
		rawWin[qSlot] = raw;
		smoothWin[qSlot] = smoothed;

		/* derivative, squaring, moving window integration */
		int diff = index >= DIFF_LAG ? smoothed - smoothAt(index - DIFF_LAG) : 0;
		int mSlot = (int) (index % MWI_LEN);
		long sq = (long) diff * diff;
		sqSum += sq - sqRing[mSlot];
		sqRing[mSlot] = sq;
		diffRing[mSlot] = diff;
		double mwi = (double) sqSum / MWI_LEN;

		if (!learned)
		{
			learnMax = Math.max(learnMax, mwi);
			learnSum += mwi;
			learnCount++;
			if (learnCount >= LEARN_LEN && learnMax > 0)
			{
				spk = 0.5 * learnMax;
				npk = 0.5 * learnSum / learnCount;
				learned = true;
				lastAdapt = index;
			}
		}
		else
		{
			/* a local maximum of the integrated signal at index - 1 */
			if (mwi1 > mwi2 && mwi1 >= mwi)
			{
				classifyPeak(mwi1);
			}
			/* no beat for 2 s: lower the signal level so weaker beats are found again */
			if (index - Math.max(lastQrs, lastAdapt) >= 2 * FS)
			{
				spk = npk + 0.5 * (spk - npk);
				lastAdapt = index;
			}
		}
		mwi2 = mwi1;
		mwi1 = mwi;

		index++;
		if (index >= QUALITY_WIN && index % FS == 0)
		{
			quality = computeQuality();
			qualitySum += quality;
			qualityCount++;
		}
	}

	/**
	 * Sorts a hump of the integrated signal into beat or noise and updates the levels. A beat is
	 * timed at its R peak, the smoothed sample furthest from the mean of the integration window,
	 * which the flat top of the hump would not give steadily.
	 */
	private static void classifyPeak(double peak)
	{
		double threshold = npk + 0.25 * (spk - npk);
		int slope = 0;
		long windowSum = 0;
		for (int k = 0; k < MWI_LEN; k++)
		{
			slope = Math.max(slope, Math.abs(diffRing[k]));
			windowSum += smoothAt(index - k);
		}
		double mean = (double) windowSum / MWI_LEN;
		long at = index;
		double furthest = -1;
		for (int k = 0; k < MWI_LEN; k++)
		{
			double dev = Math.abs(smoothAt(index - k) - mean);
			if (dev > furthest)
			{
				furthest = dev;
				at = index - k;
			}
		}
		boolean qrs = peak > threshold && (lastQrs < 0 || at - lastQrs > REFRACTORY);
		/* a late, slow hump just after a beat is its T wave */
		if (qrs && lastQrs >= 0 && at - lastQrs < T_WAVE_WINDOW && slope < lastQrsSlope / 2)
		{
			qrs = false;
		}
		if (!qrs)
		{
			npk = 0.125 * peak + 0.875 * npk;
			return;
		}
		spk = 0.125 * peak + 0.875 * spk;
		rPeak = 1;
		if (lastQrs >= 0)
		{
			rrNew = (int) Math.round((at - lastQrs) * 1000.0 / FS);
			totalRr++;
			if (rrNew >= MIN_RR_MS && rrNew <= MAX_RR_MS)
			{
				System.arraycopy(rrHistory, 0, rrHistory, 1, HR_RR_COUNT - 1);
				rrHistory[0] = rrNew;
				rrHistoryCount = Math.min(rrHistoryCount + 1, HR_RR_COUNT);
				if (quality >= qualityThreshold)
				{
					long sum = 0;
					for (int i = 0; i < rrHistoryCount; i++)
					{
						sum += rrHistory[i];
					}
					hrNew = (int) Math.round(60000.0 * rrHistoryCount / sum);
				}
			}
			else
			{
				/* a missed or false beat breaks the run of intervals */
				rrHistoryCount = 0;
			}
		}
		lastQrs = at;
		lastQrsSlope = slope;
	}

	/**
	 * 0 for a flat line; otherwise 1, plus up to 2 for the ratio of amplitude to noise, plus 1
	 * for a beat within the last 2 s and 1 more when the last three intervals agree. A mostly
	 * clipped window scores at most 1.
	 */
	private static int computeQuality()
	{
		int clipped = 0;
		for (int i = 0; i < QUALITY_WIN; i++)
		{
			if (rawWin[i] >= 32767 || rawWin[i] <= -32768)
			{
				clipped++;
			}
		}
		/* amplitude once the baseline (a centred 0.2 s mean) is taken off */
		long[] prefix = new long[QUALITY_WIN + 1];
		long start = index - QUALITY_WIN;
		for (int i = 0; i < QUALITY_WIN; i++)
		{
			prefix[i + 1] = prefix[i] + smoothAt(start + i);
		}
		int half = FS / 10;
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = half; i < QUALITY_WIN - half; i++)
		{
			double h = smoothAt(start + i) - (double) (prefix[i + half + 1] - prefix[i - half]) / (2 * half + 1);
			min = Math.min(min, h);
			max = Math.max(max, h);
		}
		double amplitude = max - min;
		if (amplitude < 3)
		{
			return 0;
		}
		if (clipped > QUALITY_WIN / 20)
		{
			return 1;
		}

		/* noise from the median of a second difference, which the short QRS hardly moves */
		double[] d2 = new double[QUALITY_WIN - 2 * NOISE_LAG];
		for (int i = 0; i < d2.length; i++)
		{
			long t = start + i + 2 * NOISE_LAG;
			d2[i] = Math.abs(rawAt(t) - 2.0 * rawAt(t - NOISE_LAG) + rawAt(t - 2 * NOISE_LAG));
		}
		Arrays.sort(d2);
		double sigma = Math.max(d2[d2.length / 2] / 1.65, 0.5);
		double snr = amplitude / sigma;

		int score = 1;
		if (snr >= 10)
		{
			score++;
		}
		if (snr >= 25)
		{
			score++;
		}
		if (learned && lastQrs >= 0 && index - lastQrs <= 2 * FS)
		{
			score++;
			if (rrHistoryCount >= 3)
			{
				int lo = Math.min(rrHistory[0], Math.min(rrHistory[1], rrHistory[2]));
				int hi = Math.max(rrHistory[0], Math.max(rrHistory[1], rrHistory[2]));
				if (hi <= lo * 1.5)
				{
					score++;
				}
			}
		}
		return score;
	}

	private static int rawAt(long t)
	{
		return rawWin[(int) (t % QUALITY_WIN)];
	}

	private static int smoothAt(long t)
	{
		return smoothWin[(int) (t % QUALITY_WIN)];
	}

	public static int tgECGGetSmoothedRaw()
	{
		return smoothed;
	}

	/** 1 when the last sample added completed an R peak; asking again gives the same answer. */
	public static int tgECGIsRPeak()
	{
		return rPeak;
	}

	/** The R-R interval in ms found with the last sample, or -1 when there is none. */
	public static int tgECGGetRRint()
	{
		return rrNew;
	}

	/**
	 * Beats per minute from the mean of the last intervals, given with the sample that found an
	 * interval while quality met the threshold; -1 otherwise.
	 */
	public static int tgECGGetHeartRate()
	{
		return hrNew;
	}

	public static int tgECGGetTotalRriCount()
	{
		return totalRr;
	}

	/** Quality of the last 2 s, 0 to 5, updated every second. */
	public static int tgECGGetSignalQuality()
	{
		return quality;
	}

	/** Mean quality since the last init, 0 before the first score. */
	public static double tgECGGetSignalQualitySoFar()
	{
		return qualityCount == 0 ? 0 : (double) qualitySum / qualityCount;
	}

	/** Heart rates are given only while the quality is at least this. */
	public static void tgECGSetSignalQualityThreshold(int threshold)
	{
		qualityThreshold = threshold;
	}

	public static int tgECGComputeHRVNow()
	{
		return -1;
	}

	public static int tgECGComputeMoodNow()
	{
		return -1;
	}

	public static int tgECGGetHRRobust()
	{
		return -1;
	}

	public static int tgECGComputeHeartRateNow()
	{
		return -1;
	}

	public static void tgECGSetStressParam(int gender, int age, int height, int weight, double[] samples)
	{
		stressSamples = samples.clone();
	}

	/** Stress is not computed, so there is no stress state beyond the parameters to reset. */
	public static void tgECGResetStress()
	{
	}

	public static int tgECGComputeStressNow()
	{
		return -1;
	}

	/** The stress samples as they stand: unchanged, as no stress analysis runs. */
	public static double[] tgECGStressExportData()
	{
		return stressSamples.clone();
	}

	public static int tgECGComputeHeartAge(int age, int count, int[] hrvRecords, int[] ages)
	{
		return -1;
	}
}
