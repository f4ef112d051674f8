/*
 * Declares calls to start user-info editing, either plain or from an associated user, and to
 * upload personal info with a user type and old name.
 */
package com.cytatro.CommonPresenter.Activity;

import com.cytatro.Been.RealBean.AssociatedUserInformationBeen;
import com.cytatro.Been.RealBean.PersonalInfo;

public interface IPreUpdateUserInfo {
    void initial();
    void initial(AssociatedUserInformationBeen associatedUser);
    void uploadUserInfo(PersonalInfo personalInfo,
                        int userType, String oldName);
    void destroy();
}
