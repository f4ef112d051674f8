package com.cytatro.CommonView.Tools.entity;

/**
 * A text mark for one calendar day; month runs from 1 to 12.
 */
public class CalendarInfo {

    public int year;
    public int month;
    public int day;
    public String des;

    public CalendarInfo(int year, int month, int day, String des) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.des = des;
    }
}
