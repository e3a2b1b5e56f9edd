/*
 * A command with its id, sequence number and parameter and, once answered, its reply status and
 * response. The id and the need-for-reply flag are fixed at construction. opCodeSn, status,
 * response and responseCmd are filled in later through chained setters; for example, RcspOpImpl
 * sets opCodeSn before queuing. Equality and hashing use only id, opCodeSn and responseCmd.
 */
package com.jieli.jl_bt_ota.model.base;

import com.jieli.jl_bt_ota.util.CommonUtil;

import java.util.Objects;

/**
 * 命令基类
 *
 * @param <P> 参数类型
 * @param <R> 回复类型
 */
public class CommandBase<P extends BaseParameter, R extends CommonResponse> {
    private final int id;
    private int opCodeSn;
    /**
     * -1 means no status has been set yet.
     */
    private int status = -1;
    private P param;
    private R response;
    /**
     * 是否需要回复
     */
    private boolean needResponse;
    /**
     * 是否是我方所发命令的回复
     */
    private boolean responseCmd;

    public CommandBase(int id, P param, boolean needResponse) {
        this.id = id;
        this.param = param;
        this.needResponse = needResponse;
    }

    public int getId() {
        return id;
    }

    public int getOpCodeSn() {
        return opCodeSn;
    }

    /**
     * Setters return this so that several fields can be set in one chain.
     */
    public CommandBase<P, R> setOpCodeSn(int opCodeSn) {
        this.opCodeSn = opCodeSn;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public CommandBase<P, R> setStatus(int status) {
        this.status = status;
        return this;
    }

    public P getParam() {
        return param;
    }

    public R getResponse() {
        return response;
    }

    public CommandBase<P, R> setResponse(R response) {
        this.response = response;
        return this;
    }

    public boolean isNeedResponse() {
        return needResponse;
    }

    public boolean isResponseCmd() {
        return responseCmd;
    }

    public CommandBase<P, R> setResponseCmd(boolean responseCmd) {
        this.responseCmd = responseCmd;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Uses getClass() rather than instanceof, so a subclass instance never equals a plain
        // CommandBase. For example, id 0x21, sn 5 and responseCmd false equals another object with
        // those three values, whatever their params or responses.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommandBase<?, ?> that = (CommandBase<?, ?>) o;
        return id == that.id && opCodeSn == that.opCodeSn && responseCmd == that.responseCmd;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal commands share a hash. The hash follows
        // opCodeSn, so set it before using a command as a hash key.
        return Objects.hash(id, opCodeSn, responseCmd);
    }

    @Override
    public String toString() {
        // The id is shown through CommonUtil.formatInt, and param and response print through their
        // own toString.
        return "CommandBase{" +
                "id=" + CommonUtil.formatInt(id) +
                ", opCodeSn=" + opCodeSn +
                ", status=" + status +
                ", param=" + param +
                ", response=" + response +
                ", needResponse=" + needResponse +
                ", responseCmd=" + responseCmd +
                '}';
    }
}
