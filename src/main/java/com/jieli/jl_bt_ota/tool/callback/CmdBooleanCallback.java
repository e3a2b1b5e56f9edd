/*
 * Adapts a Boolean IActionCallback to CmdResultCallback for commands whose response needs no
 * parsing. The supplied handler returns 0 from hasResult for any response and turns every response
 * into Boolean.TRUE. cmd and callback pass through unchanged.
 */
package com.jieli.jl_bt_ota.tool.callback;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.rcsp.IHandleResult;
import com.jieli.jl_bt_ota.model.base.CommandBase;

public class CmdBooleanCallback extends CmdResultCallback<Boolean, CommandBase<?, ?>> {
    public CmdBooleanCallback(String cmd, IActionCallback<Boolean> callback) {
        super(cmd, callback, new IHandleResult<Boolean, CommandBase<?, ?>>() {
            @Override
            public int hasResult(CommandBase<?, ?> response) { return 0; }
            @Override
            public Boolean handleResult(CommandBase<?, ?> response) { return Boolean.TRUE; }
        });
    }
}
