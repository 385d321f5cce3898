package com.selvarel.android.marathonclocksystem.alarmBox;

import java.io.Serializable;

/**
 * The count-down timer of an alarm box. Durations are in seconds; while the timer runs, the time
 * left is worked out from the moment it ends.
 */
public class TimerObject implements Serializable {

    public int chimeId = 0;
    public int chimeVolume = 2;         // 0 off to 3 high
    public int vibrationId = 0;
    public int vibrationStrength = 0;   // 0 off to 3 high

    public long timerDuration = 0;
    public long timerDurationRemaining = 0;
    public boolean timerRunning = false;
    public boolean timerFinished = false;

    private long mTimerEnd;             // ms, while running

    /**
     * Counts the whole duration down from now.
     */
    public void restartTimer() {
        timerDurationRemaining = timerDuration;
        resumeTimer();
    }

    /**
     * Counts what remains down from now.
     */
    public void resumeTimer() {
        mTimerEnd = System.currentTimeMillis() + timerDurationRemaining * 1000;
    }

    /**
     * Works the remaining seconds out from the end time; at 0 the timer stops as finished.
     */
    public void updateTimerDurationRemaining() {
        if (timerRunning) {
            long remainingMs = mTimerEnd - System.currentTimeMillis();
            timerDurationRemaining = Math.max(0, (remainingMs + 999) / 1000);
            if (timerDurationRemaining == 0) {
                timerRunning = false;
                timerFinished = true;
            }
        }
    }
}
