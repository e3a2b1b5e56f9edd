/*
 * Checks how CmdBooleanCallback turns replies into results. A reply with status 0 becomes TRUE, a
 * reply with any other status becomes a BaseError whose sub-code is that status, and an error
 * passed to onErrCode is handed on as the same object.
 */
package com.jieli.jl_bt_ota.tool.callback;

import static org.junit.Assert.*;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.CommandBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CmdBooleanCallbackTest {
    private final List<Object> results = new ArrayList<>();
    private final CmdBooleanCallback callback = new CmdBooleanCallback("test", new IActionCallback<Boolean>() {
        public void onSuccess(Boolean message) {
            results.add(message);
        }

        public void onError(BaseError error) {
            results.add(error);
        }
    });

    @Test
    public void turnsReplyStatusAndErrorsIntoResults() {
        callback.onCommandResponse(new CommandBase<>(0x05, null, true).setOpCodeSn(1).setStatus(0));
        callback.onCommandResponse(new CommandBase<>(0x05, null, true).setOpCodeSn(2).setStatus(3));
        BaseError error = new BaseError(0x3007, 0, "timeout");
        callback.onErrCode(error);
        assertEquals(3, results.size());
        assertEquals(Boolean.TRUE, results.get(0));
        assertEquals(3, ((BaseError) results.get(1)).getSubCode());
        assertSame(error, results.get(2));
    }
}
