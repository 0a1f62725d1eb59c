/*
 * Callback pair through which asynchronous work reports success or failure, each carrying a value
 * of type T.
 */
package com.cytatra.playr_ble.ble.commandqueue;

public interface BlePromise<T>
{
    void resolve(T result);
    void reject(T result);
}
