/*
 * Drives a screen that pairs with and connects to one BLE peripheral picked in a scan dialog, then
 * shows the position, motion, time and battery values it sends. A tap on the connect button walks
 * a chain of steps: runtime permissions, a prompt to turn Bluetooth on, the scan dialog, bonding
 * if needed, and the connect through BleManager. Runtime permissions are the Bluetooth ones on
 * Android 12 and later and the location ones before that. Once connected, setCharacteristic
 * subscribes to the location characteristic and reads and subscribes to the battery level.
 * Incoming byte packets are parsed into fields and pushed to the views on the UI thread. The
 * fields isConnect, mDevice and mBluetoothDevice are shared by the button, the back handling, the
 * bond receiver and the GATT callbacks.
 */
package com.zenmerel.toolbox.PROXIMITY;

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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import cn.wch.privacynotice.PrivacyBlurNotifier;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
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

public class ProximityActivity extends AppCompatActivity{
    private Toolbar toolbar;//actionBar
    private Button connect;
    private ProgressDialog progressDialog;
    private TextView text_longitude;
    private TextView text_speed;
    private TextView text_latitude;
    private TextView text_heading;
    private TextView text_totalDistance;
    private BatteryView batteryView;
    private TextView text_batteryValue;
    private TextView text_time;
    private TextView text_rollTime;
    private TextView text_elevation;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by scanCallback from the scan dialog; stays null until a device is picked, which makes
     * disconnect do nothing.
     */
    private BleDevice mDevice;
    /**
     * Platform device behind mDevice; its bond state decides between pairing first and connecting
     * at once, and BluetoothReceiver only acts on broadcasts for this device.
     */
    private BluetoothDevice mBluetoothDevice;
    private BluetoothReceiver bluetoothReceiver;
    private IntentFilter intentFilter;
    private PrivacyBlurNotifier privacyBlurNotifier;

    private final int REQUEST_ENABLE_BLUETOOTH = 10;
    /**
     * Service and characteristic UUIDs in the Bluetooth base UUID form; setCharacteristic matches
     * discovered services against the two service UUIDs and passes all four to BleManager as
     * strings.
     */
    private final UUID proximityServiceUUID = UUID.fromString("00001819-0000-1000-8000-00805f9b34fb");
    private final UUID batteryServiceUUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private final UUID locationUUID = UUID.fromString("00002A67-0000-1000-8000-00805f9b34fb");
    private final UUID batteryLevelUUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    /**
     * Filled during service discovery and only checked for null before notifications are enabled
     * or a read is sent.
     */
    private BluetoothGattCharacteristic location;
    private BluetoothGattCharacteristic batteryLevel;

    /**
     * Last decoded values from the location packets; a field keeps its previous value when the
     * packet's flag bit for it is clear.
     */
    private double speed;
    private double distance;
    private double latitude;
    private double longitude;
    private double elevation;
    private int Heading;
    private int rollTime;
    private int year,mon,day,hour,min,sec;
    /**
     * True only between onConnectSuccess and a disconnect or failure callback; the back handling
     * and the connect button both branch on it.
     */
    private boolean isConnect = false;

