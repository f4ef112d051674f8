/*
 * Decides whether the current user has a bound device by reading the last device address stored
 * for their phone in the app database. It then calls back on the calling thread with exactly one
 * of Bonded(address) or notBind() per checkConnection() call.
 */
package com.cytatro.CommonModel.BLE;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.XdshApplication;

public class ModelCheckBind implements IModelCheckBind {
    SQLiteDatabase xdshDB;
    CheckBindResult result;
    XdshApplication app;

    public ModelCheckBind(CheckBindResult result) {
        this.result = result;
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
    }

    @Override
    public void checkConnection() {
        // The phone number is passed through AesUtil.aesEncrypt before matching, so the stored
        // phone column must hold values in that same form. Only the first row is used.
        Cursor cursor = xdshDB.rawQuery("select lastDeviceAddress from userInfo where phone = ?", new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
        String address = null;
        if (cursor.moveToNext()) {
            address = cursor.getString(0);
        }
        cursor.close();
        // A missing row and a stored null both end in notBind. The cursor is already closed before
        // either callback runs.
        if (address == null)
            result.notBind();
        else
            result.Bonded(address);
    }

    public interface CheckBindResult {
        void Bonded(String address);

        void notBind();
    }
}
