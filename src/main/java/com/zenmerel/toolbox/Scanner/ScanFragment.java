/*
 * Shows a dialog that runs a BLE scan and lists only the devices whose advertisement carries the
 * two service-UUID bytes matching the flag given to newInstance. The flag travels through the
 * argument bundle, is read in onCreateView, and for each advertisement the scan reports,
 * checkDevice compares it against one of the fixed rule arrays. Each start finds the views, builds
 * a fresh device list and adapter, and then begins scanning, while each stop cancels the scan.
 * Tapping a row reaches connectDevice through ScanAdapter.ItemClick and is passed on to the
 * registered ScanCallback, and the close button cancels the scan and dismisses the dialog.
 */
package com.zenmerel.toolbox.Scanner;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.zenmerel.toolbox.R;

import java.util.ArrayList;
import java.util.List;

public class ScanFragment extends DialogFragment implements ScanAdapter.ItemClick {

    private TextView text_scan;
    private ProgressBar progressBar;

    private Button closeBt;
    private RecyclerView mRecyclerView;
    private List<Device> mDeviceList;
    private ScanAdapter mScanAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mScanCallback;
    /**
     * Set from the arguments in onCreateView and read by checkDevice to choose which rule array an
     * advertisement must match.
     */
    private String scanFlag;

    // 16-bit service UUIDs, little-endian as they appear in the advertisement
    private final byte[] bgmRule = new byte[]{
            0x08, 0x18
    };

    private final byte[] bpmRule = new byte[]{
            0x10, 0x18
    };

    private final byte[] cscRule = new byte[]{
            0x16, 0x18
    };

    private final byte[] hrmRule = new byte[]{
            0x0D, 0x18
    };

    private final byte[] htmRule = new byte[]{
            0x09, 0x18
    };

    private final byte[] proximityRule = new byte[]{
            0x19, 0x18
    };

    private final byte[] rscRule = new byte[]{
            0x14, 0x18
    };

    String macAddressRule = "([A-Fa-f0-9]{2}[-,:]){5}[A-Fa-f0-9]{2}";

    /**
     * The flag is stored under the SCAN_FLAG key in the arguments bundle, which the framework
     * keeps when it re-creates the fragment, so the filter survives that re-creation.
     */
    public static ScanFragment newInstance(String scanFlag){
        Bundle bundle = new Bundle();
        bundle.putString("SCAN_FLAG", scanFlag);
        ScanFragment scanFragment = new ScanFragment();
        scanFragment.setArguments(bundle);
        return  scanFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This runs before onStart, so scanFlag is already set when the scan callback first calls
        // checkDevice.
        scanFlag = getArguments().getString("SCAN_FLAG", null);
        return inflater.inflate(R.layout.scanner_layout, container, false);
    }
    /**
     * The order matters: views must be found before the recycler view is set up, and the list and
     * adapter must exist before the scan callback adds to them. Because this runs on every start,
     * coming back from the background begins with an empty list and a new scan.
     */
    public void onStart() {
        super.onStart();
        initControls();
        initVariable();
        setRecyclerView();
        startDeviceScan();
        setCloseBtListener();
    }

    /**
     * The scan has no timeout, so it ends when the fragment stops (dismissed or in the
     * background); onStart begins a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelScan();
    }

    public void initControls(){
        closeBt = getView().findViewById(R.id.scan_close);
        mRecyclerView = getView().findViewById(R.id.scan_recyclerview);
        text_scan = getView().findViewById(R.id.scan_text);
        progressBar = getView().findViewById(R.id.scan_progressbar);
    }

    public void initVariable(){
        mDeviceList = new ArrayList<Device>();
        mScanAdapter = new ScanAdapter(mDeviceList, this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    public void setRecyclerView(){
        mRecyclerView.setAdapter(mScanAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The view outlives a stop, so the divider is added on the first start only.
        if (mRecyclerView.getItemDecorationCount() == 0) {
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        }
        mRecyclerView.setLayoutManager(layoutManager);

    }

    public void startDeviceScan(){
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(0)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);

        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // bytes 5 and 6 of the scan record hold the advertised service UUID
                byte[] scanRecord = bleDevice.getScanRecord();
                // A shorter record can't hold bytes 5 and 6, so it is skipped rather than indexed
                // out of bounds.
                if (scanRecord == null || scanRecord.length < 7) {
                    return;
                }
                byte[] currentBeacon = new byte[2];
                currentBeacon[0] = scanRecord[5];
                currentBeacon[1] = scanRecord[6];

                // For example, flag "HRM" with bytes 0x0D, 0x18 matches hrmRule, and the device is
                // added. Any other pair, or a flag not in the switch, adds nothing.
                if (checkDevice(scanFlag, currentBeacon)) {
                    // The adapter holds this same list, so adding to it and then notifying is
                    // enough to redraw the rows.
                    mDeviceList.add(new Device(bleDevice.getName(), bleDevice.getMac(), bleDevice.getRssi(), bleDevice));
                    mScanAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }
        });

    }

    /**
     * Both bytes must match the chosen rule, in order. A reversed pair such as 0x18, 0x0D fails,
     * and a flag with no case returns false.
     */
    private boolean checkDevice(String scanFlag, byte[] currentBeacon) {
        switch (scanFlag) {
            case "PROXIMITY":
                return currentBeacon[0] == proximityRule[0] && currentBeacon[1] == proximityRule[1];
            case "BGM":
                return currentBeacon[0] == bgmRule[0] && currentBeacon[1] == bgmRule[1];
            case "RSC":
                return currentBeacon[0] == rscRule[0] && currentBeacon[1] == rscRule[1];
            case "BPM":
                return currentBeacon[0] == bpmRule[0] && currentBeacon[1] == bpmRule[1];
            case "HTM":
                return currentBeacon[0] == htmRule[0] && currentBeacon[1] == htmRule[1];
            case "CSC":
                return currentBeacon[0] == cscRule[0] && currentBeacon[1] == cscRule[1];
            case "HRM":
                return currentBeacon[0] == hrmRule[0] && currentBeacon[1] == hrmRule[1];
            default:
                return false;
        }
    }

    /**
     * The scan is cancelled before dismissing. As the dialog goes away, onStop calls cancelScan a
     * second time.
     */
    public void setCloseBtListener(){
        closeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BleManager.getInstance().cancelScan();
                ScanFragment.this.dismiss();
            }
        });
    }

    public void cancelScan(){
        BleManager.getInstance().cancelScan();
    }

    /**
     * A row tapped before setScanCallback has been called is ignored, because there is nowhere to
     * pass the device.
     */
    @Override
    public void connectDevice(BleDevice device) {
        if(mScanCallback!=null){
            mScanCallback.connectDevice(device);
        }
    }

    /**
     * Only the most recently set callback receives tapped devices. Setting it again replaces the
     * earlier one.
     */
    public void setScanCallback(ScanCallback scanCallback) {
        this.mScanCallback = scanCallback;
    }
}
