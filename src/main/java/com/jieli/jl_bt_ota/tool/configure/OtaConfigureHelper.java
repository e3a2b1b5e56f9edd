/*
 * Stores device address strings in a private SharedPreferences file, one entry for each
 * combination of version code, OTA type, exclusive type and eSecVer. Get, save and remove all
 * build their keys through buildAddressKey, so they must agree on those four values.
 */
package com.jieli.jl_bt_ota.tool.configure;

import android.content.Context;
import android.content.SharedPreferences;

import com.jieli.jl_bt_ota.util.CHexConver;

/**
 * ota配置帮助类
 */
public class OtaConfigureHelper {
    private static final String SP_FILE_NAME = "ota_cfg.sp";

    private static final String KEY_ADDRESS = "address";

    private final SharedPreferences preferences;


    public OtaConfigureHelper(Context context) {
        preferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Joins the numbers to the prefix with underscores, e.g. (3, 1, 0, 1) gives "address_3_1_0_1".
     */
    private String buildAddressKey(int versionCode, int otaType, int exclusiveType, int eSecVer) {
        return KEY_ADDRESS + "_" + versionCode + "_" + otaType + "_" + exclusiveType + "_" + eSecVer;
    }

    public String getAddress(int versionCode, int otaType, int exclusiveType, int eSecVer) {
        // When nothing was saved under that key, an empty string comes back.
        return preferences.getString(buildAddressKey(versionCode, otaType, exclusiveType, eSecVer), "");
    }

    /**
     * Removes only the exclusiveType/eSecVer pairs (0,0), (0,1) and (1,0) in one edit, and apply
     * writes them to disk asynchronously.
     */
    public void removeAddress(int versionCode, int otaType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(buildAddressKey(versionCode, otaType, 0, 0));
        editor.remove(buildAddressKey(versionCode, otaType, 0, 1));
        editor.remove(buildAddressKey(versionCode, otaType, 1, 0));
        editor.apply();
    }

    public void saveAddress(int versionCode, int otaType, int exclusiveType, int eSecVer, String address) {
        // An address that CHexConver.checkBluetoothAddress rejects is dropped silently and nothing
        // is written.
        if (!CHexConver.checkBluetoothAddress(address)) return;
        preferences.edit().putString(buildAddressKey(versionCode, otaType, exclusiveType, eSecVer), address).apply();
    }
}
