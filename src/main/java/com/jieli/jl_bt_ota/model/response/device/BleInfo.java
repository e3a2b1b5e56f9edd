/*
 * Reads and writes a BLE info record with three parts. A first byte equals 1 when the device is
 * BLE-only. A six-byte address is turned into text by CHexConver. An optional flag byte uses bit 0
 * to mark the BLE-to-SPP way.
 */
package com.jieli.jl_bt_ota.model.response.device;

import android.bluetooth.BluetoothAdapter;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BleInfo implements IDataOp {
    private boolean bleOnly;
    private String bleAddr;
    private boolean isBLEToSppWay;

    public String getBleAddr() {
        return bleAddr;
    }

    public boolean isBLEToSppWay() {
        return isBLEToSppWay;
    }

    public boolean isBleOnly() {
        return bleOnly;
    }

    @Override
    public int parse(byte[] data) {
        int offset = 0;
        // Fewer than 7 bytes returns 0 with no field changed.
        if(null == data || data.length < 7) return offset;
        ByteBuffer bbf = ByteBuffer.wrap(data);
        setBleOnly(CHexConver.byteToInt(bbf.get()) == 1);

        byte[] bytes = new byte[6];
        bbf.get(bytes);
        setBleAddr(CHexConver.hexDataCovetToAddress(bytes));
        if(bbf.hasRemaining()){ //可选的标志字节
            setBLEToSppWay(CHexConver.checkBitValue(bbf.get(), 0));
        }
        // The offset is 7 without the flag byte and 8 with it; bytes past the eighth are left
        // unread and not counted.
        offset = bbf.position();

        return offset;
    }

    public BleInfo setBLEToSppWay(boolean BLEToSppWay) {
        isBLEToSppWay = BLEToSppWay;
        return this;
    }

    public BleInfo setBleAddr(String bleAddr) {
        this.bleAddr = bleAddr;
        return this;
    }

    public BleInfo setBleOnly(boolean bleOnly) {
        this.bleOnly = bleOnly;
        return this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // BluetoothAdapter.checkBluetoothAddress accepts only the colon-separated upper-case
            // form and rejects null, so an unset or malformed address gives an empty array.
            if (BluetoothAdapter.checkBluetoothAddress(bleAddr)) {
                bos.write(bleOnly ? 1 : 0);
                bos.write(CHexConver.addressCovertToByteArray(bleAddr));

                // The flag byte is always written here, so the output is 8 bytes even though parse
                // treats that byte as optional.
                byte flag = CHexConver.setBitValue((byte)0, 0, isBLEToSppWay);
                bos.write(flag);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    public String toString() {
        return "BleInfo{" +
                "bleOnly=" + bleOnly +
                ", bleAddr='" + bleAddr + '\'' +
                ", isBLEToSppWay=" + isBLEToSppWay +
                '}';
    }
}
