/*
 * Declares three no-argument callbacks for accepting, refusing or breaking off an app download.
 */
package com.cytatro.CommonPresenter.Base;

public interface IPreDownloadApp {
    void acceptUpdateApp();
    void refuseUpdateApp();
    void downloadAppBreak();
}
