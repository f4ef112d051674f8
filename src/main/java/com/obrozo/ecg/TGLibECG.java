/*
 * Streams ECG samples into a native analysis library and relays every derived value to a single
 * callback as a message code plus value. Each call to requestECGAnalysis feeds one sample to the
 * native side and then asks it for the smoothed wave, R-peak flag, R-R interval and heart rate. On
 * detected peaks it also asks for HRV, mood, stress, heart age and robust heart rate, each gated
 * by the running R-R count. Stress and heart age also persist per-user data in text files:
 * setStressParameters or setHeartAgeParameters must succeed before their one-shot output fires.
 * resetECGAnalysis, or any sample not at 200 Hz, clears those flags and restores the default
 * output points. Every public method first checks the initialized flag and, if it is false,
 * reports ECG_SDK_NOT_INITIALIZED through the callback instead of working.
 */
package com.obrozo.ecg;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class TGLibECG 
{
	private boolean logEnabled = false;
	private boolean stressOutputEnabled = true;
	private boolean heartAgeHrvEnabled = true;
	/**
	 * Last accepted R-R interval; it replaces any native reading below 250, so the value reported
	 * never drops under 250.
	 */
	private int rrInterval = 250;
	private boolean initialized = false;
	
	public static final int MSG_ECG_SMOOTHED_WAVE 	= 100; /* Smoothed ecg samples in real time */
	private int smoothedRaw = 0;
	
	public static final int MSG_ECG_R2R_INTERVAL 	= 102; /* R 2 R interval whenever you get it */
	private int rrIntervalRaw = 0;
	
	public static final int MSG_ECG_HEART_RATE 		= 101; /* Heart rate calculated from rr interval in real time */
	private int heartRate = 0;
	
	public static final int MSG_ECG_HRV				= 103; /* Regular HRV calculated from rr interval, every predefined window*/
	private int hrvRobust = 0;
	
	public static final int MSG_ECG_RPEAK_DETECTED 	= 104; /* R Peak detected */
	private int rPeakDetected = 0;
	
	public static final int MSG_ECG_MOOD 			= 105; /* Mood value */
	private int mood = 0;
	
	private int moodMinRRCount = 14; /* min r-r count before mood is computed */
	private int moodInterval = 4; /* r-r count step between mood outputs */
        private int moodOutputPoint = 30; /* 30 - 512*/

	public static final int MSG_ECG_EXCEPTION		= 99; /* Exception Codes whenever users violate the API */
	
	private int sampleCount = 0; /* for keep track the sample counter */
	
	private int signalQuality = 0;
	/**
	 * Kept between 1 and 5 by setSignalQualityThreshold; resetECGAnalysis does not restore it.
	 */
	private int signalQualityThreshold = 3;
	private int hrRobust = 0;
	
	public static final int MSG_ECG_HEART_AGE		= 107;
	public static final int MSG_ECG_HEART_RATE_ROBUST = 108;
	
	private int hrvOutputInterval = 30;  /* 30 - 512*/
	
	// ====================
	// === Stress codes ===
	// ====================
	private File stressFile = null;
	private FileReader stressFileReader = null;
	private FileWriter stressFileWriter = null;
	private BufferedWriter stressBufferedWriter = null;
	private BufferedReader stressBufferedReader = null;
	private PrintWriter stressPrintWriter = null;
	
	private String stressFileName = "";
	private String stressDirPath = "";
	
	private int gender;
	private int age;
	private int height;
	private int weight;
	private double[] stressSamples;
	
	/**
	 * Length of the stress sample array passed to the native side, and the number of lines read
	 * from or written to the stress file.
	 */
	private int stressSampleCount = 16;
	public static final int MSG_ECG_STRESS	= 106;
	private int stressOutputInterval = 30; /* 30 - 512*/
	private boolean stressInitialized = false;
	private int stressResult = 0;

	// =====================
	// === Heart age codes =
	// =====================
	private File heartAgeFile = null;
	private FileReader heartAgeFileReader = null;
	private FileWriter heartAgeFileWriter = null;
	private BufferedWriter heartAgeBufferedWriter = null;
	private BufferedReader heartAgeBufferedReader = null;
	private PrintWriter heartAgePrintWriter = null;
	
	private String heartAgeFileName = "";
	private String heartAgeDirPath = "";
	
	/**
	 * Filled by computeHeartAge from the heart age file, as strings, and cleared again at the end
	 * of that method, so they hold data only during one computation.
	 */
	private ArrayList heartAgeHrvRecords = new ArrayList();
	private ArrayList heartAgeRecordAges = new ArrayList();
	private int heartAgeOutputPoint = 30; /* 30 - 512*/
	
	private int heartAgeRecordCount = 0;
	private boolean heartAgeInitialized = false;
	private int heartAgeRecordNumber = 15; /* must be greater than 0 */
	private int heartAgeResult = 0;
	
	/**
	 * Holds the most recent exception code sent with MSG_ECG_EXCEPTION; each error path overwrites
	 * it just before the callback.
	 */
	private ECGException lastError;
	
	/**
	 * Receives every output; it must be non-null for any error report, because the not-initialized
	 * paths call it without a null check.
	 */
	public TGLibECGCallback ecgCallback;
	
    /**
     * initialized becomes true only when the native library loaded and a callback was given, so
     * with a missing library every later call reports ECG_SDK_NOT_INITIALIZED.
     */
    public TGLibECG(TGLibECGCallback cb)
    {
    	if (NativeECG.loadLibraryException == 0)
    	{
    		Log.i("TGLibECG", "Load library successfully");
    		if (null != cb) 
    	    {
    	      this.ecgCallback = cb;
    	      this.initialized = true;
    	    }
    	    else 
    	    {
    	      Log.w("TGLibECG", "Miss Callback delegate");
    	    }
    		// Runs after initialized is set, so the reset passes its guard and brings counters and
    		// output points to their defaults.
    		this.resetECGAnalysis();
    	}
    	else 
        {
        	if (null != cb)
        	{
        		this.ecgCallback = cb;
        	
	        	// The library failure is reported once, here, and only when a callback exists to
	        	// receive it.
	        	this.lastError = ECGException.ECG_MISS_SHARED_LIBRARY;
	    	    this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	}
    		Log.w("TGLibECG", "Missing .so library");
        }
    }
    
    /**
     * Enable or disable debug LogCat messages
     */
    public void enableLogCatMessages(boolean enable) 
    {
      // Same guard as every public method: report through the callback and return without touching
      // state.
      if (!initialized) 
      {
        lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        return;
      }
      this.logEnabled = enable;
    }

    /**
     * Get ECG algorithm version
     * @return ECG algorithm version number in string
     */
    public String getAlgoVersion()
    {
    	if (!initialized) 
        {
        	lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	return null;
        }
    	
    	return NativeECG.tgECGGetAlgoVersion();
    }

    /**
     * Get ECG SDK version
     * @return ECG SDK version number in string
     */
    public String getVersion()
    {
    	if (!initialized) 
        {
        	lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	return null;
        }
    	
    	return "127";
    }
    
    /**
     * Request Raw data for analysis
     * @param rawVal ECG Raw value
     * @param hz value of Sampling rate
     */
    @SuppressWarnings("static-access")
	public void requestECGAnalysis(int rawVal, int hz)
    {
    	// Processes one sample and emits callbacks in a fixed order: smoothed wave, peak flag,
    	// R-R, heart rate, then the peak-gated HRV, mood, stress, heart age and robust heart rate.
    	if (!initialized) 
        {
    		 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
    	     ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return;
        }
		
    	// Only 200 Hz input is analysed; any other rate emits a smoothed value of 0 and resets the
    	// whole analysis.
    	if (hz == 200) 
    	{
    		// The sample must reach the native side first, because every query below reads state
    		// that this call updates.
    		NativeECG.tgECGAddSample(rawVal);
      
    		smoothedRaw = NativeECG.tgECGGetSmoothedRaw();
    		if (initialized) 
    		{
    			ecgCallback.dataReceived(MSG_ECG_SMOOTHED_WAVE, smoothedRaw);
    		}
      
    		// The peak flag is sent on every sample as 1 or 0, so callers can mark R peaks on the
    		// smoothed wave.
    		if (isRPeakDetected())
    		{
    			rPeakDetected = 1;
    		} 
    		else if (!isRPeakDetected()) 
    		{
    			rPeakDetected = 0;
    		}
      
    		if (initialized) 
    		{
    			ecgCallback.dataReceived(MSG_ECG_RPEAK_DETECTED, rPeakDetected);
    		}
      
    		/*progress RR*/
    		rrIntervalRaw = NativeECG.tgECGGetRRint();
    		// A negative reading means no new interval, and nothing is sent. A reading of 180 is
    		// replaced by the previous interval (250 after a reset), so 250 is reported and kept.
    		if (rrIntervalRaw >= 0) 
    		{
    			if (rrIntervalRaw < 250 )
    			{
    				rrIntervalRaw = rrInterval;
    			}
    			rrInterval = rrIntervalRaw;
    			if (logEnabled) 
    			{
    				Log.i("TGLibECG", "R-PEAK-C: RRint - " + rrInterval);
    			}
    			if (initialized) 
    			{
    				ecgCallback.dataReceived(MSG_ECG_R2R_INTERVAL, rrInterval);
    			}
    		}
      
    		/*get the real-time Heart rate*/
    		heartRate = NativeECG.tgECGGetHeartRate();
    		// Heart rate is sent only for non-negative readings; negative values are dropped
    		// silently.
    		if (heartRate >= 0) 
    		{
    			if (logEnabled) 
    			{
    				Log.i("TGLibECG", "R-PEAK-C: HR - " + heartRate);
    			}
    			if (initialized) 
    			{
    				ecgCallback.dataReceived(MSG_ECG_HEART_RATE, heartRate);
    			}
    		}
      
    		/*compute the regular Heart Rate Variability according to hrvOutputInterval*/
    		if (isRPeakDetected())
    		{
    			// HRV fires each time the R-R count is a multiple of the interval; with 30 that is
    			// at 30, 60, 90 and so on.
    			if (getTotalRRintNum() > 0 && getTotalRRintNum()%hrvOutputInterval == 0)
    			{
    				hrvRobust = NativeECG.tgECGComputeHRVNow();
    				if (logEnabled) 
    				{
    					Log.i("TGLibECG", "R-PEAK-C: Robust HRV - " + hrvRobust);
    				}
    				if (initialized) 
    				{
    					ecgCallback.dataReceived(MSG_ECG_HRV, hrvRobust);
    				}
    			}
    		}
      
    		/*compute the regular mood value*/
    		if (isRPeakDetected() && getTotalRRintNum() >= moodMinRRCount ) 
    		{
    			// Mood is computed on every peak from 14 R-R intervals onward, but only delivered
    			// on the schedule below.
    			mood = NativeECG.tgECGComputeMoodNow();
    			// With moodOutputPoint 30 and moodInterval 4, mood is delivered at R-R counts 30,
    			// 34, 38 and so on; counts 14 to 29 compute it without sending.
    			if ((getTotalRRintNum()-moodOutputPoint) >= 0)
    			{
    				if ((getTotalRRintNum()-moodOutputPoint)%moodInterval == 0)
    				{
    					if (logEnabled) 
    					{
    						Log.i("TGLibECG", "R-PEAK-C: Mood - " + mood);
    					}
    					if (initialized) 
    					{
    						ecgCallback.dataReceived(MSG_ECG_MOOD, mood);
    					}
    				}
    			}
    		}
      
    		/*compute stress value*/
    		if (isRPeakDetected())
    		{
	    		// Stress uses the same multiple-of-interval schedule as HRV, but fires at most
	    		// once per setStressParameters.
	    		if (getTotalRRintNum() > 0 && getTotalRRintNum()%stressOutputInterval == 0)
	    		{
		    		// Both flags must hold; stressInitialized is set only by a successful
		    		// setStressParameters.
		    		if (stressOutputEnabled && stressInitialized) 
		    		{
		    			stressResult = NativeECG.tgECGComputeStressNow();
		    			if (logEnabled) 
		    			{
		    				Log.i("TGLibECG", "R-PEAK-C: Stress - " + stressResult);
		    			}
		    			if (initialized) 
		    			{
		    				ecgCallback.dataReceived(MSG_ECG_STRESS, stressResult);
		    			}
		    			double data[] = NativeECG.tgECGStressExportData();
		    			// The native export overwrites the user's stress file, so the next
		    			// setStressParameters for that name loads these values.
		    			this.saveStressSamples(data);
		    			/* only one shot is allowed*/
		    			stressInitialized = false;
		    		}
	    		}
    		}
      
    		/*compute heart age once*/
    		if (isRPeakDetected())
    		{
	    		// Heart age fires only when the R-R count equals the output point exactly, not at
	    		// its multiples.
	    		if (heartAgeHrvEnabled && getTotalRRintNum() > 0 && getTotalRRintNum() == heartAgeOutputPoint) 
	    		{
	    			if (heartAgeInitialized) 
	    			{
	    				int ha_hrv = NativeECG.tgECGComputeHRVNow();
	    				if (logEnabled) 
	    				{
	    					Log.i("TGLibECG", "R-PEAK-C: ha_hrv - " + ha_hrv);
	    				}
      
	    				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat();
	    				sdf.applyPattern("yyyy_MM_dd_HH_mm_ssZZZZZ");
	    				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      
	    				// Each record line has the form timestamp-hrv,outputPoint; computeHeartAge
	    				// parses it back by the first '-' and the first ','.
	    				String instext = String.format("%s-%d,%d", new Object[]{sdf.format(new Date()), Integer.valueOf(ha_hrv), Integer.valueOf(heartAgeOutputPoint) });
	    				this.appendHeartAgeRecord(instext);
	    				// Runs after the append, so the record just written is part of the history
	    				// used.
	    				this.computeHeartAge();
      
	    				// Clearing the flag makes heart age a one-shot until setHeartAgeParameters
	    				// is called again.
	    				heartAgeInitialized = false;
	    			}
	    		}
    		}
      
    		/*compute heart rate robust*/
    		if (isRPeakDetected())
    		{
    			// Robust heart rate is queried and sent on every detected peak, with no range
    			// check.
    			hrRobust = NativeECG.tgECGGetHRRobust();
    			if (initialized)
    			{
    				ecgCallback.dataReceived(MSG_ECG_HEART_RATE_ROBUST, hrRobust);
    			}
    		}
      
    		sampleCount += 1;
    	} 
    	else 
    	{
	    	if (initialized) 
	    	{
	    		ecgCallback.dataReceived(MSG_ECG_SMOOTHED_WAVE, 0);
	    	}
    		// The reset also clears stressInitialized and heartAgeInitialized, so both parameter
    		// setters must be called again after a rate change.
    		this.resetECGAnalysis();
    	}
    }
    
    /**
     * Reset the ECG processing
     */
    public void resetECGAnalysis()
    {
    	 if (!initialized)
         {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return;
         }
        
         // Restores every output point to 30 and the record number to 15. Setters called before a
         // reset lose their values, so they belong after it.
         rrInterval = 250;
    	 // The native state is re-initialized here, which also restarts the R-R count that the
    	 // output schedules read.
    	 NativeECG.tgECGInit();
         sampleCount = 0;
         hrvOutputInterval = 30;
         moodOutputPoint = 30;
         stressInitialized = false;
         stressOutputInterval = 30;
         heartAgeInitialized = false;
         heartAgeRecordNumber = 15;
         heartAgeOutputPoint = 30;
    }
    
    /**
     * Get the signal quality of current packet received.
     * @return the signal quality level for users to obtain.
     */
    public int getSignalQuality()
    {
    	if (!initialized)
         {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return -1;
         }
    	// The value is cached in signalQuality but callers get it from the return value only.
    	signalQuality = NativeECG.tgECGGetSignalQuality();
    	return signalQuality;
    }
    
    /**
     * Get the signal quality so far since the algorithm starts 
     * @return overall signal quality, or -1 if not initialized
     */
    public double getOverallSignalQuality()
    {
    	double quality =-1;
    	if (!initialized)
         {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return quality;
         }
    	// Returns -1 only from the guard; otherwise whatever the native running quality reports.
    	quality = NativeECG.tgECGGetSignalQualitySoFar();
    	return quality;
    }
    
    
    /**
     * Set the Heart Rate Variability output interval
     * @param outputpoint Valid range from 30 to 512, in rr counts
     */
    public void setHRVOutputInterval(int outputpoint)
    {
    	if (!initialized)
         {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return;
         }
    	
    	// Values outside 30 to 512 do not keep the previous setting: the interval falls back to 30
    	// and an exception is reported.
    	if (outputpoint < 30 || outputpoint > 512)
    	{
    		hrvOutputInterval = 30;
    		if (initialized)
    		{
    			this.lastError = ECGException.ECG_INVALID_INPUT_HRV_OUTPUTPOINT;
    			this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    		}
    	}
    	else
    	{
    		this.hrvOutputInterval = outputpoint;
    	}
    }

    /**
     * Set the rr count from which mood values are output
     * @param outputpoint Valid range from 30 to 512
     */
    public void setMoodOutputPoint(int outputpoint)
    {
    	if (!initialized)
         {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return;
         }
    	
    	// Same fallback rule as the HRV setter: out of range means 30 plus an error callback.
    	if (outputpoint < 30 || outputpoint > 512)
    	{
    		moodOutputPoint = 30;
    		if (initialized)
    		{
    			this.lastError = ECGException.ECG_INVALID_INPUT_MOOD_OUTPUTPOINT;
    			this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    		}
    	}
    	else
    	{
    		this.moodOutputPoint = outputpoint;
    	}
    }

    public void setSignalQualityThreshold(int threshold)
    {
    	if (!initialized)
         {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return;
         }
    	
    	// Accepts 1 to 5; 0, negatives or 6 fall back to 3 with an error.
    	if (threshold <= 0 || threshold > 5)
    	{
    		signalQualityThreshold = 3;   /* default to 3 if not set properly */
    		if (initialized)
    		{
    			this.lastError = ECGException.ECG_INVALID_INPUT_SIGNAL_QUALITY_THRESHOLD;
    			this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    		}
    	}
    	else
    	{
    		this.signalQualityThreshold = threshold;
    	}
    	
    	// The threshold is pushed to the native side in both branches, so an invalid input still
    	// applies the default 3.
    	NativeECG.tgECGSetSignalQualityThreshold(signalQualityThreshold);
    	
    }

    /*
    =====================================
    =======Functions for Stress=========
    =====================================
     */
    public void setStressOutputInterval(int outputpoint)
    {
    	if (!initialized)
        {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return;
        }
   	
    	// Out-of-range input falls back to 30 and reports ECG_INVALID_INPUT_STRESS_OUTPUTPOINT.
    	if (outputpoint < 30 || outputpoint > 512)
    	{
    		stressOutputInterval = 30;
    		if (initialized)
    		{
    			this.lastError = ECGException.ECG_INVALID_INPUT_STRESS_OUTPUTPOINT;
    			this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    		}
    	}
    	else
    	{
    		this.stressOutputInterval = outputpoint;
    	}
    }
    
    public void setStressParameters(String name_, boolean gender_male, int age_, int height_, int weight_, String dir)
    {
    	if (!initialized)
        {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return;
        }
    	
    	// A second call before the stress output has fired is refused; the one-shot output or a
    	// reset clears the flag.
    	if (stressInitialized) 
    	{
    	    if(initialized)
    	    {
    	    	this.lastError = ECGException.ECG_STRESS_HAS_INITIALIZED;
    	    	this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    	    }
    	    return;
    	}
    	
    	// Checks run in order name, age, height, weight. An early return leaves fields set by
    	// earlier checks, such as stressFileName and gender, already changed.
    	if(name_.equals(""))
	    {
		    if(initialized)
		    {
		    	this.lastError = ECGException.ECG_INVALID_INPUT_NAME;
		    	this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
		    }
		    return;
	    }
	    else
	    {
		    // For the name abc, the file used is abc.txt in the stress directory.
		    stressFileName = new StringBuilder(String.valueOf(name_)).append(".txt").toString();
	    }
    	
    	if (gender_male == true)
    	{
    		gender = 1;
    	}
    	else
    	{
    		gender = 0;
    	}
    	
    	// Writes the same age field that setHeartAgeParameters uses, so the last successful call
    	// of either decides the age passed to native code.
    	if (age_ < 16 || age_ > 90) 
    	{
    		if (this.initialized)
    	    {
    	      this.lastError = ECGException.ECG_INVALID_INPUT_AGE;
    	      this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    	    }
    	    return;
    	}
    	else{
    		age = age_;
    	}
    	
    	if (height_ <= 0 || height_ > 300)
    	{
    		if (this.initialized)
     	    {
     	      this.lastError = ECGException.ECG_INVALID_INPUT_HEIGHT;
     	      this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
     	    }
     	    return;
    	}
    	else
    	{
    		height = height_;
    	}
    	
    	// Height and weight must each be between 1 and 300; values of 0 or 301 return early and
    	// stress stays uninitialized.
    	if (weight_ <= 0 || weight_ > 300)
    	{
    		if (this.initialized)
     	    {
     	      this.lastError = ECGException.ECG_INVALID_INPUT_WEIGHT;
     	      this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
     	    }
     	    return;
    	}
    	else
    	{
    		weight = weight_;
    	}
    	
    	// A fresh array of zeros each call; the file branch below fills it only when dir is empty
    	// and storage is mounted.
    	stressSamples = new double[stressSampleCount];  //samples passed to the native stress analysis
    	// Only an empty dir selects the default external storage directory; a non-empty dir is not
    	// read here.
    	if("".equals(dir))
    	{
    		String state = Environment.getExternalStorageState();
    		if (Environment.MEDIA_MOUNTED.equals(state)) 
    		{
	    		stressDirPath = Environment.getExternalStorageDirectory()
	    				+ "/Android/data/com.obrozo.thinkgear/files/Stress";                 //directory for storing the user data
	    		File sdDir = new File(stressDirPath);//stress record directory
	    		if (!sdDir.exists())
	    		{
	    			boolean create_result = sdDir.mkdirs();
	    			if(create_result && logEnabled)
	    				Log.i("TGLibECG", "Stress record directory created successfully!");
	    				stressFile = new File(sdDir, stressFileName);   //stress record file
	    		}
	    		else
	    		{
	    			stressFile = new File(sdDir, stressFileName);   //stress record file
	    		}
	
	    		// An existing file supplies the saved samples from the previous stress output for
	    		// this user.
	    		if(stressFile.exists())
	    		{
	    			ArrayList imported_data = new ArrayList();
	    			imported_data = this.loadStressSamples();
	    			for(int i=0; i<stressSampleCount; i++)
	    			{
	    				if(logEnabled)
	    				{
	    					Log.i("TGLibECG", "imported_data[" + i + "]: " + imported_data.get(i));
	    				}
	    				// Reads exactly stressSampleCount entries, so the loaded list is expected
	    				// to hold at least 16 values.
	    				stressSamples[i] = (Double)imported_data.get(i);
	    			}
	    		}
	    		else
	    		{
	    			if(logEnabled)
	    				Log.w("TGLibECG", stressFileName + " does not exsit, need create!");
	    			try {
	    				stressFile.createNewFile();
	    				if(logEnabled)
	    					Log.i("TGLibECG", "create new file: " + stressFileName);
	    				//store 0s for stress samples
	    				for (int i=0;i<stressSampleCount;i++)
	    				{
	    					// A new user starts from all-zero samples, written out so the file has
	    					// its expected 16 lines.
	    					stressSamples[i] = 0;
	    				}
	    				this.saveStressSamples(stressSamples);
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    		}
    		}
    	}
    	
    	
    	//use the parameter to initialize stress analysis
    	NativeECG.tgECGSetStressParam(gender, age, height, weight, stressSamples);
    	// The stress parameters are set on the native side before this reset, and only then is
    	// stress marked ready.
    	NativeECG.tgECGResetStress();
    	// From here the next scheduled stress point in requestECGAnalysis computes, sends and
    	// saves the stress result.
    	stressInitialized = true;
    }
    
    private ArrayList loadStressSamples()
    {
    	// Parses one double per line until end of file, closing the readers afterwards.
    	ArrayList imported_data = new ArrayList();
    	try {
	      this.stressFileReader = new FileReader(stressFile);
	      this.stressBufferedReader = new BufferedReader(stressFileReader);
	      try {
	    	  while(true) {
	    		  String s = this.stressBufferedReader.readLine();
	    		  if (s == null) 
	    		  {
	    			  break;
	    		  }
	    		  imported_data.add(Double.parseDouble(s));
	    	  }
	      } catch (IOException e) {
	    	  e.printStackTrace();
	      }
	      // An empty file yields 16 zeros, the same start a new user gets.
	      if(imported_data.size() == 0)
	      {
	    	  for(int i=0; i<stressSampleCount; i++)
	    	  {
	    		  imported_data.add(0.0);
	    	  }
	      }
	    } catch (FileNotFoundException e) {
	      e.printStackTrace();
	    }
    	
    	
	    // The reader fields are reused across calls, so this check sees the reader just opened
	    // unless opening failed.
	    if (this.stressBufferedReader != null) 
	    {
	      try {
	        this.stressBufferedReader.close();
	        this.stressFileReader.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	    return imported_data;
    }
    
    private void saveStressSamples(double[] data)
    {
    	// With no stress file chosen, nothing is written.
    	if (stressFile != null)
    	{
    	try {
    		// Opened with append set to false, so each save replaces the whole file with the
    		// current samples.
    		this.stressFileWriter = new FileWriter(stressFile, false);
    		this.stressBufferedWriter = new BufferedWriter(this.stressFileWriter);
    		this.stressPrintWriter = new PrintWriter(this.stressBufferedWriter);
    		
    		// One value per line, in array order, matching what loadStressSamples reads back.
    		for (int i = 0; i<data.length; i++)
    		{
    			if(logEnabled)
    				Log.i("TGLibECG", "Exported data: " + data[i]);
    			   this.stressPrintWriter.println(data[i]);
    		}
    		
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	}
    	// Flushes and closes the print writer and then the underlying writers so the file is
    	// complete before the next load.
    	if (stressPrintWriter != null) 
    	{
    		this.stressPrintWriter.flush();
    		this.stressPrintWriter.close();
    		try {
    			this.stressBufferedWriter.close();
    			this.stressFileWriter.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }

    /*
    ========================================
    =======Functions for Heart Age=========
    ========================================
     */
    public void setHeartAgeOutputPoint(int heartage_outputpoint)
    {
    	if (!initialized)
         {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return;
         }
   	
    	// Out-of-range input falls back to 30 and reports an error, like the other output-point
    	// setters.
    	if (heartage_outputpoint < 30 || heartage_outputpoint > 512)
    	{
    		heartAgeOutputPoint = 30;
    		if (initialized)
    		{
    			this.lastError = ECGException.ECG_INVALID_INPUT_HEARTAGE_OUTPUTPOINT;
    			this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    		}
    	}
    	else
    	{
    		this.heartAgeOutputPoint = heartage_outputpoint;
    	}
    }
    
    public void setHeartAgeParameters(String name_, int age_, String dir)
    {
    	if (!initialized)
        {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return;
        }
    	
    	// Refused while a heart age computation is still pending; the one-shot output or a reset
    	// clears the flag.
    	if (heartAgeInitialized) 
    	{
    	    if(initialized)
    	    {
    	    	this.lastError = ECGException.ECG_HAERT_AGE_HAS_INITIALIZED;
    	    	this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    	    }
    	    return;
    	}
    	
    	// Age is validated before the name, so an invalid age returns without touching
    	// heartAgeFileName.
    	if (age_ < 16 || age_ > 90)
    	{
    		if (initialized)
    		{
    			lastError = ECGException.ECG_INVALID_INPUT_AGE;
    			ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    		}
    		return;
    	}
    	else
    	{
    		age = age_;
    	}
    	
    	// For the name abc, records go to abc.txt in the heart age directory.
    	if(!"".equals(name_))
	    {
		    heartAgeFileName = new StringBuilder(String.valueOf(name_)).append(".txt").toString();
	    }
	    else
	    {
		    if(initialized)
		    {
		    	this.lastError = ECGException.ECG_INVALID_INPUT_NAME;
		    	this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
		    }
		    return;
	    }
    	// Only an empty dir selects the default external storage directory; otherwise heartAgeFile
    	// keeps any earlier value.
    	if("".equals(dir))
    	{
    		String state = Environment.getExternalStorageState();
    		if (Environment.MEDIA_MOUNTED.equals(state)) 
    		{
	    		heartAgeDirPath = Environment.getExternalStorageDirectory()
	    				+ "/Android/data/com.obrozo.thinkgear/files/HeartAge";                 //directory for storing the user data
	    		File sdDir = new File(heartAgeDirPath);//heart age record directory
	    		if (sdDir.exists() == false)
	    		{
	    			boolean create_result = sdDir.mkdirs();
	    			if(create_result && logEnabled)
	    				Log.i("TGLibECG", "HeartAge record directory created successfully!");
		    		heartAgeFile = new File(sdDir, heartAgeFileName);   //heart age record file
	    		}
	    		else
	    		{
	    			heartAgeFile = new File(sdDir, heartAgeFileName);   //heart age record file
	    		}
      
	    		// A missing file is created empty; an existing one keeps its earlier records,
	    		// which form the history.
	    		boolean existing_flag = heartAgeFile.exists();
	    		if(existing_flag == false)  //file does not exist
	    		{
	    			if(logEnabled)
	    				Log.w("TGLibECG", heartAgeFileName + " does not exit, need create!");
	    			try {
	    				heartAgeFile.createNewFile();
	    				if(logEnabled)
	    					Log.i("TGLibECG", "create new file: " + heartAgeFileName);
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    		}
    		}
    	}
    	// Set even when storage is not mounted or the file could not be created;
    	// appendHeartAgeRecord and computeHeartAge then skip the file when it is null.
    	heartAgeInitialized = true;
    }
    
    public void setHeartAgeRecordNumber(int heartAgeRecords)
    {
    	if (!initialized)
        {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return;
        }
    	
    	// Any count of 1 or more is accepted; 0 or negatives restore 15 and report an error.
    	if (heartAgeRecords <= 0)
    	{
    		heartAgeRecordNumber = 15; /* reset the default*/
    		if (initialized)
    		{
    			this.lastError = ECGException.ECG_INVALID_INPUT_HEARTAGE_RECORDNUMBER;
    			this.ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    		}
    	}
    	else
    	{
    		this.heartAgeRecordNumber = heartAgeRecords;
    	}
    }
    
    private boolean appendHeartAgeRecord(String rc)
    {
    	if(heartAgeFile != null)
    	{
    		try {
    			// Opened with append set to true, so each run adds one line to the history.
    			this.heartAgeFileWriter = new FileWriter(this.heartAgeFile, true);
    			this.heartAgeBufferedWriter = new BufferedWriter(this.heartAgeFileWriter);
    			this.heartAgePrintWriter = new PrintWriter(this.heartAgeBufferedWriter);
    			this.heartAgePrintWriter.println(rc);
    		} catch (IOException e) {
    			e.printStackTrace();}
    	}
    		if (heartAgePrintWriter != null) 
    		{
    			this.heartAgePrintWriter.flush();
    			this.heartAgePrintWriter.close();
    			try {
    				this.heartAgeBufferedWriter.close();
    				this.heartAgeFileWriter.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		// Returns true in every case, including when no file is set or the write fails.
    		return true;
    }
    
    private void computeHeartAge()
    {
    	if (!initialized)
    	{
    		lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
    		ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    		return;
    	}
    	
    	// Runs only while the parameters are set; requestECGAnalysis clears the flag right after
    	// this call.
    	if (heartAgeInitialized) 
    	{
    		if(heartAgeFile != null) {
    			try {
    				if(logEnabled)
    					Log.i("TGLibECG", "file exists, load heart age data");
    				this.heartAgeFileReader = new FileReader(this.heartAgeFile);
    				this.heartAgeBufferedReader = new BufferedReader(this.heartAgeFileReader);
    				try {
    					while(true) {
    						String s = this.heartAgeBufferedReader.readLine();
    						if (s == null) 
    						{
    							break;
    						}
    						// Splits each line at the first '-' and first ','. For a line like
    						// T-42,30, the HRV text is 42 and the second field is 30.
    						int pos_hrv_start = s.indexOf("-");
    						int pos_age_start = s.indexOf(",");
    						// Both lists grow together, so index i in each refers to the same
    						// record line.
    						this.heartAgeHrvRecords.add(s.substring(pos_hrv_start+1, pos_age_start));
    						this.heartAgeRecordAges.add(s.substring(pos_age_start+1));
    					}
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			}
    		}
    		if(logEnabled)
    			Log.w("TGLibECG", "get heart age imported number of hrv: " + this.heartAgeHrvRecords.size());
      
        
    		if (this.heartAgeBufferedReader != null) 
    		{
    			try {
    				this.heartAgeBufferedReader.close();
    				this.heartAgeFileReader.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
        
    		//total number of records now available
    		if(this.heartAgeHrvRecords.size() > heartAgeRecordNumber)
    		{
    			heartAgeRecordCount = heartAgeRecordNumber;
    			if (initialized)
    			{
    				lastError = ECGException.ECG_VALID_HEART_AGE;
    				ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    			}
    		}
    		else
    		{
    			heartAgeRecordCount = this.heartAgeHrvRecords.size();
    			if(initialized)
    			{
    				lastError = ECGException.ECG_NOT_ENOUGH_DATA;
    				ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
    			}
    		}
        
    		// Arrays sized to the records actually used, so fewer records mean shorter arrays
    		// passed to native code.
    		int[] hrv_records_list = new int[heartAgeRecordCount];
    		int[] ages_list = new int[heartAgeRecordCount];
        	
    		// Copies the last heartAgeRecordCount entries. With 20 records and a count of 15, i
    		// runs 5 to 19 and lands at indices 0 to 14.
    		for(int i=(this.heartAgeHrvRecords.size()-heartAgeRecordCount); i<this.heartAgeHrvRecords.size(); i++)
    		{
    			hrv_records_list[i-this.heartAgeHrvRecords.size()+heartAgeRecordCount] = Integer.parseInt((String)this.heartAgeHrvRecords.get(i));
    			ages_list[i-this.heartAgeHrvRecords.size()+heartAgeRecordCount] = Integer.parseInt((String)this.heartAgeRecordAges.get(i));
    		}
      
      
    		// The age argument comes from the last successful parameter setter, while ages_list
    		// carries each record's second field.
    		heartAgeResult = NativeECG.tgECGComputeHeartAge(age, heartAgeRecordCount, hrv_records_list, ages_list);
    		if(initialized)
    		{
    			ecgCallback.dataReceived(MSG_ECG_HEART_AGE, heartAgeResult);
    		}
        
    		// The lists are cleared so the next computation reparses the file instead of adding
    		// duplicates.
    		this.heartAgeHrvRecords.clear();
    		this.heartAgeRecordAges.clear();
    	}
    }
    
   
    private static boolean isRPeakDetected()
    {
    	// Only a native result of exactly 1 counts as a peak. requestECGAnalysis calls this
    	// several times per sample, and each call queries the native side again.
    	if (NativeECG.tgECGIsRPeak() == 1)
    	{
    		return true;
    	}
    	/* queried a second time when no peak was reported; the result is not used */
    	NativeECG.tgECGIsRPeak();
    	return false;
    }
    
    public int computeHeartRateNow()
    {
    	int robust_hr = -1;
    	if (!initialized)
        {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return robust_hr;
        }
    	
    	// Returns the native value directly; -1 comes only from the not-initialized guard.
    	robust_hr = NativeECG.tgECGComputeHeartRateNow();
    	return robust_hr;
    }
    
    public int getTotalRRintNum()
    {
    	if (!initialized)
        {
        	 lastError = ECGException.ECG_SDK_NOT_INITIALIZED;
        	 ecgCallback.dataReceived(MSG_ECG_EXCEPTION, lastError);
        	 return -1; /* default to -1*/
        }
    	// This native count drives the HRV, mood, stress and heart age schedules, and it restarts
    	// when resetECGAnalysis re-initializes the native side.
    	return NativeECG.tgECGGetTotalRriCount();
    }
    
}
