/*
 * Base for models that build a reply from successive byte chunks. appendBytes hands each chunk to
 * the subclass's handleAddBytes until the subclass sets isComplete, and later chunks are ignored.
 * Subclasses set the error flag and error messages themselves.
 */
package com.cytatra.playr_ble.ble.models;

import java.util.ArrayList;
import java.util.List;

public abstract class ByteModel {
    protected boolean isComplete = false;
    protected boolean errorOccurred = false;
    protected List<String> errorMessages = new ArrayList<String>();
    protected int packetCount = 0;

    abstract protected void handleAddBytes(byte[] byteVals);

    public void appendBytes(byte[] byteVals) {
        if (!isComplete) {
            handleAddBytes(byteVals);
        }
    }

    public boolean isReady() {
        return isComplete;
    }

    public boolean errorOccurred() {
        return errorOccurred;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

}
