/*
 * Shows a dialog that scans for BLE devices, lists those whose advertisement matches the service
 * rule for the requested role, and passes a picked device to the registered ScanCallback. onCreate
 * builds the list, adapter, views and listeners before starting the scan, so the scan callback
 * always finds mDeviceList and mScanAdapter in place. Each matching device that the scan reports
 * is appended as a Device, and the whole list is then refreshed. The scan is cancelled when the
 * dialog is closed, when it is cancelled, or when a device is picked.
 */
package com.zenmerel.toolbox.Scanner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.zenmerel.toolbox.R;

import java.util.ArrayList;
import java.util.List;

public class ScanDialog extends Dialog implements ScanAdapter.ItemClick {

    private Context context;
    private ScanAdapter mScanAdapter;
    private List<Device> mDeviceList;
    /**
     * Selects the rule in checkDevice. Only HRM, CSC, BPM, HTM, RSC, BGM and PROXIMITY match
     * anything. A null role makes the string switch throw a NullPointerException.
     */
    private String ScanRole;

    private Button closeBtn;
    private RecyclerView mRecyclerView;

    private ScanCallback mScanCallback;

    /**
     * Each two-byte rule is compared byte for byte by checkDevice against bytes 5 and 6 of a
     * device's scan record.
     */
    private final byte[] bgmRule = new byte[]{0x08, 0x18};
    private final byte[] bpmRule = new byte[]{0x10, 0x18};
    private final byte[] cscRule = new byte[]{0x16, 0x18};
    private final byte[] hrmRule = new byte[]{0x0D, 0x18};
    private final byte[] htmRule = new byte[]{0x09, 0x18};
    private final byte[] proximityRule = new byte[]{0x19, 0x18};
    private final byte[] rscRule = new byte[]{0x14, 0x18};

    public ScanDialog(@NonNull Context context, String role) {
        super(context);

        this.context = context;
        this.ScanRole = role;
    }

    /**
     * Same as the constructor. The caller still has to call setmScanCallback before a pick can
     * reach it.
     */
    public static ScanDialog newInstance(Context context, String role) {
        return new ScanDialog(context, role);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scanner_layout);

        // Order matters: initVariable creates the list and adapter, which setRecyclerView and the
        // scan use, and initControl finds the views that setRecyclerView and setClickedListener
        // need.
        initVariable();
        initControl();
        setRecyclerView();
        setClickedListener();
        scanBleDevice();
    }

    private void initVariable() {
        mDeviceList = new ArrayList<>();
        mScanAdapter = new ScanAdapter(mDeviceList, this);
    }

    private void initControl() {
        closeBtn = findViewById(R.id.scan_close);
        mRecyclerView = findViewById(R.id.scan_recyclerview);
    }

    private void setRecyclerView() {
        mRecyclerView.setAdapter(mScanAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(layoutManager);
    }

    private void setClickedListener() {
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopScan();
                dismiss();
            }
        });
        // Back or a tap outside cancels the dialog; the scan, which has no timeout, ends with it.
        setOnCancelListener(dialog -> stopScan());
    }

    private void scanBleDevice() {
        // A timeout of 0 is handed to the library. This class ends the scan only through stopScan,
        // on close, cancel or a device pick.
        BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder()
                .setScanTimeOut(0)  // 设置超时时长
                .build();
        BleManager.getInstance().initScanRule(scanRule);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {

            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // bytes 5 and 6 of the advertisement are compared with the 16-bit service UUID rules
                byte[] scanRecord = bleDevice.getScanRecord();
                // Records shorter than 7 bytes would make reading index 6 throw, so such devices
                // are skipped.
                if (scanRecord == null || scanRecord.length < 7) {
                    return;
                }
                byte[] rule = new byte[]{scanRecord[5], scanRecord[6]};

                if (checkDevice(ScanRole, rule)) {
                    mDeviceList.add(new Device(bleDevice.getName(), bleDevice.getMac(), bleDevice.getRssi(), bleDevice));
                    // Refreshes every row, not only the new one; the adapter reads the same list
                    // object.
                    mScanAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

            }
        });
    }

    /**
     * Example: role "HRM" with rule {0x0D, 0x18} returns true. Any other byte pair returns false,
     * and so does an unrecognised role, because the switch then falls through to the final return.
     */
    private boolean checkDevice(String role, byte[] rule) {
        switch (role) {
            case "HRM":
                return (rule[0] == hrmRule[0] && rule[1] == hrmRule[1]);
            case "CSC":
                return (rule[0] == cscRule[0] && rule[1] == cscRule[1]);
            case "BPM":
                return (rule[0] == bpmRule[0] && rule[1] == bpmRule[1]);
            case "HTM":
                return (rule[0] == htmRule[0] && rule[1] == htmRule[1]);
            case "RSC":
                return (rule[0] == rscRule[0] && rule[1] == rscRule[1]);
            case "BGM":
                return (rule[0] == bgmRule[0] && rule[1] == bgmRule[1]);
            case "PROXIMITY":
                return (rule[0] == proximityRule[0] && rule[1] == proximityRule[1]);
        }
        return false;
    }

    private void readBleDeviceRssi(BleDevice bleDevice) {
        BleManager.getInstance().readRssi(bleDevice, new BleRssiCallback() {
            @Override
            public void onRssiFailure(BleException exception) {

            }

            @Override
            public void onRssiSuccess(int rssi) {

            }
        });
    }

    private void removeBleDeviceRssi(BleDevice bleDevice) {
        BleManager.getInstance().removeRssiCallback(bleDevice);
    }

    /**
     * Cancels the library's running scan. It is called from the close button, from cancel, and
     * before a picked device is handed on.
     */
    private void stopScan() {
        BleManager.getInstance().cancelScan();
    }

    @Override
    public void connectDevice(BleDevice device) {
        // With no callback registered a tap does nothing: the scan keeps running and the dialog
        // stays open.
        if (mScanCallback != null) {
            // The scan is stopped and the dialog dismissed before the owner receives the device.
            stopScan();
            dismiss();
            mScanCallback.connectDevice(device);
        }
    }

    /**
     * Must be set before the user taps a row, otherwise connectDevice ignores the pick.
     */
    public void setmScanCallback(ScanCallback scanCallback) {
        this.mScanCallback = scanCallback;
    }

}
