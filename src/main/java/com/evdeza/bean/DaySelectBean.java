/*
 * Serializable holder for one day entry: its name, whether it is selected, and an integer loops
 * value, each read and written through plain accessors.
 */
package com.evdeza.bean;

import java.io.Serializable;

public class DaySelectBean implements Serializable {

    private boolean isSelectDay;
    private String dayName;
    private int loops;


    public boolean isSelectDay() {
        return isSelectDay;
    }

    /**
     * Writes the isSelectDay field, so the bean property is named selectDay, not isSelectDay.
     */
    public void setSelectDay(boolean selectDay) {
        isSelectDay = selectDay;
    }

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public int getLoops() {
        return loops;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }
}
