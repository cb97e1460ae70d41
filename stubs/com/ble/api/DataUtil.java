/*
 * Stand-in for the purifier module's BLE SDK (com.ble.*), which no registry serves: written from the
 * app's calls, on Android's own BLE API.
 */
package com.ble.api;

public class DataUtil {

    /**
     * Two hex digits a byte, one space between: 17 bytes give 50 characters.
     */
    public static String byteArrayToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(String.format("%02X", b));
            }
        }
        return sb.toString();
    }
}
