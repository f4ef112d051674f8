/*
 * Keeps the single shared state of the current Bluetooth device: names and addresses, device type,
 * sampling settings, GATT characteristics, port use, theme, screen flag, voltage and transfer
 * mode. A connection attempt first stores its target in the preConnect fields; connectSuccess then
 * copies them to the connected fields and derives type, stop interval, screen flag, transfer mode,
 * SF and upload count from the name prefix. clear resets the connection data to DISCONNECTED and
 * FREE and also runs from the constructor. The preConnect fields, connectMode, theme, hasScreen,
 * dataTransMode and numPerPackage keep their values through clear.
 */
package com.cytatro.Been.RealBean;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cytatro.Been.Enumeration.BleConnectMode;
import com.cytatro.Been.Enumeration.DataTransMode;
import com.cytatro.Been.Enumeration.ScreenTheme;
import com.cytatro.Been.StaticValue.TimeInterval;

public class DeviceInfo
{
	public static enum PortUsedMode
	{
		//空闲状态,实时心电状态,混合状态（实时心电+计步）,计步状态，硬件更新中
		FREE, REAL_TIME_ECG, MIXTURE, STEP_MOTION, HARDWARE_UPDATING;
	}

	public static enum BLEConnectState
	{
		//未连接,连接中,已连接
		DISCONNECTED, CONNECTING, CONNECTED
	}

	public static enum DeviceType
	{
		WATCH, PATCH
	}

	private static String TAG = "DeviceInfo";

	/**
	 * The connected pair is copied from the preConnect pair in connectSuccess and set to null by
	 * clear.
	 */
	private String connectedAddress, connectedName, serialNum, softRev;
	private String preConnectAddress, preConnectName;

	private BleConnectMode connectMode;

	private DeviceType deviceType;

	/**
	 * Set to 128 or 256 by connectSuccess and back to 0 by clear.
	 */
	private int SF;
	/**
	 * stopInterval is 2 for TH8 names and 5 for TH9 names; uploadNum is derived from
	 * TimeInterval.ECG_SEGMENT in connectSuccess.
	 */
	private int stopInterval, uploadNum;
	/**
	 * Starts at 192 and is neither reset by clear nor set by connectSuccess.
	 */
	public int numPerPackage = 192;

	private BLEConnectState connectState;

	private BluetoothGattCharacteristic bgcReceive, bgcSend;

	private PortUsedMode portUsedMode;

	private ScreenTheme theme;

	private boolean hasScreen;

	private float voltage;

	private DataTransMode dataTransMode;

	/**
	 * Calling clear here gives a new instance the DISCONNECTED and FREE states instead of null
	 * enums.
	 */
	private DeviceInfo()
	{
		clear();
	}

	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * object.
	 */
	private static volatile DeviceInfo instance;

	public static DeviceInfo getInstance()
	{
		// Locks only while no instance exists; the inner null check stops two threads that both
		// passed the outer check from building two objects.
		if (instance == null)
		{
			synchronized (DeviceInfo.class)
			{
				if (instance == null)
				{
					instance = new DeviceInfo();
				}
			}
		}
		return instance;
	}

	public String getPreConnectAddress()
	{
		return preConnectAddress;
	}

	public void setPreConnectAddress(String preConnectAddress)
	{
		this.preConnectAddress = preConnectAddress;
	}

	public String getPreConnectName()
	{
		return preConnectName;
	}

	public void setPreConnectName(String preConnectName)
	{
		this.preConnectName = preConnectName;
	}

	public String getConnectedAddress()
	{
		return connectedAddress;
	}

	public void setConnectedAddress(String connectedAddress)
	{
		this.connectedAddress = connectedAddress;
	}

	public String getConnectedName()
	{
		return connectedName;
	}

	public void setConnectedName(String connectedName)
	{
		this.connectedName = connectedName;
	}

	public BleConnectMode getConnectMode()
	{
		return connectMode;
	}

	public void setConnectMode(BleConnectMode connectMode)
	{
		this.connectMode = connectMode;
	}

	public String getSerialNum()
	{
		return serialNum;
	}

	public void setSerialNum(String serialNum)
	{
		this.serialNum = serialNum;
	}

