/*
 * Static helpers that turn bytes into hex text (spaced uppercase, compact lowercase, or only the
 * head and tail), turn hex text back into bytes, convert between epoch milliseconds and DateTime
 * in UTC, and name the Android release from the SDK level.
 */
package com.ralrotor.firemarshal;

import android.os.Build;

import com.ralrotor.firemarshal.thrift.generated.common.DateTime;

import java.util.Calendar;
import java.util.TimeZone;

/*
Collection of utility methods to manage, convert, manipulate data within the Fire Marshal
library
 */

public class DataUtil {
    protected static final char[] upperHexArray = "0123456789ABCDEF".toCharArray();
    protected static final char[] lowerHexArray = "0123456789abcdef".toCharArray();


    public static String bytesToHex(byte[] bytes, boolean prettyPrint) {
        return prettyPrint ? bytesToHexPretty(bytes, 0, bytes.length) :
                bytesToHex(bytes, 0, bytes.length);
    }


    public static String bytesToHexPretty(byte[] bytes, int offset, int maxLen) {

        // Prints at most maxLen bytes from offset, or fewer where the array ends. Each byte
        // becomes two uppercase digits and a space, so {0x0A, 0xFF} gives "0A FF " with a trailing
        // space.
        int bytesToPrint = Math.min(bytes.length - offset, maxLen);
        int charsPerByte = 3;
        char[] hexChars = new char[bytesToPrint * charsPerByte];
        int v;
        for (int j = offset; j < offset + bytesToPrint; j++) {
            // Masking turns a negative byte such as -1 into 255 before it is split into high and
            // low nibbles.
            v = (int) bytes[j] & 0xFF;
            hexChars[(j - offset) * charsPerByte] = upperHexArray[v >>> 4];
            hexChars[(j - offset) * charsPerByte + 1] = upperHexArray[v & 0x0F];
            hexChars[(j - offset) * charsPerByte + 2] = ' ';
        }
        return new String(hexChars);

    }


    public static String bytesToHex(byte[] bytes, int offset, int maxLen) {

        int bytesToPrint = Math.min(bytes.length - offset, maxLen);
        int charsPerByte = 2;
        char[] hexChars = new char[bytesToPrint * charsPerByte];
        int v;
        for (int j = offset; j < offset + bytesToPrint; j++) {
            v = (int) bytes[j] & 0xFF;
            // Two lowercase digits per byte with no separator; for example, {0x0A, 0xFF} gives
            // "0aff".
            hexChars[(j - offset) * charsPerByte] = lowerHexArray[v >>> 4];
            hexChars[(j - offset) * charsPerByte + 1] = lowerHexArray[v & 0x0F];
        }

        return new String(hexChars);
    }


    public static String bytesToHeadTailHex(byte[] bytes, int length) {

        String s;
        // length, not the array size, decides the form: below 20 all bytes print, and from 20 on
        // only the first and last 10 of those bytes, joined by "...". For example, length 30
        // prints bytes 0–9 and 20–29.
        if (length < 20) {
            s = bytesToHex(bytes, 0, length);

        } else {
            int headTailLen = 10;
            String head = bytesToHex(bytes, 0, headTailLen);
            String tail = bytesToHex(bytes, length - headTailLen, headTailLen);
            s = head + "..." + tail;

        }

        return s;
    }


    public static byte[] hexToBytes(String s) {
        int len = s.length();
        // Each pair of hex digits becomes one byte, in either letter case, so "0aFF" gives {0x0A,
        // (byte) 0xFF}; the input is expected to have an even length.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    public static long convertFromDateTime(DateTime dateTime) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months start at zero, hence month - 1 for a DateTime whose January is 1.
        c.set(dateTime.year, dateTime.month-1, dateTime.day,
                dateTime.hour, dateTime.minute, dateTime.second);
        // Clearing the milliseconds keeps the result on a whole second instead of carrying over
        // those of the current time.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }


    // Convert time in milliseconds since January 1, 1970 to DateTime object.
    public static DateTime convertToDateTime(long time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        DateTime dateTime = new DateTime();
        dateTime.setYear(c.get(Calendar.YEAR));
        // Adding 1 returns to the 1-based month. All fields except the year are narrowed to bytes,
        // and the milliseconds are dropped, so a round trip through convertFromDateTime truncates
        // to the second.
        dateTime.setMonth((byte) (c.get(Calendar.MONTH)+1));
        dateTime.setDay((byte) c.get(Calendar.DATE));
        dateTime.setHour((byte) c.get(Calendar.HOUR_OF_DAY));
        dateTime.setMinute((byte) c.get(Calendar.MINUTE));
        dateTime.setSecond((byte) c.get(Calendar.SECOND));
        return dateTime;
    }


    public static String getAndroidName() {
        String name;
        // SDK levels outside 21 to 25 map to "Unknown".
        switch (Build.VERSION.SDK_INT) {
            case 21:
            case 22:
                name = "Lollipop";
                break;
            case 23:
                name = "Marshmallow";
                break;
            case 24:
            case 25:
                name = "Nougat";
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }

}
