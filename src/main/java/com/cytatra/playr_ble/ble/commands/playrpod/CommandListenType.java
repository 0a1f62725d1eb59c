/*
 * Chooses whether a PlayrBleCommand write sets listenForWrites (WRITE) or leaves it false (READ).
 */
package com.cytatra.playr_ble.ble.commands.playrpod;

public enum CommandListenType {
    READ,
    WRITE
}
