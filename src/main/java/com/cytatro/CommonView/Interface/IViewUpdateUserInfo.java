/*
 * Profile editing callbacks: filling name, gender, birthday, height, weight and clinical history
 * as strings, then upload success or failure, messages and repeated login.
 */
package com.cytatro.CommonView.Interface;

public interface IViewUpdateUserInfo {

    void setEtName(String name);

    void setRgGender(String gender);

    void setTvBirthday(String birthday);

    void setEtHeight(String height);

    void setEtWeight(String weight);

    void setEtClinicalHistory(String clinicalHistory);

    void onUploadSuccess();

    void onUploadFail();

    void showMessage(String message);

    void onLoginRepeat();

}
