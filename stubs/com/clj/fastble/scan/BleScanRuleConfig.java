/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry here serves. Written from
 * the app's own calls; BleManager does the work through android.bluetooth.
 */
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private long scanTimeOut;

    /**
     * Milliseconds after which a scan ends by itself; 0 scans until cancelScan.
     */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private long scanTimeOut;

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
