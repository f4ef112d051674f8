/*
 * Shared holder for whether the app runs in the background or the foreground; the state starts as
 * FORE and changes through setAppState.
 */
package com.cytatro.Been.RealBean;

public class BackOrForeInfo
{
	public static enum AppModel
	{
		BACK, FORE
	}

	AppModel state = AppModel.FORE;

	public static BackOrForeInfo getInstance()
	{
		if (instance == null)
		{
			synchronized (BackOrForeInfo.class)
			{
				instance = new BackOrForeInfo();
			}
		}
		return instance;
	}

	private static BackOrForeInfo instance;

	public void setAppState(AppModel state)
	{
		this.state = state;
	}

	public AppModel getAppState()
	{
		return state;
	}
}
