/*
 * Base holder for a direction code that is fixed at construction and exposed read-only.
 */
package com.jieli.jl_bt_ota.model.data;

/**
 * 数据信息基类
 */
public class DataInfo {
    /**
     * 0 发送数据, 1 接收数据
     */
    private final int type;

    public DataInfo(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
