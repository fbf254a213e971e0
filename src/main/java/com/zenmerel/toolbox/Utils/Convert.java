/*
 * Static helpers for bytes and numbers: they turn hex text into bytes and back, read one bit of a
 * byte, divide with decimal rounding and build an int from four bytes. hexStringToByteArray calls
 * getCharValue for each digit, and no method keeps state.
 */
package com.zenmerel.toolbox.Utils;

import android.icu.math.BigDecimal;

public class Convert {

    public static byte[] hexStringToByteArray(String hexString) {
        // Two characters make one byte, so an odd last character is dropped, and a string shorter
        // than two characters returns null.
        int len = (hexString.length() / 2);
        if (len == 0) {
            return null;
        }
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = 2 * i;
            // The high digit is multiplied by 16 and added to the low one, so "7F" gives 127 and
            // "FF" gives 255, which the byte cast stores as -1.
            result[i] = (byte) (getCharValue(hexString.charAt(pos)) * 16 + getCharValue(hexString.charAt(pos + 1)));
        }
        return result;
    }
    public static int getCharValue(char c) {
        if (c >= '0' && c <= '9')
            return c - 0x30;
        if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        // A character that is not a hex digit counts as 0 and throws nothing.
        return 0;
    }

    /*
    byte数组转换为16进制string
     */
    public static String byteArrayToHexStr(byte[] byteArray) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < byteArray.length; i++){
            // Masking with 0xff maps a negative byte into 0-255, so -1 prints as "ff".
            String value = Integer.toHexString(byteArray[i] & 0xff);
            str.append(" " + (value.length() == 1 ? "0" : "") + value);
        }
        // Each value gets a leading space, and trim removes the first one, so {10, -1} gives "0a
        // ff".
        return str.toString().trim();
    }

    /**
     * Bits count from the least significant bit; a bitNum outside 0 to 7 falls through to -1.
     */
    public static int JudgeBitIsOne(byte value, int bitNum){
        int result = 0;
        if(bitNum == 0){
            result = value & 0x01;
            if (result == 0) {
                return result;
            } else if (result == 0x01) {
                return 1;
            }
        }else if(bitNum == 1){
            result = value & 0x02;
            if (result == 0) {
                return result;
            } else if (result == 0x02) {
                return 1;
            }
        }else if(bitNum == 2){
            result = value & 0x04;
            if (result == 0) {
                return result;
            } else if (result == 0x04) {
                return 1;
            }
        }else if(bitNum == 3){
            result = value & 0x08;
            if (result == 0) {
                return result;
            } else if (result == 0x08) {
                return 1;
            }
        }else if(bitNum == 4){
            result = value & 0x10;
            if (result == 0) {
                return result;
            } else if (result == 0x10) {
                return 1;
            }
        }else if(bitNum == 5){
            result = value & 0x20;
            if (result == 0) {
                return result;
            } else if (result == 0x20) {
                return 1;
            }
        }else if(bitNum == 6){
            result = value & 0x40;
            if (result == 0) {
                return result;
            } else if (result == 0x40) {
                return 1;
            }
        }else if(bitNum == 7){
            result = value & 0x80;
            if (result == 0) {
                return result;
            } else if (result == 0x80) {
                return 1;
            }
        }
        return -1;
    }

    public static double div(double v1, double v2, int scale) {
        double result;
        if (scale < 0) {
            result = 0;
        } else {
            // Using Double.toString builds each decimal from the printed value, so 0.1 stays
            // exactly 0.1; div(1, 3, 2) then rounds half up to 0.33.
            BigDecimal b1 = new BigDecimal(Double.toString(v1));
            BigDecimal b2 = new BigDecimal(Double.toString(v2));
            result = b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return result;
    }

    public static int byte2int(byte[] data) {
        // The bytes are read little-endian, so {0, 1, 0, 0} gives 256, and the array needs at
        // least four elements.
        return (data[0] & 0xFF) << 0
                | (data[1] & 0xFF) << 8
                | (data[2] & 0xFF) << (8 * 2)
                | (data[3] & 0xFF) << (8 * 3);
    }

}
