/*
 * A generic result callback: onSuccess delivers a value of type T, and onError delivers a
 * BaseError describing the failure.
 */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * 操作结果回调
 *
 * @param <T> 结果类型
 */
public interface IActionCallback<T> {
    void onSuccess(T message);

    void onError(BaseError error);
}
