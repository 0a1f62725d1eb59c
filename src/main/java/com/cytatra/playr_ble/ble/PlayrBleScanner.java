package com.cytatra.playr_ble.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cytatra.playr_ble.ble.utils.BleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Singleton scanner. It keeps devices whose name contains PLAYR or RON-POD, deduplicated by name,
 * and delivers them strongest first when the scan stops.
 */
public class PlayrBleScanner {

    private static final String TAG = "PlayrBleScanner";
    private static PlayrBleScanner mInstance;


    private final List<PlayrBleDevice> mDevices = new ArrayList<>();

    /**
     * Interface used to notify the caller when the scan is complete
     */
    private PlayrScanInterface mScanCompleteListener;

    /**
     * Is a scan in progress
     */
    private boolean mIsScanning = false;

    /**
     * Ends a scan after its period; a manual stop drops that timer.
     */
    private final Handler mStopHandler = new Handler(Looper.getMainLooper());

    /**
     * The scan callback handles the scan events
     */
    private final ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(final int callbackType, @NonNull final ScanResult result) {
            this.attemptAddDevice(result);
        }

        @Override
        public void onBatchScanResults(@NonNull final List<ScanResult> results) {
            for (final ScanResult result : results) {
                this.attemptAddDevice(result);
            }
        }

        // The listener gets onScanFailed, then stopScan delivers the devices found so far and
        // detaches the listener.
        @Override
        public void onScanFailed(final int errorCode) {
            // Failed to start scan

            PlayrScanInterface scanListener = PlayrBleScanner.this.mScanCompleteListener;
            if (scanListener != null) {
                scanListener.onScanFailed(errorCode);
            }

            // Kill the scan
            PlayrBleScanner.this.stopScan();
        }


        // Results with a null name are dropped.
        private void attemptAddDevice(@NonNull final ScanResult result) {
            final String deviceName = result.getDevice().getName();

            // only add playr devices
            if (deviceName != null && (deviceName.contains("PLAYR") || deviceName.contains("RON-POD"))) {
                deviceDiscovered(result);
            }
        }
    };


    private PlayrBleScanner() {
        this.mIsScanning = false;
    }


    /**
     * Get the singleton instance
     *
     * @return The scanner instance
     */
    public static PlayrBleScanner getInstance() {
        if (PlayrBleScanner.mInstance == null) {
            PlayrBleScanner.mInstance = new PlayrBleScanner();
        }

        return PlayrBleScanner.mInstance;
    }

    /**
     * A temporary device is built only to use the name-based equals. An existing entry is updated
     * in place, so the first object for a name is kept.
     */
    private synchronized void deviceDiscovered(@NonNull final ScanResult scanResult) {
        // Format new device
        final PlayrBleDevice device = new PlayrBleDevice(scanResult);
        final int position = this.mDevices.indexOf(device);

        if (position >= 0) {
            this.mDevices.get(position).update(scanResult);
        } else {
            this.mDevices.add(device);
        }

    }

    /**
     * Sorts ascending by RSSI and then reverses. For example, -90, -50, -70 becomes -50, -70, -90.
     */
    private synchronized void orderByProximity() {
        Collections.sort(this.mDevices);
        Collections.reverse(this.mDevices); // highest rssi first
        Log.d(TAG, mDevices.size() + " devices found");
    }


    /**
     * Stop the scan and notify the facade to return the scanned devices
     */
    public void stopScan() {
        // The timer from startScan calls this too. After a manual stop it does nothing.
        if (!mIsScanning) {
            // Don't stop the scan when there isn't one
            return;
        }
        mStopHandler.removeCallbacksAndMessages(null);

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

        // The platform scanner is stopped only while the adapter is on. Results are still
        // delivered either way.
        if (BleUtil.isBluetoothAdapterEnabled()) {
            scanner.stopScan(mScanCallback);
        }

        this.orderByProximity();


        if (this.mScanCompleteListener != null) {
            // A copy, so the next scan does not change the listener's results.
            this.mScanCompleteListener.onScanComplete(new ArrayList<>(this.mDevices));
            this.mScanCompleteListener.onScanStatusChanged(false);
            // The listener is dropped after delivery, so each startScan gets at most one
            // completion.
            this.mScanCompleteListener = null;
        } else {
            Log.d(TAG, "ScanComplete interface not set");
        }

        mIsScanning = false;
    }


    /**
     * Scan for bluetooth devices for a specified time
     *
     * @param scanCompleteListener The calling method using the facade.
     * @param scanPeriod           How long to scan, in ms
     */
    public void startScan(final int scanPeriod, final PlayrScanInterface scanCompleteListener) {
        // A call made while scanning is ignored, including its listener.
        if (mIsScanning) {
            // bail if already scanning
            return;
        }
        this.mScanCompleteListener = scanCompleteListener;
        // Low latency mode, with results batched every 500 ms in software.
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(500)
                .setUseHardwareBatchingIfSupported(false)
                .build();


        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

        try {
            if (this.mScanCompleteListener != null) {
                // Scanning status true is reported even if the adapter is off and no scan starts.
                mScanCompleteListener.onScanStatusChanged(true);
            }

            if (BleUtil.isBluetoothAdapterEnabled()) {
                // The list is cleared only when a scan actually starts. With the adapter off, the
                // previous list is delivered at stop.
                this.mDevices.clear();
                scanner.startScan(null, settings, mScanCallback);
            }

        } catch (IllegalStateException e) {
            Log.d(TAG, "startScan failed with IllegalStateException" + e.getMessage());
        }

        // Stops scanning after a pre-defined scan period.
        mStopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayrBleScanner.this.stopScan();
            }
        }, scanPeriod);

        mIsScanning = true;
    }
}
