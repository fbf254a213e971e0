/*
 * An Android screen that finds a running sensor over Bluetooth Low Energy, connects to it and
 * shows its speed, cadence, stride length, total distance, motion status and mounting position.
 * The connect button starts a chain: getBluetoothPermission checks permissions for the SDK level,
 * checkBluetoothAndScan makes sure the adapter is on, and startScan opens a ScanDialog whose
 * choice arrives in scanCallback. Unbonded devices are bonded first, and BluetoothReceiver
 * connects once bonding ends. After connection, setCharacteristic subscribes to measurement
 * notifications, which setRscValue parses, and reads the position once and then on a timer.
 * isConnect and the timer fields are shared by the callbacks, disconnect and the back handling.
 */
package com.zenmerel.toolbox.RSC;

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
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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

import io.reactivex.functions.Consumer;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class RscActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private BluetoothAdapter bluetoothAdapter;
    private Button connect;
    private IntentFilter intentFilter;
    private ProgressDialog progressDialog;
    private ActivityResultLauncher<Intent> enableBluetooth;
    private BluetoothReceiver bluetoothReceiver;
    /**
     * Request code checked in onActivityResult; the Bluetooth enable prompt itself goes through
     * the enableBluetooth launcher.
     */
    private final int REQUEST_ENABLE_BLUETOOTH = 10;
    /**
     * Platform device behind mDevice, kept so the bond broadcast can be matched to the device
     * picked in the scan.
     */
    private BluetoothDevice mBluetoothDevice;
    private PrivacyBlurNotifier privacyBlurNotifier;
    private ActivityResultLauncher<String[]> requestBluetoothGroup;

    /**
     * Service and characteristic UUIDs matched against the connected device's GATT services in
     * setCharacteristic and passed as strings to BleManager notify and read calls.
     */
    private final UUID rscServiceUUID = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
    private final UUID rscMeasurementUUID = UUID.fromString("00002A53-0000-1000-8000-00805f9b34fb");
    private final UUID sensorLocationUUID = UUID.fromString("00002A5D-0000-1000-8000-00805f9b34fb");

    /**
     * Set when the matching service is found; only checked for null before subscribing or reading.
     */
    private BluetoothGattCharacteristic rscMeasurement;
    private BluetoothGattCharacteristic sensorLocation;

    /**
     * True while locationTimerTask is scheduled, so startLocationTimer never schedules the same
     * task twice.
     */
    private boolean isTimer = false;
    /**
     * Set by the GATT callbacks, not by the button; setBack and the button listener decide from it
     * whether a device is connected.
     */
    private boolean isConnect = false;

    private TextView text_status;       // 状态：行走、跑步、不动
    private TextView text_speed;        // 瞬时速度
    private TextView text_cadence;      // 节拍
    private TextView text_length;       // 步长
    private TextView text_distance;     // 总距离
    private TextView text_position;     // 传感器安装位置
    /**
     * Last parsed values; kept between notifications, so a packet without the stride or distance
     * field leaves the earlier value on screen.
     */
    private double speed;
    private int cadence;
    private int length;
    private int distance;
    /**
     * Motion text shown in text_status; the UI runnable reads this field when it runs, not a
     * captured copy.
     */
    private String Status;

    /**
     * Timer for repeated position reads; cancelled and set to null by stopLocationTimer, so the
     * next start builds a new one.
     */
    private Timer locationTimer;
    private TimerTask locationTimerTask;
    /**
     * Device picked in the scan; disconnect only calls BleManager when it is set.
     */
    private BleDevice mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsc_activity_layout);

        // setStatusBarColor exists only from API 21, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(0xFF00A9CE);
        }

        // initControls must come before setConnectBtListener, which uses the connect button, and
        // initVariable must come before initBroadcast, which registers the receiver it creates.
        initLayout();
        initControls();
        initVariable();
        initBroadcast();
        setConnectBtListener();
        // The activity result launchers are registered here, during onCreate, before any button
        // press can launch them.
        registerIntent();
    }

    // 控件声明
    private void initControls() {
        connect = findViewById(R.id.rsc_connect);
        text_status = findViewById(R.id.status);
        text_speed = findViewById(R.id.speed);
        text_cadence = findViewById(R.id.cadence);
        text_length = findViewById(R.id.length);
        text_distance = findViewById(R.id.totalDistance);
        text_position = findViewById(R.id.position);
    }

    private void initVariable() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        progressDialog = new ProgressDialog(this);
        bluetoothReceiver = new BluetoothReceiver();
        // Shared notifier used by showPrivacyNotice to show and close the permission explanation
        // overlay.
        privacyBlurNotifier = PrivacyBlurNotifier.getInstance(this);
    }

    // toolbar配置
    private void initLayout() {
        toolbar = findViewById(R.id.rsc_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("跑步");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    private void initBroadcast() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Only bond state changes are received; the receiver is unregistered in onDestroy.
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    /*
        返回监听
     */
    @Override
    public void onBackPressed() {
        // Back goes through the same confirm-before-disconnect path as the toolbar home button.
        setBack();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any menu item returns true, but only the home item acts.
        if (item.getItemId() == android.R.id.home) {
            setBack();
        }
        return true;
    }


    /**
     * 注册蓝牙请求意图
     */
    private void registerIntent() {
        // Result of the system enable Bluetooth prompt; the adapter is checked again on RESULT_OK
        // before scanning, and any other outcome only shows a toast.
        enableBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    // 注册蓝牙返回值回调
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            startScan();
                        } else {
                            LogUtils.showToast("蓝牙未打开，不支持服务", RscActivity.this);
                        }
                    } else {
                        LogUtils.showToast("蓝牙未打开，不支持服务", RscActivity.this);
                    }
                });

        // 获取蓝牙权限   SDK >=31
        requestBluetoothGroup = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    // If the result map lacks any of the three permissions, as from a cancelled
                    // request, only the notice is closed.
                    if (permissions.get(Manifest.permission.BLUETOOTH_CONNECT) != null
                            && permissions.get(Manifest.permission.BLUETOOTH_SCAN) != null
                            && permissions.get(Manifest.permission.BLUETOOTH_ADVERTISE) != null) {
                        // Each value is a Boolean, so equals(true) compares against the boxed
                        // true; a scan starts only if all three were granted.
                        if (Objects.requireNonNull(permissions.get(Manifest.permission.BLUETOOTH_CONNECT)).equals(true)
                                && Objects.requireNonNull(permissions.get(Manifest.permission.BLUETOOTH_SCAN)).equals(true)
                                && Objects.requireNonNull(permissions.get(Manifest.permission.BLUETOOTH_ADVERTISE)).equals(true)) {
                            // The notice opened in getBluetoothPermission is closed on every
                            // branch, granted or not.
                            showPrivacyNotice(false, false);
                            checkBluetoothAndScan();
                        } else {
                            showPrivacyNotice(false, false);
                            LogUtils.showToast("蓝牙权限未授予，不支持服务", RscActivity.this);
                        }
                    } else {
                        showPrivacyNotice(false, false);
                    }

                });
    }

    private void setBack() {
        // Without a connection the screen closes at once; otherwise the user must confirm, and
        // cancelling leaves the screen and connection as they are.
        if (!isConnect) {
            finish();
        } else {
            MessageDialog.newInstance().show(RscActivity.this, "提示", "当前已连接设备,是否断开设备并退出?", true, new MessageDialog.MessageDialogCallback() {
                @Override
                public void onConfirmClick() {
                    // disconnect runs before finish so the link and timer are stopped while the
                    // activity still exists.
                    disconnect();
                    finish();
                }

                @Override
                public void onCancelClick() {

                }
            });
        }
    }

    // 设置蓝牙连接按钮的点击监听
    private void setConnectBtListener() {
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the label and isConnect must agree; the labels are switched in the GATT
                // callbacks, so a tap during connecting matches neither branch.
                if (connect.getText().equals("连接设备") && !isConnect) {
                    setDeviceConnect();
                } else if (connect.getText().equals("断开连接") && isConnect) {
                    disconnect();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK the whole permission chain runs again, not just the scan.
                getBluetoothPermission();
            } else if (resultCode == RESULT_CANCELED) {
                LogUtils.showToast("蓝牙未打开，不支持服务", RscActivity.this);
            }
            return;
        }
    }

    /*------------------- 连接逻辑 --------------------*/
    // 设置设备连接
    private void setDeviceConnect() {
        getBluetoothPermission();
    }

    private void checkBluetoothAndScan() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startScan();
        } else {
            // The result of this prompt is handled in the enableBluetooth callback registered in
            // registerIntent.
            enableBluetooth.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    // 启动扫描
    private void startScan() {
        // The dialog cannot be cancelled by touch or back; the chosen device comes back through
        // scanCallback.
        ScanDialog scanDialog = new ScanDialog(this, "RSC");
        scanDialog.setmScanCallback(scanCallback);
        scanDialog.setCancelable(false);
        scanDialog.show();
    }

    private void getBluetoothPermission() {
        // Below Android 12 BLE scanning needs location permission; from Android 12 on the three
        // Bluetooth runtime permissions are asked instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };

            if (checkBLEPermissions()) {
                checkBluetoothAndScan();
            } else {
                // The location notice is shown before the request and closed in the result
                // consumer.
                showPrivacyNotice(true, true);
                //  获取定位权限
                RxPermissions permission = new RxPermissions(this);
                // requestEachCombined emits one Permission for the whole set, granted only if
                // every permission in it was granted.
                permission.requestEachCombined(permissions).subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        showPrivacyNotice(false, true);
                        if (permission.granted) {
                            checkBluetoothAndScan();
                        } else {
                            // When the system will not show a rationale, asking again will not
                            // prompt, so the toast points to Settings; otherwise the denial is
                            // silent.
                            if (!permission.shouldShowRequestPermissionRationale) {
                                LogUtils.showToast("未获取到权限，可前往“设置”中打开", RscActivity.this);
                            }
                        }
                    }
                });
            }
        } else {
            // 获取蓝牙相关权限
            if (hasPermission(Manifest.permission.BLUETOOTH_CONNECT) &&
                    hasPermission(Manifest.permission.BLUETOOTH_SCAN) &&
                    hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE)) {
                checkBluetoothAndScan();
            } else {
                // 动态申请 BLUETOOTH_CONNECT、BLUETOOTH_SCAN、BLUETOOTH_ADVERTISE 权限
                requestBluetoothGroup.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE});
                showPrivacyNotice(true, false);
            }
        }
    }

    private boolean checkBLEPermissions() {
        // Both coarse and fine location must be granted.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasPermission(String permission) {
        // 检查是否有蓝牙权限
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // 显示/关闭隐私弹框的内容
    private void showPrivacyNotice(boolean isShown, boolean location) {
        // isShown chooses show or close; location picks the location message or the Bluetooth scan
        // message, and is ignored when closing.
        if (isShown) {        // 开启隐私弹框
            if (location) {
                privacyBlurNotifier.showPrivacyNotice(getResources().getString(R.string.permission_title), getResources().getString(R.string.location_message));
            } else {
                privacyBlurNotifier.showPrivacyNotice(getResources().getString(R.string.permission_title), getResources().getString(R.string.ble_scan_message));
            }
        } else {           // 关闭隐私弹框
            privacyBlurNotifier.closePrivacyNotice();
        }
    }

    // 扫描回调
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void connectDevice(BleDevice bleDevice) {
            if (bleDevice != null) {
                mDevice = bleDevice;
                mBluetoothDevice = mDevice.getDevice();
                // An unbonded device is bonded first and connected later by BluetoothReceiver; a
                // device already bonding is left for that receiver too.
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    mBluetoothDevice.createBond();
                } else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    BleManager.getInstance().connect(bleDevice, bleGattCallback);
                    // The guard keeps a second show when a connect is already in progress.
                    if (!progressDialog.isShowing()) {
                        progressDialog.setMessage("正在连接...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            }
        }
    };

    /*--------------- 蓝牙广播监听 ----------------*/
    // 蓝牙设备变化监听
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The bond state is checked on the device chosen in the scan, when the broadcast
            // carries that device.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                if (mBluetoothDevice != null && mBluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                    // getBondState is read from the stored device, which reports its current state
                    // after the change.
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        LogUtils.showToast("设备绑定成功,开始连接", RscActivity.this);
                        BleManager.getInstance().connect(mDevice, bleGattCallback);
                        if (!progressDialog.isShowing()) {
                            progressDialog.setMessage("正在连接...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                        LogUtils.showToast("设备绑定中...", RscActivity.this);
                    }
                }
            }
        }
    }


    /*-------------------- 蓝牙连接 ---------------------*/
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            LogUtils.d("开始连接...");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            LogUtils.d("连接失败...");
            // Failure resets the label to the connect text so the next tap starts a new attempt.
            isConnect = false;
            progressDialog.dismiss();
            connect.setText("连接设备");
            LogUtils.showToast("连接失败", RscActivity.this);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtils.d("连接成功...");
            isConnect = true;
            progressDialog.dismiss();
            connect.setText("断开连接");
            // Notifications and position reads are set up only after the connection callback.
            setCharacteristic(bleDevice);
            LogUtils.showToast("连接成功", RscActivity.this);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            isConnect = false;
            // The position timer is stopped on any disconnect, user-started or not, so it never
            // reads from a closed link.
            stopLocationTimer();
            connect.setText("连接设备");
            LogUtils.d("断开连接");
            LogUtils.showToast("断开连接", RscActivity.this);
        }
    };

    private void setCharacteristic(BleDevice bleDevice) {
        // Walks every discovered service and acts on each one whose UUID equals rscServiceUUID.
        for (BluetoothGattService service : BleManager.getInstance().getBluetoothGattServices(bleDevice)) {
            if (service.getUuid().compareTo(rscServiceUUID) == 0) {
                // Short pauses on the calling thread space out the notify and read requests sent
                // to BleManager.
                threadSleep(100);
                rscMeasurement = service.getCharacteristic(rscMeasurementUUID);
                if (rscMeasurement != null) {
                    BleManager.getInstance().notify(bleDevice, rscServiceUUID.toString(),
                            rscMeasurementUUID.toString(), notifyCallback);
                }
                threadSleep(200);
                sensorLocation = service.getCharacteristic(sensorLocationUUID);
                if (sensorLocation != null) {
                    BleManager.getInstance().read(bleDevice, rscServiceUUID.toString(),
                            sensorLocationUUID.toString(), readCallback);
                    // After the first read succeeds or fails, the timer keeps re-reading the
                    // position.
                    startLocationTimer(true, bleDevice);
                }
            }
        }
    }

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
            // Each notification is logged as hex and parsed in setRscValue.
            LogUtils.d("跑步值：" + Convert.byteArrayToHexStr(data));
            setRscValue(data);
        }
    };


    private void startLocationTimer(Boolean locationUpdate, BleDevice bleDevice) {
        // Timer and task are created lazily; stopLocationTimer nulls both, because a cancelled
        // Timer or TimerTask cannot be scheduled again.
        if (locationTimer == null) {
            locationTimer = new Timer();
        }
        if (locationTimerTask == null) {
            locationTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // locationUpdate is captured from the first call that creates the task; later
                    // calls with a different flag do not change it.
                    if (locationUpdate) {
                        BleManager.getInstance().read(bleDevice, rscServiceUUID.toString(),
                                sensorLocationUUID.toString(), readCallback);
                    }
                }
            };
        }
        if ((locationTimer != null) && (locationTimerTask != null)) {
            if (!isTimer) {
                isTimer = true;
                // First read after 5000 ms, then every 10000 ms, on the Timer's own thread.
                locationTimer.schedule(locationTimerTask, 5000, 10000);
            }
        }
    }

    private void stopLocationTimer() {
        // Cleared first so a later startLocationTimer schedules again with the fresh objects it
        // creates.
        isTimer = false;
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer = null;
        }

        if (locationTimerTask != null) {
            locationTimerTask.cancel();
            locationTimerTask = null;
        }
    }

    private void disconnect() {
        if (mDevice != null) {
            // The disconnect outcome arrives in bleGattCallback.onDisConnected, which also stops
            // the timer.
            BleManager.getInstance().disconnect(mDevice);
        }
        stopLocationTimer();
    }

    private void threadSleep(long mills) {
        try {
            // An interrupt only prints the stack trace; the method returns early and the caller
            // goes on.
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private BleReadCallback readCallback = new BleReadCallback() {
        @Override
        public void onReadSuccess(byte[] data) {
            LogUtils.d("位置值：" + Convert.byteArrayToHexStr(data));
            // The read result arrives off the UI thread path, so getSensorLocation posts the text
            // update with runOnUiThread.
            getSensorLocation(data);
        }

        @Override
        public void onReadFailure(BleException exception) {
            LogUtils.d("读取失败...");
        }
    };

    public void getSensorLocation(byte[] value) {
        // The label is worked out on the calling thread; only setText runs on the UI thread.
        String position = getRscPosition(value);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text_position.setText(position);
            }
        });

    }

    private void setRscValue(byte[] value) {
        // value[0] holds flag bits: bit 2 picks RUNNING when 1 or WALKING when 0, bit 0 marks a
        // stride field and bit 1 a distance field.
        int bit2 = Convert.JudgeBitIsOne(value[0], 2);
        if (bit2 == 0) {
            Status = "WALKING";
        } else if (bit2 == 1) {
            Status = "RUNNING";
        }

        // 瞬时速度
        byte[] speedBytes = new byte[4];
        // The two speed bytes go into the first two slots of a 4-byte buffer and Convert.byte2int
        // turns the buffer into an int.
        System.arraycopy(value, 1, speedBytes, 0, 2);
        // The int is divided by 256.0 through Convert.div, with 2 as its third argument; a
        // byte2int result of 512 gives 2.0.
        speed = Convert.div(Convert.byte2int(speedBytes), 256.0, 2);      // 单位m/s

        // 节拍（无符号字节）
        cadence = value[3] & 0xFF;
        LogUtils.d("速度：" + String.valueOf(speed) + " " + "节拍：" + String.valueOf(cadence));

        // 步长
        int index = 4;
        int bit0 = Convert.JudgeBitIsOne(value[0], 0);
        if (bit0 == 1) {
            byte[] lengthBytes = new byte[4];
            System.arraycopy(value, index, lengthBytes, 0, 2);
            length = Convert.byte2int(lengthBytes);
            // With stride present, distance starts at 6; without it, distance starts at 4.
            index += 2;
            LogUtils.d("步长：" + String.valueOf(length));
            // STANDING is chosen only when the stride field is present and speed, cadence and
            // stride are all zero; it overrides WALKING or RUNNING.
            if ((speed == 0) && (cadence == 0) && (length == 0)) {
                Status = "STANDING";
            }
        }

        // 总距离
        int bit1 = Convert.JudgeBitIsOne(value[0], 1);
        if (bit1 == 1) {
            byte[] distanceBytes = new byte[4];
            // Four distance bytes fill the whole buffer, unlike the two-byte fields.
            System.arraycopy(value, index, distanceBytes, 0, 4);
            distance = Convert.byte2int(distanceBytes);
            LogUtils.d("总距离：" + String.valueOf(distance));
        }

        // Copies are made so the runnable shows this packet's numbers even if another notification
        // changes the fields first.
        final double finalSpeed = speed;
        final int finalCadence = cadence;
        final int finalLength = length;
        final int finalDistance = distance;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text_speed.setText((finalSpeed) + " ");
                text_cadence.setText(finalCadence + " ");
                text_length.setText(finalLength + " ");
                text_distance.setText(finalDistance + " ");
                text_status.setText(Status);
            }
        });
    }

    private String getRscPosition(byte[] value) {
        // value[0] must exist; bytes 0 to 16 map to a named position, and anything else keeps this
        // default.
        String position = "— ";
        switch (value[0]) {
            case 0:
                position = "Other";
                break;
            case 1:
                position = "Top Of Shoe";
                break;
            case 2:
                position = "In Shoe";
                break;
            case 3:
                position = "Hip";
                break;
            case 4:
                position = "Front Wheel";
                break;
            case 5:
                position = "Left Crank";
                break;
            case 6:
                position = "Right Crank";
                break;
            case 7:
                position = "Left Pedal";
                break;
            case 8:
                position = "Right Pedal";
                break;
            case 9:
                position = "Front Hub";
                break;
            case 10:
                position = "Rear Dropout";
                break;
            case 11:
                position = "Chainstay";
                break;
            case 12:
                position = "Rear Wheel";
                break;
            case 13:
                position = "Rear Hub";
                break;
            case 14:
                position = "Chest";
                break;
            case 15:
                position = "Spider";
                break;
            case 16:
                position = "Chain Ring";
                break;
        }
        return position;
    }


    @Override
    protected void onDestroy() {
        // This pairs with registerReceiver in initBroadcast. disconnect() also stops the timer, so
        // it does not keep reading after the activity is gone.
        unregisterReceiver(bluetoothReceiver);
        disconnect();  //断开连接
        super.onDestroy();
    }
}
