/*
 * A generic callback for one command: onCommandResponse carries the command with its reply, and
 * onErrCode carries the failure.
 */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * 命令回调
 *
 * @param <C> 命令类型
 */
public interface CommandCallback<C> {
    void onCommandResponse(C cmd);

    void onErrCode(BaseError error);
}
