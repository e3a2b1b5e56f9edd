/*
 * Reads and writes an AI platform record laid out as one platform byte followed by the license
 * text, filling the fields through the chained setters.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AI平台信息
 */
public class AIPlatform implements IDataOp {
    /**
     * AI平台协议
     */
    private int platform;
    /**
     * 授权码
     */
    private String license;

    public String getLicense() {
        return license;
    }

    public int getPlatform() {
        return platform;
    }

    @Override
    public int parse(byte[] data) {
        // Null or empty input returns 0 and leaves both fields unchanged. Otherwise the whole
        // array is consumed and its length returned, so {p, 'a', 'b'} sets the platform from p,
        // sets the license to "ab" and returns 3.
        int offset = 0;
        if(data == null || data.length < 1){
            return offset;
        }
        ByteBuffer bbf = ByteBuffer.wrap(data);
        setPlatform(CHexConver.byteToInt(bbf.get()));

        if(bbf.hasRemaining()){
            byte[] bytes = new byte[bbf.remaining()];
            bbf.get(bytes);
            try {
                // Decodes with the platform default charset, matching the encoding toData uses.
                setLicense(new String(bytes));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
         offset += data.length;
        return offset;
    }

    public AIPlatform setLicense(String license) {
        this.license = license;
        return this;
    }

    public AIPlatform setPlatform(int platform) {
        this.platform = platform;
        return this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Writes only the low 8 bits of platform; a null license yields a single byte.
            bos.write(platform);
            if(license != null) bos.write(license.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    public String toString() {
        return "AIPlatform{" +
                "platform=" + platform +
                ", license='" + license + '\'' +
                '}';
    }
}