    private ActivityResultLauncher<Intent> enableBluetooth;
    private ActivityResultLauncher<String[]> requestBluetoothGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proximity_activity_layout);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(Color.parseColor("#00A9CE"));        //设置状态栏颜色
        }
        // Order matters: initControls must run before setConnectBtListener so the button reference
        // is set, and initVariable creates the receiver that initBroadcast registers.
        initLayout();
        initControls();
        initVariable();
        initBroadcast();

        setConnectBtListener();
        // Both launchers are registered during onCreate, because activity result registration has
        // to happen before the activity is started.
        registerIntent();
    }

    /**
     * 初始化组件引用
     */
    public void initControls() {
        this.connect = findViewById(R.id.proximity_connect);
        this.text_longitude = findViewById(R.id.proximity_longitude);
        this.text_speed = findViewById(R.id.proximity_speed);
        this.text_latitude = findViewById(R.id.proximity_latitude);
        this.text_heading = findViewById(R.id.proximity_heading);
        this.text_totalDistance = findViewById(R.id.proximity_totalDistance);
        this.batteryView = findViewById(R.id.proximity_battery);
        this.text_batteryValue = findViewById(R.id.proximity_batteryValue);
        this.text_time = findViewById(R.id.proximity_time);
        this.text_rollTime = findViewById(R.id.proximity_rollTime);
        this.text_elevation = findViewById(R.id.proximity_elevation);
    }

    /**
     * 初始化变量
     */
    public void initVariable(){
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.progressDialog = new ProgressDialog(this);
        this.bluetoothReceiver = new BluetoothReceiver();
        this.privacyBlurNotifier = PrivacyBlurNotifier.getInstance(this);
    }

    /**
     * 初始化布局
     */
    public void initLayout(){
        toolbar = findViewById(R.id.proximity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("位置");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * 初始化广播
     */
    private void initBroadcast(){
        // Only bond state changes are listened for; pairing started in scanCallback completes
        // through these broadcasts, and onDestroy unregisters the receiver.
        this.intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bluetoothReceiver,intentFilter);
    }

    /**
     * System back and the toolbar up arrow both route through setBack, so the same disconnect
     * prompt applies to each.
     */
    @Override
    public void onBackPressed() {
        setBack();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            setBack();
        }
        // Returns true for every item, so any menu event counts as handled.
        return true;
    }

    /**
     * 注册意图实例
     */
    private void registerIntent(){
        // Result of the system enable-Bluetooth prompt: the adapter is checked again before
        // scanning, and any other outcome only shows a toast.
        enableBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result -> {
            if(result.getResultCode() == RESULT_OK){
                if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
                    startScan();
                }else {
                    LogUtils.showToast("蓝牙未打开，不支持服务",this);
                }
            }else {
                LogUtils.showToast("蓝牙未打开，不支持服务",this);
            }
        });
        // Result of the Android 12+ permission request: the privacy notice shown at launch is
        // closed in every branch, scanning continues only when all three permissions came back
        // granted, and a map missing any of the three keys just closes the notice.
        requestBluetoothGroup = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),map -> {
            if( map.get(Manifest.permission.BLUETOOTH_CONNECT) != null && map.get(Manifest.permission.BLUETOOTH_SCAN) != null &&
                    map.get(Manifest.permission.BLUETOOTH_ADVERTISE) != null){
                if(Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_CONNECT)).equals(true) &&
                            Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_SCAN)).equals(true) &&
                            Objects.requireNonNull((map.get(Manifest.permission.BLUETOOTH_ADVERTISE))).equals(true)){
                    showPrivacyNotice(false,false);
                    checkBluetoothAndScan();
                }else {
                    showPrivacyNotice(false,false);
                    LogUtils.showToast("蓝牙权限未授予，不支持服务",this);
                }
            }else {
                showPrivacyNotice(false,false);
            }

        });
    }

    /**
     * 返回，判断当前设备连接情况
     */
    public void setBack(){
        // Without a connection the activity closes at once; with one, a dialog asks first, confirm
        // disconnects and then finishes, and cancel leaves the screen open.
        if(!isConnect){
            ProximityActivity.this.finish();
        }else {
            MessageDialog.newInstance().show(this, "提示", "当前已连接设备,是否断开设备并退出?", true, new MessageDialog.MessageDialogCallback() {
                @Override
                public void onConfirmClick() {
                    disconnect();
                    ProximityActivity.this.finish();
                }
                @Override
                public void onCancelClick() {

                }
            });
        }
    }

    /**
     * 连接按钮点击事件
     */
    public void setConnectBtListener(){
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action depends on both the label and isConnect; the GATT callbacks keep the
                // two in step, and a tap where they disagree does nothing.
                if(connect.getText().equals("连接设备") && !isConnect){
                    setDeviceConnect();
                }else if(connect.getText().equals("断开连接") && isConnect){
                    disconnect();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles results arriving under REQUEST_ENABLE_BLUETOOTH: OK restarts the permission
        // chain and cancel shows a toast; the enableBluetooth launcher reports through its own
        // callback in registerIntent.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) {
                getBluetoothPermission();
            } else if (resultCode == RESULT_CANCELED) {
                LogUtils.showToast("蓝牙未打开，不支持服务",this);
            }
        }
    }

    /**
     * 配对设备
     */
    private void setDeviceConnect(){
        // Connecting always starts from the permission check, which leads on to the Bluetooth
        // check and the scan dialog.
        getBluetoothPermission();
    }

    /**
     * 扫描设备
     */
    private void checkBluetoothAndScan(){
        // Scans right away if the adapter is on; otherwise the system prompt is launched and the
        // enableBluetooth callback resumes the scan.
        if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
            startScan();
        }else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetooth.launch(intent);
        }
    }

    /**
     * 扫描弹窗
     */
    private void startScan(){
        // Not cancelable, so back presses and outside taps don't dismiss it; the chosen device
        // comes back through scanCallback.
        final ScanDialog dialog = new ScanDialog(this,"PROXIMITY");
        dialog.setmScanCallback(scanCallback);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 获取设备连接权限
     */
    private void getBluetoothPermission(){
        // Android 12 (S) and later need the Bluetooth connect, scan and advertise permissions;
        // earlier versions need both location permissions for BLE scanning.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT) || !hasPermission(Manifest.permission.BLUETOOTH_SCAN) ||
                    !hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE)) {
                // The privacy notice stays up while the system prompt is shown and is closed in
                // the requestBluetoothGroup callback.
                requestBluetoothGroup.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE});
                showPrivacyNotice(true, false);
            } else {
                checkBluetoothAndScan();
            }
        }else{
            String[] BLEPermissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            if (checkBLEPermissions()) {
                checkBluetoothAndScan();
            } else {
                showPrivacyNotice(true, true);
                // requestEachCombined emits one combined result: granted only when both location
                // permissions are granted, and shouldShowRequestPermissionRationale false after a
                // permanent denial, which is when the settings hint is shown.
                new RxPermissions(this)
                        .requestEachCombined(BLEPermissions)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) throws Exception {
                                showPrivacyNotice(false, true);
                                if (permission.granted) {
                                    checkBluetoothAndScan();
                                } else if (!permission.shouldShowRequestPermissionRationale) {
                                    LogUtils.showToast("未获取到权限，可前往“设置”中打开", ProximityActivity.this);
                                }
                            }
                        });
            }
        }

    }

    /**
     * 检查定位权限相关
     */
    private boolean checkBLEPermissions() {
        // Both coarse and fine location must be granted; either one missing returns false.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
            return true;
        return false;
    }

    /**
     * 检查是否已获得权限
     */
    private boolean hasPermission(String permission) {
        // Uses the platform checkSelfPermission, which exists from API 23; it is only called on
        // the Android 12 path.
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 隐私声明
     */
    private void showPrivacyNotice(boolean bShow,boolean isLocation){
        // bShow true shows the notice, with the location or BLE scan message chosen by isLocation;
        // false closes it and ignores isLocation.
        if(bShow){
            if(isLocation){
                privacyBlurNotifier.showPrivacyNotice(getResources().getString(R.string.permission_title),
                        getResources().getString(R.string.location_message));
            }else {
                privacyBlurNotifier.showPrivacyNotice(getResources().getString(R.string.permission_title),
                        getResources().getString(R.string.ble_scan_message));
            }
        }else{
            privacyBlurNotifier.closePrivacyNotice();
        }
    }

    /**
     * 扫描选中设备后的配对、连接回调
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void connectDevice(BleDevice mDevice) {
            // A null device is ignored. BOND_NONE starts pairing and leaves the connect to
            // BluetoothReceiver once the bond completes, BOND_BONDED connects at once, and
            // BOND_BONDING matches neither branch and also waits for the receiver.
            if(mDevice != null){
                ProximityActivity.this.mDevice = mDevice;
                mBluetoothDevice = mDevice.getDevice();
                if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE){
                    mBluetoothDevice.createBond();
                }else if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                    BleManager.getInstance().connect(mDevice,bleGattCallback);
                    // The guard keeps a repeated connect from re-showing a dialog already on
                    // screen; onConnectSuccess or onConnectFail dismisses it.
                    if(!progressDialog.isShowing()){
                        progressDialog.setMessage("正在连接...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            }
        }
    };

    /**
     * 设置从机服务及服务下特性值
     * @param bleDevice 设备
     */
    private void setCharacteristic(BleDevice bleDevice){
        BleDevice device = bleDevice;
        // Walks the services BleManager reports for the connected device; services other than the
        // two known UUIDs are skipped.
        List<BluetoothGattService> serviceList = BleManager.getInstance().getBluetoothGattServices(device);
        for (BluetoothGattService service: serviceList) {
            if(service.getUuid().compareTo(proximityServiceUUID) == 0){
                // The sleeps space out GATT requests, since the Android GATT client handles one
                // request at a time; they block the thread that delivered onConnectSuccess.
                threadSleep(100);
                location = service.getCharacteristic(locationUUID);
                if(location != null){
                    BleManager.getInstance().notify(
                            device,
                            proximityServiceUUID.toString(),
                            locationUUID.toString(),
                            locationNotifyCallback);
                }
                threadSleep(200);
            }else if(service.getUuid().compareTo(batteryServiceUUID) == 0){
                threadSleep(100);
                batteryLevel = service.getCharacteristic(batteryLevelUUID);
                if(batteryLevel != null){
                    // The read fetches the current level at once and the notify subscription
                    // delivers later changes; both results go to getBatteryLevel.
                    BleManager.getInstance().read(
                            device,
                            batteryServiceUUID.toString(),
                            batteryLevelUUID.toString(),
                            batteryReadCallback);
                    threadSleep(100);
                    BleManager.getInstance().notify(
                            device,
                            batteryServiceUUID.toString(),
                            batteryLevelUUID.toString(),
                            batteryNotifyCallback);
                }
                threadSleep(100);
            }
        }
    }

    /**
     * 连接回调
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            LogUtils.d("开始连接...");
        }

        // Clears the connected state, dismisses the connecting dialog and restores the connect
        // label so the next tap starts a fresh attempt.
        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            LogUtils.d("连接失败...");
            isConnect = false;
            progressDialog.dismiss();
            connect.setText("连接设备");
            LogUtils.showToast("连接失败",ProximityActivity.this);

        }

        // Marks the link live and switches the label before setCharacteristic runs, with its
        // sleeps, on this callback's thread.
        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtils.d("连接成功...");
            isConnect = true;
            progressDialog.dismiss();
            connect.setText("断开连接");
            setCharacteristic(bleDevice);
            LogUtils.showToast("连接成功",ProximityActivity.this);
        }

        // Fires for disconnects started here or by the peripheral; resetting isConnect lets
        // setBack finish without prompting.
        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            isConnect = false;
            connect.setText("连接设备");
            LogUtils.d("断开连接");
            LogUtils.showToast("断开连接",ProximityActivity.this);
        }
    };

    /**
     * 测量值接收回调
     */
    private BleNotifyCallback locationNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            LogUtils.d("测量打开通知成功...");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            LogUtils.d("测量打开通知失败...");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Each notification is one packet handed whole to setLocationAndSpeed.
            LogUtils.d("测量值：" + Convert.byteArrayToHexStr(data));
            setLocationAndSpeed(data);
        }
    };

    /**
     * 电量读取回调
     */
    private BleReadCallback batteryReadCallback = new BleReadCallback() {
        @Override
        public void onReadSuccess(byte[] data) {
            LogUtils.d("电量值：" + Convert.byteArrayToHexStr(data));
            getBatteryLevel(data);
        }

        @Override
        public void onReadFailure(BleException exception) {
            LogUtils.d("电量读取失败...");
        }
    };

    /**
     * 电量接收回调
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

        // Shares getBatteryLevel with the read callback, so read and notified values update the
        // view the same way.
        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("电量值：" + Convert.byteArrayToHexStr(data));
            getBatteryLevel(data);
        }
    };

    /**
     * 断开操作
     */
    private void disconnect(){
        // Does nothing before a device is chosen; otherwise asks BleManager to drop the link,
        // whose onDisConnected callback resets the state.
        if(mDevice != null){
            BleManager.getInstance().disconnect(mDevice);
        }
    }

    /**
     * 延时
     */
    private void threadSleep(long delay){
        try {
            // An interrupt ends the pause early and is only printed; the caller carries on.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置位置服务值，速度值，总里程，导航方向等
     * @param data byte 数组数值
     */
    private void setLocationAndSpeed(byte[] data){
        // Flag bits in data[0] mark which fields follow; fields appear in bit order, each starting
        // where the previous one ended. A packet shorter than its flags announce throws from
        // arraycopy or an index read.
        final int bit0 = Convert.JudgeBitIsOne(data[0],0);
        // 前两个字节为标志位
        int localByte = 2;
        // Worked offsets for a packet with bits 0, 2 and 5 set: speed at bytes 2-3, offset to 4;
        // latitude 4-7 and longitude 8-11, offset to 12; roll time at byte 12, offset to 13.
        if(bit0 == 1){
            byte[] speedBytes = new byte[4];
            // Two speed bytes go to the start of a four-byte buffer whose rest stays zero;
            // Convert.byte2int builds the int, which is passed with 10.0 to Convert.div.
            System.arraycopy(data,2,speedBytes,0,2);
            speed = Convert.div(Convert.byte2int(speedBytes),10.0,1);
            localByte += 2;
            LogUtils.d("speed:"+speed);
        }
        final int bit1 = Convert.JudgeBitIsOne(data[0],1);
        if(bit1 == 1){
            byte[] distanceBytes = new byte[4];
            // Distance takes three bytes in the same buffer scheme and is passed with 1000 to
            // Convert.div.
            System.arraycopy(data,localByte,distanceBytes,0,3);
            int dis = Convert.byte2int(distanceBytes);
            LogUtils.d("-----------"+dis);
            distance = Convert.div(dis,1000d,2);
            localByte += 3;
            LogUtils.d("distance:"+distance);
        }
        final int bit2 = Convert.JudgeBitIsOne(data[0],2);
        if(bit2 == 1){
            byte[] latitudeBytes = new byte[4];
            byte[] longitudeBytes = new byte[4];
            // Latitude and longitude are four bytes each, read back to back, each passed with
            // 10000000.0 to Convert.div.
            System.arraycopy(data,localByte,latitudeBytes,0,4);
            latitude = Convert.div(Convert.byte2int(latitudeBytes),10000000.0,1);
            localByte += 4;
            System.arraycopy(data,localByte,longitudeBytes,0,4);
            longitude = Convert.div(Convert.byte2int(longitudeBytes),10000000.0,1);
            localByte += 4;
            LogUtils.d("latitude:"+latitude);
            LogUtils.d("longitude:"+longitude);
        }
        final int bit3 = Convert.JudgeBitIsOne(data[0],3);
        if(bit3 == 1){
            byte[] elevationBytes = new byte[4];
            // Elevation takes three bytes and is passed with 100.0 to Convert.div.
            System.arraycopy(data,localByte,elevationBytes,0,3);
            elevation = Convert.div(Convert.byte2int(elevationBytes),100.0,1);
            localByte += 3;
            LogUtils.d("elevation:"+elevation);
        }
        final int bit4 = Convert.JudgeBitIsOne(data[0],4);
        if(bit4 == 1){
            byte[] HeadingBytes = new byte[4];
            // Heading takes two bytes and is kept as the raw int with no scaling.
            System.arraycopy(data,localByte,HeadingBytes,0,2);
            Heading = Convert.byte2int(HeadingBytes);
            localByte  += 2;
            LogUtils.d("Heading:"+Heading);
        }
        final int bit5 = Convert.JudgeBitIsOne(data[0],5);
        if(bit5 == 1){
            rollTime = data[localByte];
            localByte += 1;
            LogUtils.d("rollTime:"+rollTime);
        }
        final int bit6 = Convert.JudgeBitIsOne(data[0],6);
        if(bit6 == 1){
            // The time block is seven bytes: two for the year, then one each for month, day, hour,
            // minute and second; sec is the last field, so the offset is not advanced after it.
            byte[] yearBytes = new byte[4];
            System.arraycopy(data,localByte,yearBytes,0,2);
            year = Convert.byte2int(yearBytes);
            localByte += 2;
            mon = data[localByte];
            localByte += 1;
            day = data[localByte];
            localByte += 1;
            hour =  data[localByte];
            localByte += 1;
            min = data[localByte];
            localByte += 1;
            sec = data[localByte];
        }
        // Views are updated on the UI thread because this may run off the main thread; only fields
        // whose bit is set in this packet are rewritten.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(bit0 == 1){
                    text_speed.setText(""+String.valueOf(speed));
                }
                if(bit1 == 1){
                    text_totalDistance.setText(""+String.valueOf(distance));
                }
                if(bit2 == 1){
                    text_longitude.setText(String.valueOf(longitude)+"°");
                    text_latitude.setText(String.valueOf(latitude)+"°");
                }
                if(bit3 == 1){
                    text_elevation.setText(""+String.valueOf(elevation));
                }
                if(bit4 == 1){
                    text_heading.setText(String.valueOf(Heading)+" ");
                }
                if(bit5 == 1){
                    text_rollTime.setText(String.valueOf(rollTime)+" ");
                }
                if(bit6 == 1){
                    // Shown as year.month.day-hour:minute:second with no zero padding.
                    text_time.setText(""+year+"."+mon+"."+day+"-"+hour+":"+min+":"+sec);
                }
            }
        });
        LogUtils.d("速度："+speed+" 总里程："+distance+" 经度："+longitude+" 纬度："+latitude+" 导航"+elevation);
    }

    /**
     * 电量设置
     * @param data 电量数据，首字节为电量百分比
     */
    private void getBatteryLevel(byte[] data){
        // data[0] is taken as the percentage; an empty array throws before anything is shown.
        byte battery =data[0];
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                batteryView.setPower(battery);
                text_batteryValue.setText(" "+String.valueOf(battery)+"%");
            }
        });
    }

    /**
     * 蓝牙配对广播
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The bond state is read from mBluetoothDevice, and only when the broadcast carries
            // the device picked in the scan dialog.
            if(intent.getAction() == BluetoothDevice.ACTION_BOND_STATE_CHANGED && mBluetoothDevice != null
                    && mBluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))){
                // Once bonded, connects with the same callback and dialog as the already-bonded
                // branch in scanCallback.
                if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                    LogUtils.showToast("设备绑定成功,开始连接",ProximityActivity.this);
                    BleManager.getInstance().connect(mDevice,bleGattCallback);
                    if(!progressDialog.isShowing()){
                        progressDialog.setMessage("正在连接...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
                // While bonding only a toast is shown; the later bonded broadcast does the
                // connect.
                if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING){
                    LogUtils.showToast("设备绑定中...",ProximityActivity.this);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from initBroadcast and drops any link to mDevice before the
        // activity goes away.
        unregisterReceiver(bluetoothReceiver);
        disconnect();  //断开连接
        super.onDestroy();
    }
}
