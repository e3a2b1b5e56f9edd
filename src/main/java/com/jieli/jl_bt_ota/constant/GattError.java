/*
 * Turns a GATT/HCI connection status code into a readable name for logs. Eight known codes map to
 * fixed strings, and any other value comes back as UNKNOWN with the number; for example, 5 gives
 * "UNKNOWN (5)".
 */
package com.jieli.jl_bt_ota.constant;

/**
 * GATT/HCI连接状态码说明
 */
public class GattError {

    /**
     * A pure lookup with no state; the default branch keeps the raw code visible in the text.
     */
    public static String parseConnectionError(int error) {
        switch (error) {
            case 0:
                return "SUCCESS";
            case 8:
                return "GATT CONN TIMEOUT";
            case 19:
                return "GATT CONN TERMINATE PEER USER";
            case 22:
                return "GATT CONN TERMINATE LOCAL HOST";
            case 34:
                return "GATT CONN LMP TIMEOUT";
            case 62:
                return "GATT CONN FAIL ESTABLISH";
            case 133:
                return "GATT ERROR";
            case 257:
                return "TOO MANY OPEN CONNECTIONS";
            default:
                return "UNKNOWN (" + error + ")";
        }
    }
}
