/*
 * Single-method callback that reports only whether an operation succeeded.
 */
package com.cytatra.playr_ble.ble;

public interface PlayrPromise {
    void resolve(boolean success);
}
