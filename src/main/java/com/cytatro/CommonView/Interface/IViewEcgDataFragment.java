/*
 * ECG data callbacks: upload success with a message and item position, failure, and repeated
 * login.
 */
package com.cytatro.CommonView.Interface;

public interface IViewEcgDataFragment {

    void onUploadSuccess(String message, int position);

    void onUploadFail();

    void onLoginRepeat();
}
