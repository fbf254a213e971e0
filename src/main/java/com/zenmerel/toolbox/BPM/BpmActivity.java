/*
 * Shows readings from a blood pressure monitor over Bluetooth Low Energy, with its battery level,
 * on a single screen. A button click checks permissions, makes sure Bluetooth is on and opens a
 * scan dialog. The picked device is bonded if needed and then connected through BleManager. Once
 * connected, setCharacteristic subscribes to the services it recognises. The BLE callbacks parse
 * each packet into shared int fields and push the values to the TextViews on the UI thread. The
 * isConnect flag and the button label are updated together by bleGattCallback and decide what the
 * button and the back key do.
 */
package com.zenmerel.toolbox.BPM;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import cn.wch.privacynotice.PrivacyBlurNotifier;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zenmerel.toolbox.R;
import com.zenmerel.toolbox.Scanner.ScanCallback;
import com.zenmerel.toolbox.Scanner.ScanDialog;
import com.zenmerel.toolbox.Utils.Convert;
import com.zenmerel.toolbox.Utils.LogUtils;
import com.zenmerel.toolbox.Utils.MessageDialog;
import com.zenmerel.toolbox.View.BatteryView;

import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BpmActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Button connect;
    private BatteryView batteryView;
    private TextView text_batteryValue,text_systolic,text_diastolic,text_meanAP,text_pulseRate,text_data;
    private IntentFilter intentFilter;  //广播过滤条件
    private BluetoothReceiver bluetoothReceiver;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The platform device behind mDevice. BluetoothReceiver compares each bond broadcast against
     * it, so while it is null every broadcast is ignored.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * The BleManager handle, set when a device is picked in the scan dialog. The bond receiver
     * connects with it, and disconnect does nothing while it is null.
     */
    private BleDevice mDevice;
    /**
     * One shared, non-cancelable dialog. It is shown when a connect starts and dismissed in
     * onConnectFail or onConnectSuccess; the isShowing checks stop a second show when a connect is
     * started again.
     */
    private ProgressDialog progressDialog;

    private final int REQUEST_ENABLE_BLUETOOTH = 10;

    // 权限管理
    private PrivacyBlurNotifier privacyBlurNotifier;
    /**
     * Launcher for the system "enable Bluetooth" screen; its result is handled in registerIntent.
     */
    private ActivityResultLauncher<Intent> enableBluetooth;
    /**
     * Launcher for the API 31+ Bluetooth permission group; registerIntent closes the privacy
     * notice when it returns.
     */
    private ActivityResultLauncher<String[]> requestBluetoothGroup;

    // service uuid
    private final UUID bpmServiceUUID = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    /**
     * Each discovered service is compared against these three service UUIDs in setCharacteristic;
     * a service that matches none of them is skipped.
     */
    private final UUID batteryServiceUUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private final UUID curTimeServiceUUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    // characteristic uuid
    private BluetoothGattCharacteristic batteryLevel;
    private BluetoothGattCharacteristic currentTime;
    /**
     * These fields only check that a characteristic exists before subscribing; BleManager is given
     * the UUID strings, not these objects.
     */
    private BluetoothGattCharacteristic bpmMeasurement;
    private BluetoothGattCharacteristic bpmICP;
    /**
     * Passed to BleManager as strings, each together with the UUID of its own service.
     */
    private final UUID bpmMeasurementUUID = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
    private final UUID bpmICPUUID = UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");
    private final UUID batteryLevelUUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    private final UUID currentTimeUUID = UUID.fromString("00002A2B-0000-1000-8000-00805f9b34fb");

    /**
     * The last parsed values. The parse methods write them and the runOnUiThread runnables read
     * them. The pressure and pulse fields are shared by setMeasurementValue and setICPValue, so a
     * field the newest packet did not carry still shows the older value.
     */
    private int systolic,diastolic,meanAP,pulseRate,year,mon,day,hour,min,sec;

    /**
     * Set only by bleGattCallback, in step with the button label.
     */
    private boolean isConnect = false;

    /**
     * The order matters. initControls must run before setConnectBtListener because the listener
     * uses the connect button. initVariable must run before initBroadcast because it creates the
     * receiver that gets registered. registerIntent calls registerForActivityResult, which
     * AndroidX accepts only before the activity is started, so it runs here in onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bpm_activity_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(0xff00a9ce);
        }
        initLayout();
        initControls();
        initVariable();
        initBroadcast();
        setConnectBtListener();
        registerIntent();
    }

    /**
     * Looks up every view that the button listener and the parse callbacks later write to.
     */
    public void initControls(){
        connect = findViewById(R.id.bpm_connect);
        batteryView = findViewById(R.id.bpm_battery) ;
        text_batteryValue = findViewById(R.id.bpm_batteryValue);
        text_systolic = findViewById(R.id.systolic);
        text_diastolic = findViewById(R.id.diastolic);
        text_meanAP = findViewById(R.id.meanAP);
        text_pulseRate = findViewById(R.id.pulseRate);
        text_data = findViewById(R.id.data);
    }

    /**
     * Creates the progress dialog, the bond receiver and the privacy notifier that later steps
     * use. Call it before initBroadcast.
     */
    public void initVariable(){
        bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        progressDialog = new ProgressDialog(BpmActivity.this);
        bluetoothReceiver=new BluetoothReceiver();
        privacyBlurNotifier = PrivacyBlurNotifier.getInstance(this);
    }

    /**
     * Installs the toolbar as the action bar and turns on the up arrow, so that
     * onOptionsItemSelected receives android.R.id.home.
     */
    public void initLayout() {
        toolbar = findViewById(R.id.bpm_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("血压");
        getSupportActionBar().setHomeButtonEnabled(true); // 设置返回键可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Listens only for bond-state changes. The receiver stays registered for the life of the
     * activity and is unregistered in onDestroy.
     */
    private void initBroadcast() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);  //添加接收地址
        registerReceiver(bluetoothReceiver, intentFilter);   //注册广播接收者
    }

    /**
     * Returns true for every item, so all menu selections are consumed; only the home item leads
     * to setBack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setBack();
        }
        return true;
    }

    /**
     * The back key goes through setBack, so a connected device gets a confirmation prompt before
     * the activity closes.
     */
    @Override
    public void onBackPressed() {
        setBack();
    }

    private void registerIntent() {
        // Even when the result is RESULT_OK, the adapter is checked again before scanning; an off
        // adapter or a cancelled request only shows a toast.
        enableBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    startScan();
                } else {
                    LogUtils.showToast("蓝牙未打开，不支持服务", BpmActivity.this);
                }
            } else {
                LogUtils.showToast("蓝牙未打开，不支持服务", BpmActivity.this);
            }
        });

        requestBluetoothGroup = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> {
            // Scanning continues only when all three permissions come back granted. If any entry
            // is missing from the result, only the notice is closed.
            if (map.get(Manifest.permission.BLUETOOTH_CONNECT)!=null && map.get(Manifest.permission.BLUETOOTH_SCAN)!=null && map.get(Manifest.permission.BLUETOOTH_ADVERTISE)!=null) {
                if (Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_CONNECT)).equals(true) && Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_SCAN)).equals(true) && Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_ADVERTISE)).equals(true)) {
                    // The notice is closed before checkBluetoothAndScan runs, so the blur is gone
                    // before the enable screen or the scan dialog appears.
                    showPrivacyNotice(false,false);
                    checkBluetoothAndScan();
                } else {
                    showPrivacyNotice(false,false);
                    LogUtils.showToast("蓝牙权限未授予，不支持服务", BpmActivity.this);
                }
            } else {
                showPrivacyNotice(false,false);
            }
        });
    }

    /**
     * When no device is connected the activity finishes at once. Otherwise a dialog asks first:
     * confirming disconnects and then finishes, and cancelling leaves the connection and the
     * screen as they are.
     */
    public void setBack(){
        if(!isConnect){
            finish();
        }else{
            MessageDialog.newInstance().show(BpmActivity.this,"提示", "当前已连接设备,是否断开设备并退出?", true, new MessageDialog.MessageDialogCallback() {
                @Override
                public void onConfirmClick() {
                    disconnect();
                    finish();
                }
                @Override
                public void onCancelClick() {

                }
            });
        }
    }

    /**
     * Each click is chosen by both the label text and isConnect. A click does something only when
     * the two agree, for example the label "连接设备" together with isConnect false.
     */
    public void setConnectBtListener(){
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connect.getText().equals("连接设备") && !isConnect) {  //开始扫描
                    setDeviceConnect();
                } else if(connect.getText().equals("断开连接") && isConnect){ //断开连接
                    disconnect();
                }
            }
        });
    }

    /**
     * Handles only REQUEST_ENABLE_BLUETOOTH. On RESULT_OK it restarts the permission check, on
     * RESULT_CANCELED it shows a toast, and any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) {
                getBluetoothPermission();
            } else if (resultCode == RESULT_CANCELED) {
                LogUtils.showToast("蓝牙未打开，不支持服务", BpmActivity.this);
            }
        }
    }

    /**
     * Both location permissions must be granted; if either one is missing, getBluetoothPermission
     * requests the pair.
     */
    private boolean checkBLEPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ;
    }

    /**
     * Uses the Activity's own checkSelfPermission, which exists from API 23; it is called only on
     * the API 31+ branch.
     */
    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When isShow is false, any open notice is closed and isLocation is ignored. When isShow is
     * true, isLocation picks the location message or the Bluetooth scan message.
     */
    private void showPrivacyNotice(boolean isShow,boolean isLocation) {
        if(isShow) {
            if(isLocation) {
                privacyBlurNotifier.showPrivacyNotice(getResources().getString(R.string.permission_title),getResources().getString(R.string.location_message));
            }else{
                privacyBlurNotifier.showPrivacyNotice(getResources().getString(R.string.permission_title),getResources().getString(R.string.ble_scan_message));
            }
        }else{
            privacyBlurNotifier.closePrivacyNotice();
        }
    }

    // 启动扫描
    private void setDeviceConnect(){
        // Every click goes back through the permission check, so a permission revoked since the
        // last scan is asked for again.
        getBluetoothPermission();
    }

    /**
     * Reached only once the permissions are granted. If the adapter is off, the system enable
     * screen is launched and the enableBluetooth callback starts the scan.
     */
    private void checkBluetoothAndScan() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startScan();
        } else {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetooth.launch(enableBtIntent);
        }
    }

    /**
     * A new dialog is built on each call. setCancelable(false) stops a back press or an outside
     * tap from closing it. The device the user picks comes back through scanCallback.
     */
    private void startScan() {
        ScanDialog scanDialog = new ScanDialog(this, "BPM");
        scanDialog.setmScanCallback(scanCallback);
        scanDialog.setCancelable(false);
        scanDialog.show();
    }

    // 获取系统权限
    private void getBluetoothPermission() {
        // On API 31 (S) and above, the three runtime Bluetooth permissions are checked; below
        // that, the two location permissions are checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(!hasPermission(Manifest.permission.BLUETOOTH_CONNECT) || !hasPermission(Manifest.permission.BLUETOOTH_SCAN) || !hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE)) {
                requestBluetoothGroup.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE});
                // The notice is shown after the request is launched and is closed in the
                // requestBluetoothGroup callback.
                showPrivacyNotice(true,false);
            } else {
                checkBluetoothAndScan();
            }
        } else {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
            if(checkBLEPermissions()) {
                checkBluetoothAndScan();
            }else{
                showPrivacyNotice(true,true);
                // requestEachCombined emits one Permission for both entries. granted is true only
                // if both were granted, so the scan needs both.
                new RxPermissions(this).requestEachCombined(permissions).subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        showPrivacyNotice(false,true);
                        if(permission.granted){
                            checkBluetoothAndScan();
                        }else if(!permission.shouldShowRequestPermissionRationale){
                            LogUtils.showToast("未获取到权限，可前往“设置”中打开", BpmActivity.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs from onConnectSuccess and walks the services the device exposes. On the pressure
     * service it enables indication on the measurement characteristic and notification on the cuff
     * pressure characteristic. On the battery service it reads the level once and then subscribes
     * to changes. On the time service it only stores the characteristic. The pauses space out the
     * GATT requests, because Android's GATT layer handles one request at a time. They block the
     * calling thread: with all three services present that is 300 + 250 + 100 = 650 ms.
     */
    private void setCharacteristic(BleDevice bleDevice) {
        List<BluetoothGattService> serviceList = BleManager.getInstance().getBluetoothGattServices(bleDevice);
        for(int i=0;i<serviceList.size();i++) {
            BluetoothGattService gattService = serviceList.get(i);
            // compareTo returns 0 only when the two UUIDs are equal.
            if(gattService.getUuid().compareTo(bpmServiceUUID) == 0){
                threadSleep(100);
                bpmMeasurement = gattService.getCharacteristic(bpmMeasurementUUID);
                if(bpmMeasurement != null) {
                    BleManager.getInstance().indicate(bleDevice,bpmServiceUUID.toString(),bpmMeasurementUUID.toString(),measurementIndicateCallback);
                }
                threadSleep(100);
                bpmICP = gattService.getCharacteristic(bpmICPUUID);
                if(bpmICP != null){
                    BleManager.getInstance().notify(bleDevice, bpmServiceUUID.toString(), bpmICPUUID.toString(),icpNotifyCallback);
                }
                threadSleep(100);
            } else if(gattService.getUuid().compareTo(batteryServiceUUID)==0) {
                threadSleep(50);
                batteryLevel = gattService.getCharacteristic(batteryLevelUUID);
                if(batteryLevel != null) {
                    // The read gives the current level right away, and the notification that
                    // follows delivers later changes. Both go through getBatteryLevel.
                    BleManager.getInstance().read(bleDevice,batteryServiceUUID.toString(),batteryLevelUUID.toString(),batteryReadCallback);
                    threadSleep(100);
                    BleManager.getInstance().notify(bleDevice, batteryServiceUUID.toString(), batteryLevelUUID.toString(),batteryNotifyCallback);
                }
                threadSleep(100);
            } else if(gattService.getUuid().compareTo(curTimeServiceUUID)==0) {
                threadSleep(100);
                currentTime = gattService.getCharacteristic(currentTimeUUID);
            }
        }
    }

    /**
     * Does nothing until a device has been picked in the scan dialog.
     */
    private void disconnect() {
        if(mDevice != null) {
            BleManager.getInstance().disconnect(mDevice);
        }
    }

    /**
     * Blocks the calling thread for time milliseconds. An interrupt ends the pause early and only
     * prints the stack trace.
     */
    private void threadSleep(int time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first byte as a percentage; for example, byte 0x50 gives 80, which shows as " 80%"
     * and sets the battery icon to 80. runOnUiThread runs the update at once on the UI thread or
     * posts it there from any other thread. Empty or null data is dropped after the log line.
     */
    public void getBatteryLevel(final byte[] data){ //电量监测
        LogUtils.d("Battery："+Convert.byteArrayToHexStr(data));
        if (data == null || data.length < 1) {
            return;
        }
        final byte battery= data[0];
        BpmActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                batteryView.setPower(battery);
                text_batteryValue.setText(" "+String.valueOf(battery)+"%");
            }
        });
    }

    /**
     * Reads the running cuff pressure from bytes 1–2 into systolic, plus the pulse when its flag
     * is set. The diastolic, mean pressure and date views are set to dashes. For example, with
     * only the pulse bit set the pulse comes from bytes 7–8, so the packet needs at least 9 bytes.
     */
    private void setICPValue(byte[] data) {
        if (data == null || data.length < 3) {
            return;
        }
        // This uses the same layout rule as the measurement: the timestamp is keyed on bit 1.
        // The pulse rate starts at index 14 with it and 7 without. When the pulse flag is
        // set, the packet must hold 2 more bytes, e.g. 16 when both bits are set.
        int icpLength = Convert.JudgeBitIsOne(data[0],1)==1 ? 14 : 7;
        if (Convert.JudgeBitIsOne(data[0],2)==1 && data.length < icpLength + 2) {
            return;
        }
        // The two bytes go into the first two slots of a zeroed 4-byte array, which
        // Convert.byte2int turns into the int.
        byte[] mS = new byte[4];
        System.arraycopy(data,1,mS,0,2);
        systolic = Convert.byte2int(mS);
        boolean timestamp = Convert.JudgeBitIsOne(data[0],1)==1;
        int i = 7;
        if(timestamp) {  //判断时间戳是否存在
            i = 14;
        }

        if(Convert.JudgeBitIsOne(data[0],2)==1) {   //判断脉搏值是否存在
            byte[] pulse = new byte[4];
            System.arraycopy(data, i, pulse, 0, 2);
            pulseRate = Convert.byte2int(pulse);
            // The logged diastolic is the one left over from the last full measurement, because
            // this packet does not set it.
            LogUtils.d("获取值："+systolic+"-"+diastolic+"-"+pulseRate);
        }
        // If the pulse flag is clear, pulseRate keeps its earlier value and that value is shown
        // again.
        BpmActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text_systolic.setText(String.valueOf(systolic) + " ");
                text_pulseRate.setText(String.valueOf(pulseRate));
                text_diastolic.setText("—");
                text_meanAP.setText("—");
                text_data.setText("—");
            }
        });
    }

    /**
     * Parses a full measurement at fixed offsets: systolic at bytes 1–2, diastolic at 3–4 and mean
     * pressure at 5–6. When bit 1 is set, a timestamp follows at 7–13: a two-byte year, then
     * month, day, hour, minute and second at one byte each. The pulse follows at index i.
     */
    private void setMeasurementValue(byte[] data) {
        if (data == null || data.length < 7) {
            return;
        }
        // The expected length comes from the flags byte. The base is 7 bytes: the flags plus three
        // 2-byte pressures. Bit 1 (timestamp) adds 7 bytes and bit 2 (pulse rate) adds 2. With
        // both bits set that is 14 + 2 = 16 bytes; with neither it is 7. Shorter packets are
        // dropped.
        int measurementLength = (Convert.JudgeBitIsOne(data[0],1)==1 ? 14 : 7)
                + (Convert.JudgeBitIsOne(data[0],2)==1 ? 2 : 0);
        if (data.length < measurementLength) {
            return;
        }
        byte[] mS = new byte[4],mD = new byte[4],meanA = new byte[4];
        System.arraycopy(data,1,mS,0,2);
        systolic = Convert.byte2int(mS);
        System.arraycopy(data,3,mD,0,2);
        diastolic = Convert.byte2int(mD);
        System.arraycopy(data,5,meanA,0,2);
        meanAP = Convert.byte2int(meanA);

        final boolean timestamp = Convert.JudgeBitIsOne(data[0],1)==1;
        int i = 7;
        if(timestamp) {  //判断时间戳是否存在
            byte[] y = new byte[4];
            System.arraycopy(data,7,y,0,2);
            year = Convert.byte2int(y);
            mon = data[9];
            day = data[10];
            hour = data[11];
            min = data[12];
            sec = data[13];
            // i moves past the 7 timestamp bytes, so the pulse is read from 14–15 instead of 7–8.
            i = 14;
            LogUtils.d("时间："+year+":"+mon+":"+day+"-"+hour+":"+min+":"+sec);
        }

        if(Convert.JudgeBitIsOne(data[0],2)==1) {   //判断脉搏值是否存在
            byte[] pulse = new byte[4];
            System.arraycopy(data, i, pulse, 0, 2);
            pulseRate = Convert.byte2int(pulse);
        }
        BpmActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text_systolic.setText(String.valueOf(systolic) + " ");
                text_diastolic.setText(String.valueOf(diastolic) + " ");
                text_meanAP.setText(String.valueOf(meanAP) + " ");
                text_pulseRate.setText(String.valueOf(pulseRate) + " ");
                // The date view changes only when the packet carries a timestamp; otherwise it
                // keeps its previous text.
                if(timestamp) {
                    text_data.setText(year + "." + mon + "." + day + " — " + hour + ":" + min + ":" + sec);
                }
            }
        });
    }

    /**
     * ScanDialog hands the picked device back here through setmScanCallback. A null device is
     * ignored. An already bonded device is connected at once, and the progress dialog is shown
     * while it connects.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void connectDevice(BleDevice bleDevice) {
            if(bleDevice != null){
                mDevice = bleDevice;
                mBluetoothDevice = bleDevice.getDevice();
                // An unbonded device is only asked to bond here; BluetoothReceiver starts the
                // connection once the bond completes. A device still bonding matches neither
                // branch, so nothing happens.
                if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE){  //未绑定
                    mBluetoothDevice.createBond();
                    return;
                }else if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                    BleManager.getInstance().connect(bleDevice, bleGattCallback);
                    if(!progressDialog.isShowing()) {
                        progressDialog.setMessage("正在连接...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            }
        }
    };

    /**
     * Reads the bond state from mBluetoothDevice itself, not from the broadcast extras. BONDED
     * starts the connection with mDevice, BONDING only shows a toast, and any other state is
     * silent.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This fires for bond changes on any device, but only a change of the device picked
            // in the scan dialog is checked.
            if (intent.getAction() == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                if(mBluetoothDevice != null && mBluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {  //绑定成功
                        LogUtils.showToast("设备绑定成功,开始连接",BpmActivity.this);
                        BleManager.getInstance().connect(mDevice, bleGattCallback);
                        if(!progressDialog.isShowing()){
                            progressDialog.setMessage("正在连接...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {  //设备绑定中
                        LogUtils.showToast("设备绑定中...",BpmActivity.this);
                    }
                }
            }
        }
    }

    /**
     * Keeps isConnect and the button label in step for every connection outcome.
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            LogUtils.d("开始连接...");
        }
        @Override
        public void onConnectFail(BleDevice bleDevice, BleException e) {
            LogUtils.d("连接失败...");
            isConnect = false;
            // Closes the dialog that scanCallback or BluetoothReceiver showed when the connect
            // began.
            progressDialog.dismiss();
            connect.setText("连接设备");
            LogUtils.showToast("连接失败",BpmActivity.this);
        }
        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtils.d("连接成功...");
            isConnect = true;
            progressDialog.dismiss();
            connect.setText("断开连接");
            // setCharacteristic runs inside this callback, so its pauses delay the success toast
            // by their total length.
            setCharacteristic(bleDevice);
            LogUtils.showToast("连接成功",BpmActivity.this);
        }
        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Active and passive disconnects are handled the same way; only the flag and the label
            // change.
            isConnect = false;
            connect.setText("连接设备");
            LogUtils.d("断开连接");
            LogUtils.showToast("断开连接",BpmActivity.this);
        }
    };

    /**
     * Every indicated packet goes to setMeasurementValue. Whether the subscription succeeded is
     * only logged.
     */
    private BleIndicateCallback measurementIndicateCallback = new BleIndicateCallback(){
        @Override
        public void onIndicateSuccess() {
            LogUtils.d("测量indicate打开成功...");
        }

        @Override
        public void onIndicateFailure(BleException exception) {
            LogUtils.d("测量indicate打开失败...");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("测量值："+Convert.byteArrayToHexStr(data));
            setMeasurementValue(data);
        }
    };

    /**
     * Every cuff pressure notification goes to setICPValue. A failed subscription is only logged.
     */
    private BleNotifyCallback icpNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            LogUtils.d("icp打开通知成功...");
        }
        @Override
        public void onNotifyFailure(BleException exception) {
            LogUtils.d("icp打开通知失败...");
        }
        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("ICP值："+Convert.byteArrayToHexStr(data));
            setICPValue(data);
        }
    };

    /**
     * The result of the one-time battery read feeds getBatteryLevel. A failed read is only logged.
     */
    private BleReadCallback batteryReadCallback = new BleReadCallback() {
        @Override
        public void onReadSuccess(byte[] data) {
            LogUtils.d("电量值："+Convert.byteArrayToHexStr(data));
            getBatteryLevel(data);
        }
        @Override
        public void onReadFailure(BleException exception) {
            LogUtils.d("电量读取失败...");
        }
    };

    /**
     * Later battery changes take the same path as the first read, so both update the same views.
     */
    private BleNotifyCallback batteryNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            LogUtils.d("电量打开通知成功...");
        }
        @Override
        public void onNotifyFailure(BleException exception) {
            LogUtils.d("电量打开通知失败...");
        }
        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("电量值："+Convert.byteArrayToHexStr(data));
            getBatteryLevel(data);
        }
    };

    private BleNotifyCallback curTimeNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            LogUtils.d("curTime打开通知成功...");
        }
        @Override
        public void onNotifyFailure(BleException exception) {
            LogUtils.d("curTime打开通知失败...");
        }
        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("curTime:"+Convert.byteArrayToHexStr(data));
        }
    };

    private BleWriteCallback curTimeWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            LogUtils.d("写入成功...");
        }
        @Override
        public void onWriteFailure(BleException exception) {
            LogUtils.d("写入失败...");
        }
    };

    /**
     * Unregisters the receiver added in initBroadcast and then disconnects any picked device
     * before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(bluetoothReceiver);  //取消广播
        disconnect();  //断开连接
        super.onDestroy();
    }


}
