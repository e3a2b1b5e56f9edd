/*
 * Accumulates incoming bytes across calls, extracts every complete frame it can, and keeps the
 * leftovers for the next call. Each pass finds the next header and checks the length and end
 * marker before parsing the frame into a packet. When a frame is bad, only its header is skipped,
 * so a real header inside it can still be found. The cache is per-instance state with no locking.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import com.jieli.jl_bt_ota.model.base.BasePacket;
import com.jieli.jl_bt_ota.tool.ParseHelper;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * RCSP帧解析器: 数据可能分多次到达, 也可能一次包含多帧
 */
public class RcspParser {
    private static final String TAG = "RcspParser";
    /**
     * 帧头(3) + flag(1) + opCode(1) + 长度(2)
     */
    private static final int FRAME_PREFIX_LEN = 7;

    /**
     * Unconsumed bytes from earlier calls; each call appends the new data and trims whatever was
     * consumed or discarded.
     */
    private byte[] cache = new byte[0];

    /**
     * 查找完整的数据包
     *
     * @param maxLen 一帧的最大长度, 超过则丢弃
     * @param data   收到的数据
     * @return 找到的数据包
     */
    public ArrayList<BasePacket> findPacketData(int maxLen, byte[] data) {
        ArrayList<BasePacket> packets = new ArrayList<>();
        if (data != null && data.length > 0) {
            // Null or empty data skips the append, but the existing cache is still rescanned.
            byte[] buffer = Arrays.copyOf(cache, cache.length + data.length);
            System.arraycopy(data, 0, buffer, cache.length, data.length);
            cache = buffer;
        }
        int pos = 0;
        while (true) {
            int head = findHead(cache, pos);
            if (head < 0) { //保留可能是帧头开始的末尾字节
                // With no header, keep the last two bytes, which may start a header split across
                // calls; for example, a cache ending in FE DC keeps both so that a following BA
                // completes it.
                pos = Math.max(pos, cache.length - (ParseHelper.PACKET_HEAD.length - 1));
                break;
            }
            pos = head;
            // Fewer than seven bytes from the header means the length field has not arrived; keep
            // everything from the header on.
            if (cache.length - head < FRAME_PREFIX_LEN) break; //等待更多数据
            // Big-endian body length; for example, bytes 0x00 0x05 give 5, so the whole frame is 7
            // + 5 + 1 = 13 bytes.
            int length = (CHexConver.byteToInt(cache[head + 5]) << 8) | CHexConver.byteToInt(cache[head + 6]);
            int frameLen = FRAME_PREFIX_LEN + length + 1;
            // An oversize length is treated as a false header: skip its three bytes and search
            // again rather than wait for data that may never come.
            if (frameLen > maxLen) {
                JL_Log.w(TAG, "findPacketData", "Frame length over limit : " + frameLen);
                pos = head + ParseHelper.PACKET_HEAD.length;
                continue;
            }
            // The frame is incomplete, so stop and keep it from the header on for the next call.
            if (cache.length - head < frameLen) break; //等待更多数据
            // A wrong end byte, or a body too short for its type, gives null and is handled like a
            // false header.
            BasePacket packet = cache[head + frameLen - 1] == ParseHelper.PACKET_END ?
                    parsePacket(Arrays.copyOfRange(cache, head, head + frameLen)) : null;
            if (packet == null) {
                JL_Log.w(TAG, "findPacketData", "Invalid frame, skip its header.");
                pos = head + ParseHelper.PACKET_HEAD.length;
                continue;
            }
            packets.add(packet);
            // Move past the whole frame; non-header bytes after it are skipped by the next
            // findHead.
            pos = head + frameLen;
        }
        // Drops everything before pos; for example, when the last frame ends exactly at the end of
        // the buffer, pos equals the length and the cache becomes empty.
        cache = Arrays.copyOfRange(cache, Math.min(pos, cache.length), cache.length);
        return packets;
    }

    public void release() {
        cache = new byte[0];
    }

    private int findHead(byte[] buffer, int start) {
        byte[] head = ParseHelper.PACKET_HEAD;
        // Scans only positions where all three header bytes fit, so a buffer shorter than three
        // bytes returns -1.
        for (int i = start; i <= buffer.length - head.length; i++) {
            if (buffer[i] == head[0] && buffer[i + 1] == head[1] && buffer[i + 2] == head[2]) return i;
        }
        return -1;
    }

    private BasePacket parsePacket(byte[] frame) {
        int flag = CHexConver.byteToInt(frame[3]);
        // Type is bit 7 and the response flag is bit 6; the other flag bits are ignored.
        int type = (flag >> 7) & 0x01;
        byte[] body = Arrays.copyOfRange(frame, FRAME_PREFIX_LEN, frame.length - 1);
        BasePacket packet = new BasePacket().setType(type)
                .setHasResponse((flag >> 6) & 0x01)
                .setOpCode(CHexConver.byteToInt(frame[4]));
        if (type == 1) {
            // A command body must hold at least its sn byte, while a reply needs two bytes for
            // status and sn.
            if (body.length < 1) return null;
            return packet.setOpCodeSn(CHexConver.byteToInt(body[0]))
                    .setParamData(Arrays.copyOfRange(body, 1, body.length));
        }
        if (body.length < 2) return null;
        return packet.setStatus(CHexConver.byteToInt(body[0]))
                .setOpCodeSn(CHexConver.byteToInt(body[1]))
                .setParamData(Arrays.copyOfRange(body, 2, body.length));
    }
}
