package com.jieli.jl_bt_ota.interfaces.rcsp;

/**
 * 命令结果处理
 *
 * @param <T> 结果类型
 * @param <C> 命令类型
 */
public interface IHandleResult<T, C> {
    /**
     * 回复是否包含结果
     *
     * @param cmd 命令
     * @return 0 表示包含结果, 其他为错误码
     */
    int hasResult(C cmd);

    T handleResult(C cmd);
}
