/*
 * Converts between commands and RCSP frames. convert2BasePacket turns a command into a packet, and
 * packSendBasePacket serializes that packet into framed bytes. convert2Command turns a parsed
 * packet either into a new device command or into a sent command with the reply filled in.
 * Outgoing packets of type 1 carry the command's parameters, while every other type carries its
 * stored response bytes.
 */
package com.jieli.jl_bt_ota.tool;

import com.jieli.jl_bt_ota.model.base.BasePacket;
import com.jieli.jl_bt_ota.model.base.BaseParameter;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.model.base.CommonResponse;

import java.io.ByteArrayOutputStream;

/**
 * RCSP数据包转换工具
 * <p>
 * 帧格式: FE DC BA | flag | opCode | 长度(2字节, 高位在前) | 数据体 | EF<br>
 * flag: bit7 为1表示命令, 0表示回复; bit6 为1表示发送方等待回复<br>
 * 命令数据体: sn(1字节) + 参数; 回复数据体: status(1字节) + sn(1字节) + 回复内容
 * </p>
 */
public class ParseHelper {
    public static final byte[] PACKET_HEAD = {(byte) 0xFE, (byte) 0xDC, (byte) 0xBA};
    public static final byte PACKET_END = (byte) 0xEF;

    /**
     * 命令转换成数据包
     *
     * @param command 命令
     * @param cmdType 包类型, 1 命令, 0 回复
     * @return 数据包
     */
    public static BasePacket convert2BasePacket(CommandBase<?, ?> command, int cmdType) {
        if (command == null) return null;
        byte[] data;
        // Any cmdType other than 1 is treated as a reply and takes the response bytes; a missing
        // parameter or response becomes an empty array, never null.
        if (cmdType == 1) {
            data = command.getParam() == null ? null : command.getParam().getParamData();
        } else {
            data = command.getResponse() == null ? null : command.getResponse().getRawData();
        }
        return new BasePacket().setType(cmdType)
                .setHasResponse(command.isNeedResponse() ? 1 : 0)
                .setOpCode(command.getId())
                .setOpCodeSn(command.getOpCodeSn())
                .setStatus(command.getStatus())
                .setParamData(data == null ? new byte[0] : data);
    }

    /**
     * 数据包打包成帧数据
     */
    public static byte[] packSendBasePacket(BasePacket packet) {
        if (packet == null) return null;
        // Null parameters become an empty tail so the body still holds its header bytes.
        byte[] param = packet.getParamData() == null ? new byte[0] : packet.getParamData();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (packet.getType() == 1) {
            body.write(packet.getOpCodeSn());
        } else {
            body.write(packet.getStatus());
            body.write(packet.getOpCodeSn());
        }
        body.write(param, 0, param.length);
        int length = body.size();
        // The length field has two bytes, so a body over 65535 bytes cannot be framed and the
        // packet is rejected with null.
        if (length > 0xFFFF) return null;
        // Type 1 expecting a response gives 0xC0, and type 1 without a response gives 0x80; a
        // reply gives 0x40 or 0x00.
        int flag = (packet.getType() == 1 ? 0x80 : 0) | (packet.getHasResponse() == 1 ? 0x40 : 0);

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(PACKET_HEAD, 0, PACKET_HEAD.length);
        frame.write(flag);
        frame.write(packet.getOpCode());
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so these two calls emit
        // the high byte and then the low byte; for example, length 300 is written as 0x01, 0x2C.
        frame.write(length >> 8);
        frame.write(length);
        // A command body holds at least its sn byte and a reply at least two bytes, so the length
        // is never zero; for example, a command with sn 5 and two parameter bytes gives 7 + 3 + 1
        // = 11 bytes.
        frame.write(body.toByteArray(), 0, length);
        frame.write(PACKET_END);
        return frame.toByteArray();
    }

    /**
     * 数据包转换成命令
     *
     * @param packet 数据包
     * @param cached 缓存的已发送命令(回复包使用)
     * @return 设备命令返回新的命令; 回复返回填充回复的缓存命令, 未缓存则返回null
     */
    @SuppressWarnings("unchecked")
    public static CommandBase<?, ?> convert2Command(BasePacket packet, CommandBase<?, ?> cached) {
        if (packet == null) return null;
        // A device-initiated command becomes a fresh CommandBase carrying its sn and whether the
        // device waits for a reply.
        if (packet.getType() == 1) {
            return new CommandBase<>(packet.getOpCode(), new BaseParameter(packet.getParamData()), packet.getHasResponse() == 1)
                    .setOpCodeSn(packet.getOpCodeSn());
        }
        // A reply with no cached command is dropped; otherwise the cached command itself is
        // changed and returned, so the caller gets back the same object it sent.
        if (cached == null) return null;
        return ((CommandBase<BaseParameter, CommonResponse>) cached)
                .setResponse(new CommonResponse(packet.getParamData()))
                .setStatus(packet.getStatus())
                .setResponseCmd(true);
    }
}
