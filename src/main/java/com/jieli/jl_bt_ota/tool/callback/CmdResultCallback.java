/*
 * Adapts a command reply to an action callback. A non-zero reply status or a non-zero hasResult
 * becomes an error; otherwise handleResult turns the command into the value passed to onSuccess.
 * Both error paths go through onErrCode, which logs the error with the command name before
 * forwarding it.
 */
package com.jieli.jl_bt_ota.tool.callback;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.rcsp.IHandleResult;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

/**
 * 命令结果回调: 将命令回复转换成操作结果
 *
 * @param <T> 结果类型
 * @param <C> 命令类型
 */
public class CmdResultCallback<T, C extends CommandBase<?, ?>> implements CommandCallback<C> {
    private static final String TAG = "CmdResultCallback";
    private final String cmdName;
    private final IActionCallback<T> callback;
    private final IHandleResult<T, C> handleResult;

    public CmdResultCallback(String cmdName, IActionCallback<T> callback, IHandleResult<T, C> handleResult) {
        this.cmdName = cmdName;
        this.callback = callback;
        this.handleResult = handleResult;
    }

    @Override
    public void onCommandResponse(C cmd) {
        // With no callback nothing is checked or converted, so the reply is dropped.
        if (callback == null) return;
        int status = cmd.getStatus();
        // Device status takes priority; with status 0, a missing handler gives -1 and otherwise
        // hasResult decides. For example, status 2 yields error code 2 labelled bad status, while
        // status 0 with hasResult 1 yields code 1 labelled no result.
        int result = status != 0 ? status : handleResult == null ? -1 : handleResult.hasResult(cmd);
        if (result != 0) { //错误状态或没有结果
            onErrCode(OTAError.buildError(0x3005, result, CommonUtil.formatString("%s: %s %d.", cmdName,
                    status != 0 ? "bad status" : "no result, code", result))
                    .setOpCode(cmd.getId()).setCmdSn(cmd.getOpCodeSn()));
            return;
        }
        // Reached only when hasResult returned 0, so handleResult is non-null here.
        callback.onSuccess(handleResult.handleResult(cmd));
    }

    @Override
    public void onErrCode(BaseError error) {
        JL_Log.w(TAG, "onErrCode", cmdName + " : " + error);
        if (callback != null) callback.onError(error);
    }
}
