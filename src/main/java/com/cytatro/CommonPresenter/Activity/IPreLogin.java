/*
 * Combines the base login and app-download contracts into one presenter interface and adds no
 * methods of its own.
 */
package com.cytatro.CommonPresenter.Activity;

import com.cytatro.CommonPresenter.Base.IPreDownloadApp;
import com.cytatro.CommonPresenter.Base.IPreLoginBase;

public interface IPreLogin extends IPreLoginBase, IPreDownloadApp {

}
