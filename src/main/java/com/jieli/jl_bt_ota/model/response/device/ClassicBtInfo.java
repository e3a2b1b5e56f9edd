/*
 * Reads and writes a classic Bluetooth record of a six-byte address, a profile byte and a status
 * byte. parse fills the fields through the chained setters, and toData writes them back in the
 * same order.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ClassicBtInfo implements IDataOp {
    private String edrAddr;
    /**
     * Profile and status stay 0 until parse or a setter changes them.
     */
    private int edrProfile = 0;
    private int edrStatus = 0;

    public String getEdrAddr() {
        return edrAddr;
    }

    public int getEdrProfile() {
        return edrProfile;
    }

    public int getEdrStatus() {
        return edrStatus;
    }

    @Override
    public int parse(byte[] data) {
        int offset = 0;
        // Fewer than 8 bytes returns 0 with no field changed. Otherwise exactly 8 bytes are read
        // and 8 is returned, whatever the array length.
        if (null == data || data.length < 8) return offset;
        ByteBuffer bbf = ByteBuffer.wrap(data);

        byte[] bytes = new byte[6];
        bbf.get(bytes);
        setEdrAddr(CHexConver.hexDataCovetToAddress(bytes))
                .setEdrProfile(CHexConver.byteToInt(bbf.get()))
                .setEdrStatus(CHexConver.byteToInt(bbf.get()));

        return bbf.position();
    }

    public ClassicBtInfo setEdrAddr(String edrAddr) {
        this.edrAddr = edrAddr;
        return this;
    }

    public ClassicBtInfo setEdrProfile(int edrProfile) {
        this.edrProfile = edrProfile;
        return this;
    }

    public ClassicBtInfo setEdrStatus(int edrStatus) {
        this.edrStatus = edrStatus;
        return this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // The address must pass CHexConver.checkBluetoothAddress, otherwise an empty array is
            // returned. Profile and status each contribute only their low 8 bits.
            if (CHexConver.checkBluetoothAddress(edrAddr)) {
                bos.write(CHexConver.addressCovertToByteArray(edrAddr));
                bos.write(edrProfile);
                bos.write(edrStatus);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    public String toString() {
        return "ClassicBtInfo{" +
                "edrAddr='" + edrAddr + '\'' +
                ", edrProfile=" + edrProfile +
                ", edrStatus=" + edrStatus +
                '}';
    }
}
