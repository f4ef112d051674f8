/*
 * Contract for asking the server about the newest app release of a type.
 */
package com.cytatro.CommonModel.NetWork;

/**
 * description：
 * （1）检查最新app是否还在服务器中
 */

public interface ICheckApp {
	public void getLatestApp(String appTypeName, CheckApp.ICheckAppResult result);
}
