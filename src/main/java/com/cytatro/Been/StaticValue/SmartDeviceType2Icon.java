/*
 * Maps two smart-device type strings to drawable ids; any other type returns null.
 */
package com.cytatro.Been.StaticValue;

import com.example.th802.R;

import java.util.HashMap;
import java.util.Map;

public class SmartDeviceType2Icon {
    public static Map<String,Integer> map = new HashMap<String,Integer>(){
        {
            put("CDB-WIFI",R.drawable.ic_charge_box);
            put("MDB-4G",R.drawable.ic_data_box);
        }
    };
}
