/*
 * Holds the send and receive packet size limits, both 530 until they are parsed or set. parse
 * accepts either one big-endian 16-bit value shared by both limits or two values with send first.
 * toData writes send, then receive, through int2byte2.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MTU信息实体类
 */
public class ProtocolMTU implements IDataOp {
    /**
     * 发包数据限制
     */
    private int sendMtu = 530;
    /**
     * 接包数据限制
     */
    private int receiveMtu = 530;

    public int getReceiveMtu() {
        return receiveMtu;
    }

    public int getSendMtu() {
        return sendMtu;
    }

    @Override
    public int parse(byte[] raw) {
        if (raw == null || raw.length < 2) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        // A two-byte input means one limit for both directions, so 02 12 sets each to 530.
        if (raw.length == 2) {
            int mtu = buffer.getShort();
            setSendMtu(mtu).setReceiveMtu(mtu);
        } else {
            // Each value is taken from getShort as a signed big-endian short, send first.
            setSendMtu(buffer.getShort())
                    .setReceiveMtu(buffer.getShort());
        }
        // Returns 2 or 4, depending on which layout was read.
        return buffer.position();
    }

    public ProtocolMTU setReceiveMtu(int receiveMtu) {
        this.receiveMtu = receiveMtu;
        return this;
    }

    public ProtocolMTU setSendMtu(int sendMtu) {
        this.sendMtu = sendMtu;
        return this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(CHexConver.int2byte2(sendMtu));
            baos.write(CHexConver.int2byte2(receiveMtu));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return "ProtocolMTU{" +
                "sendMtu=" + sendMtu +
                ", receiveMtu=" + receiveMtu +
                '}';
    }
}
