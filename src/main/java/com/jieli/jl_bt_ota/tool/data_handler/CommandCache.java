/*
 * Keeps sent commands per device address so that replies can be matched back by opcode and
 * sequence number. All public methods synchronize on the cache instance. A device's entry is
 * dropped once its last command is removed.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.base.CommandBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已发送命令缓存, 按设备地址保存
 */
public class CommandCache {
    /**
     * A plain HashMap and plain lists, accessed only inside the synchronized methods of this
     * class.
     */
    private final Map<String, List<CommandBase<?, ?>>> cache = new HashMap<>();

    public synchronized void putCommandBase(BluetoothDevice device, CommandBase<?, ?> command) {
        if (device == null || command == null) return;
        List<CommandBase<?, ?>> list = cache.get(device.getAddress());
        if (list == null) {
            list = new ArrayList<>();
            cache.put(device.getAddress(), list);
        }
        // Replaces any earlier command with the same opcode and sn, so a reused sn matches only
        // the newest command.
        removeCommand(list, command.getId(), command.getOpCodeSn());
        list.add(command);
    }

    public synchronized CommandBase<?, ?> getCommand(BluetoothDevice device, int opCode, int sn) {
        if (device == null) return null;
        List<CommandBase<?, ?>> list = cache.get(device.getAddress());
        if (list == null) return null;
        for (CommandBase<?, ?> command : list) {
            if (command.getId() == opCode && command.getOpCodeSn() == sn) return command;
        }
        return null;
    }

    public synchronized void removeCommandBase(BluetoothDevice device, int opCode, int sn) {
        if (device == null) return;
        List<CommandBase<?, ?>> list = cache.get(device.getAddress());
        if (list == null) return;
        removeCommand(list, opCode, sn);
        // Empty lists are removed so that addresses with no pending commands do not stay in the
        // map.
        if (list.isEmpty()) cache.remove(device.getAddress());
    }

    public synchronized void release() {
        cache.clear();
    }

    private void removeCommand(List<CommandBase<?, ?>> list, int opCode, int sn) {
        // Removes every match, although putCommandBase keeps at most one command per opcode and
        // sn.
        list.removeIf(command -> command.getId() == opCode && command.getOpCodeSn() == sn);
    }
}
