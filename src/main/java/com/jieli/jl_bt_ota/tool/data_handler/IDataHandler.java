/*
 * Contract for queuing outgoing and incoming data for processing and for releasing the handler.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import com.jieli.jl_bt_ota.model.data.ReceivedDataInfo;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;

/**
 * 数据处理器接口
 */
public interface IDataHandler {
    void addSendData(SendDataInfo<?> sendInfo);

    void addRecvData(ReceivedDataInfo recvInfo);

    void release();
}
