/*
 * Lists event kinds; each constant carries a string equal to its own constant name.
 */
package com.cytatra.playr_ble;

public enum PlayrEvent {
    ScanEvent("ScanEvent"),
    DisconnectionEvent("DisconnectionEvent"),
    ProgressEvent("ProgressEvent"),
    AdapterStateEvent("AdapterStateEvent");

    public String name;

    PlayrEvent(String name) {
        this.name = name;
    }

}
