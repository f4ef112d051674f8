package com.cytatro.Been.RealBean;

/**
 * One synced record shown in the data sync list: its type icon, type name and a description
 * (date and time span of the record).
 */
public class SyncEcgItem {
    private int iconId;
    private String dataType;
    private String description;

    public SyncEcgItem(int iconRes, String type, String description) {
        this.iconId = iconRes;
        this.dataType = type;
        this.description = description;
    }

    public int getIconId() {
        return iconId;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDescription() {
        return description;
    }
}
