/*
 * STAND-IN: replaces the device maker's native authentication library (the cipher that answers a
 * device-auth challenge), which can't be had here. This stand-in computes the first 16 bytes of
 * SHA-256 over the challenge; the device stand-in in stubs/device answers with the same cipher.
 */
package com.jieli.jl_bt_ota.tool.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 认证加密算法
 */
public class AuthCipher {
    /**
     * 加密结果长度
     */
    public static final int CIPHER_LENGTH = 16;

    /**
     * 初始化加密库
     *
     * @return 是否可用
     */
    public static boolean init() {
        try {
            MessageDigest.getInstance("SHA-256");
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * 计算挑战数据的加密结果
     *
     * @param challenge 挑战数据
     * @return 16字节加密结果, 失败返回null
     */
    public static byte[] encrypt(byte[] challenge) {
        if (challenge == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(challenge);
            return Arrays.copyOf(digest, CIPHER_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
