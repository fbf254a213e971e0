/*
 * Runs a screen that pairs with a Bluetooth LE heart-rate monitor and plots its readings. A
 * connect tap asks for the runtime permissions the platform level needs, makes sure Bluetooth is
 * on, then opens a scan dialog. The picked device is bonded if needed and connected through
 * BleManager. On success it subscribes to heart-rate notifications, reads the sensor position
 * (re-read by a timer) and reads and subscribes to battery level. The shared flag isConnect, set
 * only by the GATT callback, decides what the connect button and back navigation do. Each
 * heart-rate value lands in the chart, the value text and the list of time labels.
 */
package com.zenmerel.toolbox.HRM;

import android.Manifest;
import android.app.Activity;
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
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class HrmActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Button connectBt;
    private LineChart mLineChart;
    /**
     * Value, sensor position, battery percentage and unit label; BLE callbacks fill them through
     * runOnUiThread.
     */
    private TextView hrm_value,hrm_position,hrm_battery,hrm_unit;
    private BatteryView batteryView;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set when a device is picked in the scan dialog and again on connect success; disconnect()
     * uses it to tear down the link.
     */
    private BleDevice mDevice;
    private ActivityResultLauncher <Intent> enableBluetooth;
    private ActivityResultLauncher <String[]> requestBluetoothGroup;
    /**
     * Platform device behind mDevice, used for bonding; the bond receiver matches broadcasts
     * against it.
     */
    private BluetoothDevice mBluetoothDevice;
    private ProgressDialog progressDialog;
    private static final int locationPermission = 0;
    private static final int bleScanPermission = 0;
    private final int REQUEST_ENABLE_BLUETOOTH = 10;
    /**
     * Blurred notice shown while a permission request is pending; every result branch of both
     * request paths closes it again.
     */
    private PrivacyBlurNotifier privacyBlurNotifier;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: initVariable creates the receiver that initBroadcast registers, and
        // registerIntent registers result launchers during creation, which the AndroidX Activity
        // Result API requires before the activity is started.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hrm_activity_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar colouring exists only from Lollipop (API 21) on.
            getWindow().setStatusBarColor(0xff00a9ce);
        }

        initControls();
        initVariable();
        initLayout();
        initBroadcast();
        initLineChart();
        setConnectBtListener();
        registerIntent();
    }

    private void initVariable() {
        // One "ss" label per chart entry, appended in step with the entries so list index equals
        // entry x.
        systemTimeList = new ArrayList<>();
        // Formats only the two-digit seconds, so a sample at 12:34:07 is labelled "07".
        simpleDateFormat = new SimpleDateFormat("ss");
        // Placeholder; setLineChart replaces it with the styled data set the chart uses.
        mlineDataSet = new LineDataSet(null,null);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        progressDialog = new ProgressDialog(this);
        bluetoothReceiver = new BluetoothReceiver();
        privacyBlurNotifier = PrivacyBlurNotifier.getInstance(this);
    }

    private void initControls() {
        connectBt = findViewById(R.id.hrm_connect);
        mLineChart = findViewById(R.id.hrm_linechart);
        hrm_value = findViewById(R.id.hrm_value);
        hrm_position = findViewById(R.id.hrm_position);
        hrm_battery = findViewById(R.id.hrm_batteryValue);
        batteryView = findViewById(R.id.hrm_battery);
        hrm_unit = findViewById(R.id.unit);
    }
    private void initLayout() {
        toolbar = findViewById(R.id.hrm_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("心率");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }
    private void initBroadcast() {
        intentFilter = new IntentFilter();
        // Only bond-state changes are received; onDestroy unregisters the receiver.
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bluetoothReceiver,intentFilter);
    }
    @Override
    public void onBackPressed() {
        setBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow takes the same path as the back key; true is returned for every
        // item.
        if(item.getItemId()==android.R.id.home){
            setBack();
        }
        return true;
    }

    /**
     * 注册蓝牙相关管理
     */
    private void registerIntent() {
        ////请求打开蓝牙执行方法
        enableBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The enable prompt's result: even on OK the adapter is checked again before
                    // scanning, so the scan starts only with Bluetooth actually on.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            //蓝牙是打开状态，
                            startScan();
                        } else {
                            LogUtils.showToast("蓝牙未打开，不支持服务", this);
                        }
                    } else {
                        LogUtils.showToast("蓝牙未打开，不支持服务", this);
                    }
                });
        ////请求蓝牙权限执行方法
        requestBluetoothGroup = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                map -> {
                    // The three permission results must all be present. If any one is missing, as
                    // from a cancelled request, only the notice is closed.
                    if (map.get(Manifest.permission.BLUETOOTH_CONNECT) != null && map.get(Manifest.permission.BLUETOOTH_SCAN) != null && map.get(Manifest.permission.BLUETOOTH_ADVERTISE) != null){
                        //防止空指针
                        if (Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_CONNECT)).equals(true)
                                && Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_SCAN)).equals(true)
                                && Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_ADVERTISE)).equals(true)) {
                            //执行子方法，后续操作
                            showPrivacyNotice(false, false);
                            // Proceeds to the Bluetooth-on check, which either scans at once or
                            // launches the enable prompt handled above.
                            checkBluetoothAndScan();
                        }
                        else {
                            LogUtils.showToast("蓝牙权限未授予，不支持服务",this);
                            showPrivacyNotice(false, false);
                        }
                    } else {
                        showPrivacyNotice(false, false);
                    }
                });
    }

    /**
     * Unconnected: leaves at once. Connected: asks first; confirm disconnects then finishes,
     * cancel keeps the screen and the link.
     */
    private void setBack() {
        if(!isConnect){
            this.finish();
        }else{
            MessageDialog.newInstance().show(this,"提示", "当前已连接设备,是否断开设备并退出?", true, new MessageDialog.MessageDialogCallback() {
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

    private void setConnectBtListener() {
        connectBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text and isConnect must agree; bleGattCallback sets both together. If
                // they ever disagree, a tap does nothing.
                if(connectBt.getText().equals("连接设备") && !isConnect){
                    setDeviceConnect();
                }else{
                    if(connectBt.getText().equals("断开连接") && isConnect){
                        disconnect();
                    }
                }
            }
        });
    }

    /**
     * 处理打开蓝牙回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On OK this restarts from the permission check instead of scanning directly, so
        // permissions are still verified.
        if(requestCode == REQUEST_ENABLE_BLUETOOTH){
            if(resultCode == RESULT_OK) {
                //RESULT_OK 代表蓝牙已经打开
                getBluetoothPermission();   //直接获取蓝牙权限
            }else if(resultCode == RESULT_CANCELED){
                //取消操作的对话框选择
                LogUtils.showToast("蓝牙未打开，不支持服务",this);
            }
        }
    }

    /**
     * 设置设备连接
     */
    private void setDeviceConnect() {
        // Entry point of the connect chain: permissions, then Bluetooth on, then scan.
        getBluetoothPermission();
    }

    private void checkBluetoothAndScan() {
        //判断蓝牙是否已打开
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            //蓝牙已经打开
            startScan();
        } else {
            //需要请求打开蓝牙
            enableBluetooth.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    private void startScan() {
        // The dialog cannot be dismissed by back; the chosen device comes back through
        // scanCallback.connectDevice.
        ScanDialog dialog = new ScanDialog(this,"HRM");
        dialog.setmScanCallback(scanCallback);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void getBluetoothPermission() {
        // API 31 and later need the three Bluetooth runtime permissions; older levels need
        // location permission to scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //安卓 12 蓝牙权限
            if (hasPermission(Manifest.permission.BLUETOOTH_CONNECT) && hasPermission(Manifest.permission.BLUETOOTH_SCAN) && hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE)) {
                //已经授予过，直接执行方法进行下一步
                checkBluetoothAndScan();
            } else {
                //没有蓝牙权限，开启权限请求
                showPrivacyNotice(true, false);
                // The answer arrives in the requestBluetoothGroup callback registered in
                // registerIntent.
                requestBluetoothGroup.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE});
            }
        } else {
            //安卓12以下蓝牙权限授权
            String[] locationPermissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            // 判断是否已有相关权限
            if (checkBLEPermissions()) {
                // Both location permissions are already held, so no notice or request is shown.
                checkBluetoothAndScan();
            } else {
                showPrivacyNotice(true, true);
                // requestEachCombined emits one combined Permission for both entries; granted is
                // true only when every one was granted, and shouldShowRequestPermissionRationale
                // is true when at least one can still be asked again.
                new RxPermissions(this)
                        .requestEachCombined(locationPermissions)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) throws Exception {
                                // The notice is closed first, whatever the outcome; a denial that
                                // can be asked again gets no message, a permanent one gets a
                                // toast.
                                showPrivacyNotice(false, true);
                                if (permission.granted) {
                                    //申请成功才执行
                                    checkBluetoothAndScan();
                                } else if (permission.shouldShowRequestPermissionRationale) {
                                    //申请失败了,但是没有被永久拒绝
                                } else {
                                    //申请失败，并且被永久拒绝认证
                                    LogUtils.showToast("未获取到权限，可前往“设置”中打开", HrmActivity.this);
                                }
                            }
                        });
            }
        }
    }

    /**
     * 判断定位权限是否获取成功
     */
    private boolean checkBLEPermissions() {
        // Both coarse and fine must be granted; holding only one still triggers the request.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * 判断权限有没有获取成功
     */
    private boolean hasPermission(String permission) {
        // Activity.checkSelfPermission exists from API 23; it is only called in the API 31+
        // branch.
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * show picks the location or Bluetooth-scan message; with show false, isLocation is ignored
     * and the notice closes.
     */
    private void showPrivacyNotice(boolean show, boolean isLocation) {
        if (show) {
            if (isLocation) {
                privacyBlurNotifier.showPrivacyNotice(getResources().getString( R.string.permission_title),
                        getResources().getString(R.string.location_message));
            } else {
                privacyBlurNotifier.showPrivacyNotice(getResources().getString( R.string.permission_title),
                getResources().getString(R.string.ble_scan_message));
            }
        } else {
            privacyBlurNotifier.closePrivacyNotice();
        }
    }

    // ------------------------------蓝牙app逻辑相关-------------------------------------
    private BluetoothGattCharacteristic heartRateMeasurement,bodySensorLocation,batteryLevel;
    /**
     * Standard Bluetooth SIG 16-bit UUIDs on the base UUID: 0x180D Heart Rate service, 0x180F
     * Battery service, 0x2A37 Heart Rate Measurement, 0x2A38 Body Sensor Location, 0x2A19 Battery
     * Level.
     */
    private final UUID HeartRateUUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    private final UUID BatteryServiceUUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private final UUID HeartRateMeasurementUUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    private final UUID BodySensorLocationUUID = UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb");
    private final UUID BatteryLevelUUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    private LineData mlineData = null;
    private LineDataSet mlineDataSet = null;
    /**
     * Guards against scheduling the same TimerTask twice, which java.util.Timer rejects with
     * IllegalStateException.
     */
    private boolean isTimer = false;
    /**
     * True only between onConnectSuccess and a failure or disconnect; read by the connect button
     * and back handling.
     */
    private boolean isConnect = false;
    private String valueUnit;

    /**
     * 扫描逻辑
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void connectDevice(BleDevice device) {
            if (device != null) {
                mDevice = device;
                //绑定设备
                mBluetoothDevice = device.getDevice();
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    // Bonding runs asynchronously; its progress arrives as
                    // ACTION_BOND_STATE_CHANGED at BluetoothReceiver.
                    mBluetoothDevice.createBond();
                } else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    //连接设备
                    BleManager.getInstance().connect(device, bleGattCallback);
                    // Prevents showing the dialog twice; onConnectSuccess and onConnectFail
                    // dismiss it.
                    if(!progressDialog.isShowing()){
                        progressDialog.setMessage("正在连接...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            }
        }
    };
    private BluetoothReceiver bluetoothReceiver;
    private SimpleDateFormat simpleDateFormat;
    /**
     * Grows by one entry per heart-rate sample, parallel to the chart's x values.
     */
    private List<String> systemTimeList;
    /**
     * Task and timer for the periodic sensor-position read; created in startLocationTimer,
     * cancelled and nulled in stopLocationTimer.
     */
    private TimerTask locationTimerTask;
    private Timer locationTimer;
    private IntentFilter intentFilter;
    /**
     * Last parsed heart rate; the UI runnable reads it after parsing.
     */
    private int hrmValue;

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                // Bond changes act only on the device picked in the scan dialog, the one the
                // broadcast carries; the state is read from mBluetoothDevice.
                if (mBluetoothDevice != null && mBluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                    // Once bonding completes, connection starts the same way as for an already
                    // bonded device in scanCallback. A drop back to BOND_NONE gets no action.
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        //设备已经绑定此时客户端可以连接设备
                        LogUtils.showToast("设备绑定成功,开始连接",HrmActivity.this);
                        BleManager.getInstance().connect(mDevice,bleGattCallback);
                        if(!progressDialog.isShowing()){
                            progressDialog.setMessage("正在连接...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                        //设备绑定过程中
                        LogUtils.showToast("设备绑定中...",HrmActivity.this);
                    }
                }
            }
        }
    }

    /**
     * 连接设备回调
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            LogUtils.d("开始连接...");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            LogUtils.d("连接失败...");
            isConnect = false;
            progressDialog.dismiss();
            connectBt.setText("连接设备");
            LogUtils.showToast("连接失败",HrmActivity.this);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtils.d("连接成功...");
            isConnect = true;
            progressDialog.dismiss();
            connectBt.setText("断开连接");
            mDevice = bleDevice;
            setCharacteristic(bleDevice);
            LogUtils.showToast("连接成功",HrmActivity.this);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            isConnect = false;
            stopLocationTimer();
            connectBt.setText("连接设备");
            LogUtils.d("断开连接");
            LogUtils.showToast("断开连接",HrmActivity.this);
        }
    };

    /**
     * 开启通知回调
     */
    private BleNotifyCallback notifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            LogUtils.d("打开通知成功...");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            LogUtils.d("打开通知失败...");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("心率值：" + Convert.byteArrayToHexStr(data));
            hrmValueOperator(data);
        }
    };

    /**
     * 读取位置回调
     */
    private BleReadCallback locationReadCallback = new BleReadCallback() {
        @Override
        public void onReadSuccess(byte[] data) {
            LogUtils.d("位置值：" + Convert.byteArrayToHexStr(data));
            getBodySensorLocation(data);
        }

        @Override
        public void onReadFailure(BleException exception) {
            LogUtils.d("读取失败...");
        }
    };

    /**
     * 读取电量回调
     */
    private BleReadCallback BatteryReadCallback = new BleReadCallback() {
        @Override
        public void onReadSuccess(byte[] data) {
            LogUtils.d("电量值：" + Convert.byteArrayToHexStr(data));
            getBatteryValue(data);
        }

        @Override
        public void onReadFailure(BleException exception) {
            LogUtils.d("读取失败...");
        }
    };

    /**
     * Battery notifications use the same handler as the read, so either updates the battery view.
     */
    private BleNotifyCallback batteryNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            LogUtils.d("打开通知成功...");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            LogUtils.d("打开通知失败...");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("电量值：" + Convert.byteArrayToHexStr(data));
            getBatteryValue(data);
        }
    };

    /**
     * Walks every discovered service. Heart Rate: subscribe to measurements, read position once
     * and start the re-read timer. Battery: read the level, then subscribe to its changes. The
     * sleeps put 50 to 100 ms gaps between consecutive GATT requests; with both characteristics
     * present each matching service adds 250 ms of sleeping, and a battery service without its
     * characteristic adds 100 ms.
     */
    private void setCharacteristic(BleDevice bleDevice) {
        List<BluetoothGattService> ServicesList = BleManager.getInstance().getBluetoothGattServices(bleDevice);
        for (BluetoothGattService bluetoothGattService : ServicesList){
            // compareTo of zero means the UUIDs are equal.
            if (bluetoothGattService.getUuid().compareTo(HeartRateUUID) == 0){
                //找到心率服务
                threadSleep(50);
                heartRateMeasurement = bluetoothGattService.getCharacteristic(HeartRateMeasurementUUID);
                if(heartRateMeasurement != null){
                    //打开通知
                    BleManager.getInstance().notify(bleDevice,HeartRateUUID.toString(),HeartRateMeasurementUUID.toString(),notifyCallback);
                }
                threadSleep(100);
                bodySensorLocation = bluetoothGattService.getCharacteristic(BodySensorLocationUUID);
                if(bodySensorLocation != null){
                    //读取
                    BleManager.getInstance().read(bleDevice,HeartRateUUID.toString(),BodySensorLocationUUID.toString(),locationReadCallback);
                    // The timer runs only when the position characteristic exists.
                    startLocationTimer(true, bleDevice);
                }
                threadSleep(100);
            }else{
                if(bluetoothGattService.getUuid().compareTo(BatteryServiceUUID) == 0){
                    batteryLevel = bluetoothGattService.getCharacteristic(BatteryLevelUUID);
                    if(batteryLevel != null){
                        threadSleep(50);
                        //读取电量
                        BleManager.getInstance().read(bleDevice, BatteryServiceUUID.toString(), BatteryLevelUUID.toString(), BatteryReadCallback);
                        threadSleep(100);
                        //开启通知
                        BleManager.getInstance().notify(bleDevice, BatteryServiceUUID.toString(), BatteryLevelUUID.toString(), batteryNotifyCallback);
                    }
                    threadSleep(100);
                }
            }
        }
    }

    /**
     * 开启计时器，定时读取测量位置
     */
    private void startLocationTimer(Boolean enable,BleDevice device) {
        if(locationTimer == null){
            locationTimer = new Timer();
        }
        if(locationTimerTask == null){
            locationTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if(enable == true){
                        BleManager.getInstance().read(device, HeartRateUUID.toString(), BodySensorLocationUUID.toString(), locationReadCallback);
                    }
                }
            };
        }
        if(locationTimer != null && locationTimerTask != null){
            if(!isTimer){
                isTimer = true;
                locationTimer.schedule(locationTimerTask,5000,10000);
            }
        }
    }

    /**
     * 停止计时器
     */
    private void stopLocationTimer() {
        // A cancelled Timer cannot schedule again, so both objects are nulled and rebuilt on the
        // next start.
        isTimer = false;
        if(locationTimer != null){
            locationTimer.cancel();
            locationTimer = null;
        }
        if(locationTimerTask != null){
            locationTimerTask.cancel();
            locationTimerTask = null;
        }
    }
    /**
     * 线程延时函数
     */
    private void threadSleep(long time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 断开连接
     */
    private void disconnect() {
        // With no device the BLE call is skipped, but the timer is still stopped.
        if(mDevice != null){
            BleManager.getInstance().disconnect(mDevice);
        }
        stopLocationTimer();
    }

    /**
     * 获取电池状态
     */
    private void getBatteryValue(byte[] data) {
        // Battery Level is a single byte from 0 to 100, so 0x4B shows as 75%. The update is posted
        // to the UI thread so this works from any calling thread.
        byte battery = data[0];
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                batteryView.setPower(battery);
                hrm_battery.setText(" " + String.valueOf(battery) + "%");
            }
        });
    }

    /**
     * 获取测量位置
     */
    private void getBodySensorLocation(byte[] data) {
        LogUtils.d("测量位置:" + Convert.byteArrayToHexStr(data));
        String finalBody = "";
        // Body Sensor Location codes 0 to 6 map to these names; any other byte leaves the text
        // empty.
        switch (data[0]){
            case 0:
                finalBody = "Other";
                break;
            case 1:
                finalBody = "Chest";
                break;
            case 2:
                finalBody = "Wrist";
                break;
            case 3:
                finalBody = "Finger";
                break;
            case 4:
                finalBody = "Hand";
                break;
            case 5:
                finalBody = "Earlobe";
                break;
            case 6:
                finalBody = "Foot";
                break;
            default:
                break;
        }
        final String body = finalBody;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hrm_position.setText(body);
            }
        });
    }

    /**
     * 分析心率值
     */
    private void hrmValueOperator(byte[] data) {
        // Bit 0 of the flags byte selects the value format: Convert.JudgeBitIsOne returning 0
        // takes the 8-bit path, 1 the 16-bit path. Any other return keeps the previous hrmValue,
        // which is plotted again.
        int flag = Convert.JudgeBitIsOne(data[0],0);
        if(flag == 0){
            //八位数据（无符号）
            hrmValue = data[1] & 0xFF;
            valueUnit = "心率值(BPM)：";
        }else{
            if(flag == 1){
                //十六位数据
                byte[] b = new byte[4];
                // The two value bytes go to the start of a zeroed four-byte buffer handed to
                // Convert.byte2int.
                System.arraycopy(data,1,b,0,2);
                hrmValue = Convert.byte2int(b);
                valueUnit = "心率值(BPM)：";
            }
        }
        LogUtils.d("心率值：" + String.valueOf(hrmValue));
        addEntry(hrmValue);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hrm_unit.setText(valueUnit);
                hrm_value.setText(String.format(Locale.getDefault(), "%d", hrmValue));
            }
        });
    }
    // ------------------------------折线图表相关-------------------------------------
    //方法初始化线性图表
    private void initLineChart() {
        // Styling and axes are set up before setLineChart builds the data objects that addEntry
        // fills.
        mLineChart.animateXY(2000, 2000);//数据显示动画
        Description description = new Description();
        description.setText("心率记录");
        mLineChart.setDescription(description);
        Legend legend = mLineChart.getLegend();
        legend.setTextColor(Color.BLACK);//图例颜色
        setLineChartAttribute();
        setXAxis();
        setYAxis();
        //设置初始的折线图
        setLineChart();
    }

    private void setLineChartAttribute() {
        //设置可触摸
        mLineChart.setTouchEnabled(true);
        //设置可拖动
        mLineChart.setDragEnabled(true);
        //设置可缩放
        mLineChart.setScaleEnabled(true);
        //设置只能x轴或者y轴进行放大缩放，而不是同时进行
        mLineChart.setPinchZoom(false);
        mLineChart.setNoDataText("暂无心率数据");//没有数据时显示的文字
        //禁止双击放大
        mLineChart.setDoubleTapToZoomEnabled(false);
        //拖拽时不高亮数据点
        mLineChart.setHighlightPerDragEnabled(false);
        //关闭拖拽后的减速惯性
        mLineChart.setDragDecelerationEnabled(false);
        //设置拖拽减速摩擦系数，范围0-1
        mLineChart.setDragDecelerationFrictionCoef(0.99f);
    }

    private void setXAxis() {
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setEnabled(true);//设置轴的启用或禁用
        xAxis.setDrawAxisLine(true);//设置x轴线是否可见
        xAxis.setDrawGridLines(true);//设置X轴上网格竖线是否可见
        xAxis.setDrawLabels(true);//设置X轴值是否可见
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//设置X轴的位置（默认在上方）
        xAxis.setGranularity(1f);//设置间隔单位为1
        xAxis.setTextSize(10);//设置轴标签的文字大小
        xAxis.setTextColor(Color.BLACK);//设置轴标签文字颜色
        xAxis.enableGridDashedLine(10f, 10f, 0f);//启用网格线（虚线）
        xAxis.setAvoidFirstLastClipping(true);  //设置x轴避免第一个和最后一个不完整现象
        xAxis.setLabelRotationAngle(0f);//设置轴标签旋转角度，设置0无旋转
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // x is an entry index matching the label index, so x=3 shows the fourth sample's
                // seconds; the modulo wraps any larger index back into the list.
                return systemTimeList.get((int)value % systemTimeList.size());
            }
        });

    }

    private void setYAxis() {
        YAxis axisRight = mLineChart.getAxisRight();
        axisRight.setEnabled(false); //不显示右侧y轴

        YAxis axisLeft = mLineChart.getAxisLeft();
        axisLeft.setDrawAxisLine(true);//设置y轴线是否可见
        axisLeft.setDrawGridLines(false);
        axisLeft.setDrawZeroLine(true);//绘制y轴0值线
        axisLeft.setDrawGridLines(true);  //设置左侧Y轴方向的网格横线
        axisLeft.setDrawLabels(true);//设置左侧Y轴数据是否可见
        // The axis stays at 60 to 100 bpm and does not stretch to fit readings outside that range.
        axisLeft.setAxisMinimum(60f);   //设置y轴最小值
        axisLeft.setAxisMaximum(100f);//设置Y轴最大值
        // Five labels across the 40 bpm range give 10 bpm steps: 60, 70, 80, 90, 100.
        axisLeft.setLabelCount(5);//设置Y轴标签数量
        axisLeft.setTextSize(10);//设置Y轴文字大小
        axisLeft.setTextColor(Color.BLACK);//设置y轴文字颜色
        // "#" formats the value as a whole number, so 72.0 becomes "72 bpm".
        final DecimalFormat mFormat = new DecimalFormat("#");//保留整数
        axisLeft.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return mFormat.format(value) + " bpm";  //给Y轴的数据后面加上 bpm
            }
        });
    }

    //初始化折线数据集
    private void setLineChart() {
        // LineData is built once; the data set is rebuilt on each call and attached by addEntry
        // when it has no entries.
        if (mlineData == null) {
            mlineData = new LineData();
            //设置可触摸
            mLineChart.setTouchEnabled(true);
            mlineData.setValueTextColor(Color.BLACK);    //设置数据字体颜色
            mLineChart.setNoDataText("暂无心率数据");
        }
        mlineDataSet = new LineDataSet(null,"心率记录");
        mlineDataSet.setCircleColor(Color.BLACK);    //设置点的颜色
        mlineDataSet.setCircleRadius(2f);//点的显示大小
        mlineDataSet.setDrawCircleHole(false);
        mlineDataSet.setColor(Color.BLACK);  //设置折线的颜色
        mlineDataSet.setValueTextSize(0f);//设置数据显示文字大小为0
    }

    private void addEntry(int hrmValue) {
        // The empty data set is attached on the first sample only, so it is never added twice.
        if(mlineDataSet.getEntryCount() == 0){
            mlineData.addDataSet(mlineDataSet);
        }
        mLineChart.setData(mlineData);
        systemTimeList.add(simpleDateFormat.format(System.currentTimeMillis()));
        // x is the entry count before adding, so x runs 0, 1, 2 and stays aligned with the label
        // just appended.
        Entry entry = new Entry(mlineDataSet.getEntryCount(), hrmValue);
        mlineData.addEntry(entry, 0);
        mlineData.notifyDataChanged();//刷新数据
        mLineChart.notifyDataSetChanged();//刷新显示
        //显示多少个数据
        mLineChart.setVisibleXRangeMaximum(5f);
        //设置最新数据移动到可见区域
        mLineChart.moveViewToX(mlineData.getEntryCount() - 5);
    }
    // ------------------------------End-------------------------------------

    /**
     * 子线程打开Toast
     */
    private void threadShowToast(String str){
        // Posts the toast to the UI thread so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HrmActivity.this,str,Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void onDestroy() {
        // This pairs with registerReceiver in initBroadcast. disconnect() also cancels the timer,
        // so no reads run after the activity is gone.
        unregisterReceiver(bluetoothReceiver);
        disconnect();  //断开连接
        super.onDestroy();
    }
}
