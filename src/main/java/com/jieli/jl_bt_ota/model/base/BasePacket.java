/*
 * A mutable holder for the fields of one RCSP packet: type, wait-for-reply flag, opcode, sequence
 * number, reply status and parameter bytes. Setters return this so that a packet can be built in
 * one chain. Nothing here checks ranges or encodes the fields, and every int is 0 until it is set.
 */
package com.jieli.jl_bt_ota.model.base;

import com.jieli.jl_bt_ota.util.CHexConver;

/**
 * RCSP数据包
 */
public class BasePacket {
    /**
     * 包类型: 1 命令, 0 回复
     */
    private int type;
    /**
     * 1 表示发送方等待回复
     */
    private int hasResponse;
    private int opCode;
    /**
     * RcspOpImpl stamps commands with numbers from 0 to 255 in the matching CommandBase field.
     */
    private int opCodeSn;
    /**
     * 回复状态(仅回复包)
     */
    private int status;
    private byte[] paramData;

    public int getType() {
        return type;
    }

    public BasePacket setType(int type) {
        this.type = type;
        return this;
    }

    public int getHasResponse() {
        return hasResponse;
    }

    public BasePacket setHasResponse(int hasResponse) {
        this.hasResponse = hasResponse;
        return this;
    }

    public int getOpCode() {
        return opCode;
    }

    public BasePacket setOpCode(int opCode) {
        this.opCode = opCode;
        return this;
    }

    public int getOpCodeSn() {
        return opCodeSn;
    }

    public BasePacket setOpCodeSn(int opCodeSn) {
        this.opCodeSn = opCodeSn;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public BasePacket setStatus(int status) {
        this.status = status;
        return this;
    }

    /**
     * Returns the stored array itself, which is null until set.
     */
    public byte[] getParamData() {
        return paramData;
    }

    /**
     * Keeps the array passed in, not a copy, so later changes to that array show in the packet.
     */
    public BasePacket setParamData(byte[] paramData) {
        this.paramData = paramData;
        return this;
    }

    @Override
    public String toString() {
        // The parameter bytes are printed in hex through CHexConver.
        return "BasePacket{" +
                "type=" + type +
                ", hasResponse=" + hasResponse +
                ", opCode=" + opCode +
                ", opCodeSn=" + opCodeSn +
                ", status=" + status +
                ", paramData=" + CHexConver.byte2HexStr(paramData) +
                '}';
    }
}
