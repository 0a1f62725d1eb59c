/*
 * Generic single-method callback that hands one value of type T to its receiver.
 */
package com.cytatra.playr_ble.ble;

public interface Callback<T> {
    void callback(T resolve);
}