	public DeviceType getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType)
	{
		this.deviceType = deviceType;
	}

	public String getSoftRev()
	{
		return softRev;
	}

	public void setSoftRev(String softRev)
	{
		this.softRev = softRev;
	}

	public int getSF()
	{
		return SF;
	}

	public void setSF(int sF)
	{
		SF = sF;
	}

	public int getStopInterval()
	{
		return stopInterval;
	}

	public void setStopInterval(int stopInterval)
	{
		this.stopInterval = stopInterval;
	}

	public int getNumPerPackage()
	{
		return numPerPackage;
	}

	public void setNumPerPackage(int numPerPackage)
	{
		this.numPerPackage = numPerPackage;
	}

	public BLEConnectState getConnectState()
	{
		return connectState;
	}

	/**
	 * Every state change is logged with its new value, including the one made by clear.
	 */
	public void setConnectState(BLEConnectState connectState)
	{
		this.connectState = connectState;
		Log.i(TAG, "setConnectState " + connectState);
	}

	public BluetoothGattCharacteristic getBgcReceive()
	{
		return bgcReceive;
	}

	public void setBgcReceive(BluetoothGattCharacteristic bgcReceive)
	{
		this.bgcReceive = bgcReceive;
	}

	public BluetoothGattCharacteristic getBgcSend()
	{
		return bgcSend;
	}

	public void setBgcSend(BluetoothGattCharacteristic bgcSend)
	{
		this.bgcSend = bgcSend;
	}

	public int getUploadNum()
	{
		return uploadNum;
	}

	public void setUploadNum(int uploadNum)
	{
		this.uploadNum = uploadNum;
	}

	public PortUsedMode getPortUsedMode()
	{
		return portUsedMode;
	}

	public void setPortUsedMode(PortUsedMode portUsedMode)
	{
		this.portUsedMode = portUsedMode;
	}

	public ScreenTheme getTheme()
	{
		return theme;
	}

	public void setTheme(ScreenTheme theme)
	{
		this.theme = theme;
	}

	public boolean isHasScreen()
	{
		return hasScreen;
	}

	public void setHasScreen(boolean hasScreen)
	{
		this.hasScreen = hasScreen;
	}

	public float getVoltage()
	{
		return voltage;
	}

	public void setVoltage(float voltage)
	{
		this.voltage = voltage;

		Log.i(TAG, "set voltage " + voltage);
	}

	public DataTransMode getDataTransMode()
	{
		return dataTransMode;
	}

	public void setDataTransMode(DataTransMode dataTransMode)
	{
		this.dataTransMode = dataTransMode;
	}

	/**
	 * Call only after setPreConnectAddress and setPreConnectName: a null preConnectName makes the
	 * startsWith checks below throw NullPointerException.
	 */
	public void connectSuccess()
	{
		connectedAddress = preConnectAddress;
		connectedName = preConnectName;
		setConnectState(BLEConnectState.CONNECTED);

		// TH8 names become watches with stop interval 2, and among them only TH802 has a screen;
		// TH9 names become patches with interval 5 and no screen. Any other name leaves type,
		// interval and screen flag as they were.
		if (connectedName.startsWith("TH8"))
		{
			setDeviceType(DeviceType.WATCH);
			setStopInterval(2);
			if (connectedName.startsWith("TH802"))
			{
				setHasScreen(true);
			}else
			{
				setHasScreen(false);
			}
		} else if (connectedName.startsWith("TH9"))
		{
			setDeviceType(DeviceType.PATCH);
			setStopInterval(5);
			setHasScreen(false);
		}

		// Checked on its own after the block above: TH902 gets OFFLINE transfer at SF 128, and
		// every other name gets ONLINE at SF 256.
		if (connectedName.startsWith("TH902"))
		{
			setDataTransMode(DataTransMode.OFFLINE);
			setSF(128);
			// If ECG_SEGMENT were 10, this gives 10*256/5*8 = 4096, while the branch below gives
			// 10*512/5*8 = 8192. The integer division runs before the *8, so a segment not
			// divisible by 5 loses the remainder.
			setUploadNum(TimeInterval.ECG_SEGMENT * 256
					/ 5
					* 8);
		} else
		{
			setDataTransMode(DataTransMode.ONLINE);
			setSF(256);
			setUploadNum(TimeInterval.ECG_SEGMENT * 512
					/ 5
					* 8);
		}
	}

	public void clear()
	{
		Log.i(TAG, "clear");

		connectedAddress = null;
		connectedName = null;
		serialNum = null;
		deviceType = null;
		softRev = null;
		setUploadNum(0);
		SF = 0;
		stopInterval = 0;
		voltage = 0;

		// After this, getBgcReceive and getBgcSend return null until the characteristics are set
		// again.
		setBgcReceive(null);
		setBgcSend(null);

		setConnectState(DeviceInfo.BLEConnectState.DISCONNECTED);

		setPortUsedMode(DeviceInfo.PortUsedMode.FREE);
	}
}
