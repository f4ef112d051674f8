/*
 * Maps four device model names to drawable resource ids in a static HashMap filled by an instance
 * initializer. An unknown name returns null from get.
 */
package com.cytatro.Been.StaticValue;

import com.example.th802.R;

import java.util.HashMap;
import java.util.Map;

public class Device2Icon {
    public static Map<String,Integer> map = new HashMap<String,Integer>(){
        {
            put("TH802",R.drawable.icon_th802);
            put("TH810",R.drawable.icon_th810);
            put("TH901",R.drawable.icon_th901);
            put("TH902",R.drawable.icon_th902);
        }
    };
}
