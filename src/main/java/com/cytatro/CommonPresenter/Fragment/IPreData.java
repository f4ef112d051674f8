/*
 * Contract for listing user names, uploading a user binding and modifying the user table.
 */
package com.cytatro.CommonPresenter.Fragment;

import java.util.LinkedHashMap;

public interface IPreData
{
    boolean getUserInformation(LinkedHashMap<String, String> tableUserName_ID);

    void uploadUserIndormation(int dataId,String configName, String id,int position);

    boolean modifyUserTable();
}
