package com.selvarel.android.marathonclocksystem.alarmBox;

import java.io.Serializable;
import java.util.Date;

/**
 * One alarm of an alarm box. alarmDays runs from Sunday (index 0) to Saturday (index 6); no day
 * set means the alarm rings once.
 */
public class AlarmObject implements Serializable {

    public String name;
    public boolean[] alarmDays = new boolean[7];
    public Date alarmTime = new Date();
    public boolean alarmOn = true;

    public AlarmObject(String name) {
        this.name = name;
    }
}
