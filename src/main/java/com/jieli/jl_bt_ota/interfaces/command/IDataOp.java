package com.jieli.jl_bt_ota.interfaces.command;

/**
 * 数据读写接口
 */
public interface IDataOp {
    /**
     * 解析数据
     *
     * @param data 原始数据
     * @return 已解析的字节数, 数据不足返回0
     */
    int parse(byte[] data);

    /**
     * 转换成数据
     *
     * @return 数据
     */
    byte[] toData();
}
