/*
 * Packs small values into one byte: two nibbles, seven day flags in bits 0 to 6, a flag in bit 7
 * over a small value, or four flags over a nibble.
 */
package com.selvarel.android.marathonclocksystem.utilities;

/**
 * Class to convert multiple values into a single byte based on convention
 */
public class ByteConversion {

    public static byte createByteForUpperAndLowerInt(int upperNum, int lowerNum){
        if(upperNum < 16 && lowerNum < 16){
            // Upper 3 and lower 5 give 0x35, which is 53.
            return (byte) ((upperNum << 4) + lowerNum);
        }else
            return 0;
    }

    public static byte createByteForAlarmDays(boolean[] alarmDays) {
        int tempDay = 0;

        // The array needs at least seven entries; index i sets bit i, so days 0 and 2 give 5.
        for (int i = 0; i < 7; i++){
            if(alarmDays[i]){
                tempDay += Math.pow(2, i);
            }
        }

        return (byte) tempDay;
    }

    public static byte createByteForBoolAndLowerValue(boolean passedBoolean, int lowerValue){
        if(lowerValue < 125){
            if(passedBoolean){
                // True with 5 gives 133, which the cast stores as -123.
                return (byte) (128 + lowerValue);
            }else{
                return (byte) lowerValue;
            }
        }else{
            return 0;
        }
    }

    public static byte createByteForBool4AndInt(boolean bit7, boolean bit6, boolean bit5, boolean bit4, int lowerValue) {
        int tempInt = 0;

        if (bit4) {
            tempInt += 16;
        }
        if (bit5) {
            tempInt += 32;
        }
        if (bit6) {
            tempInt += 64;
        }
        if (bit7) {
            tempInt += 128;
        }

        // A value of 16 or more is dropped, leaving only the flags.
        if (lowerValue < 16) {
            tempInt += lowerValue;
        }

        return (byte) tempInt;
    }

}
