/*
 * Connects to a Bluetooth cycling speed and cadence sensor and shows its speed, cadence, total
 * distance and position. The connect button runs a permission check (location before Android 12,
 * three Bluetooth permissions from 12 on), with a privacy notice while the request is open. It
 * then makes sure Bluetooth is on and opens the scan dialog. A picked device is bonded first if
 * needed, and BluetoothReceiver connects once bonding ends. The GATT callbacks set isConnect and
 * the button label, which the button and setBack read. setCharacteristic enables measurement
 * notifications and reads the position, and setCscValue computes speed and cadence from the
 * previous values in the last* fields.
 */
package com.zenmerel.toolbox.CSC;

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
import java.util.UUID;

/**
 * Holds one link at a time. mDevice and mBluetoothDevice are replaced on each non-null scan pick,
 * and isConnect changes only inside the GATT callbacks.
 */
public class CscActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private BluetoothAdapter bluetoothAdapter;
    private Button connect;
    private IntentFilter intentFilter;
    private ProgressDialog progressDialog;
    /**
     * Result of the system request to turn Bluetooth on. Its callback starts the scan only when
     * Bluetooth really ended up enabled.
     */
    private ActivityResultLauncher<Intent> enableBluetooth;
    private BluetoothReceiver bluetoothReceiver;
    private final int REQUEST_ENABLE_BLUETOOTH = 10;
    private BluetoothDevice mBluetoothDevice;
    private PrivacyBlurNotifier privacyBlurNotifier;
    /**
     * Android 12 permission request. Its result is a map from each requested permission to a
     * granted flag, read in registerIntent.
     */
    private ActivityResultLauncher<String[]> requestBluetoothGroup;

    /**
     * Standard Bluetooth 16-bit numbers in the base UUID: 0x1816 is the Cycling Speed and Cadence
     * service, 0x2A5B its CSC Measurement characteristic and 0x2A5D Sensor Location.
     */
    private final UUID cscServiceUUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    private final UUID cscMeasurementUUID = UUID.fromString("00002A5B-0000-1000-8000-00805f9b34fb");
    private final UUID sensorLocationUUID = UUID.fromString("00002A5D-0000-1000-8000-00805f9b34fb");

    /**
     * Looked up again after each successful connection. It stays null when the sensor's CSC
     * service has no such characteristic, and then that step is skipped.
     */
    private BluetoothGattCharacteristic cscMeasurement;
    private BluetoothGattCharacteristic sensorLocation;

    /**
     * True only from onConnectSuccess until onConnectFail or onDisConnected. The connect button
     * and setBack both branch on it.
     */
    private boolean isConnect = false;

    private TextView text_speed;        // 速度
    private TextView text_cadence;      // 踏频
    private TextView text_distance;     // 总距离
    private TextView text_position;     // 传感器安装位置

    /** 车轮周长（米） */
    private static final double WHEEL_CIRCUMFERENCE = 2.1;
    /** Sensor Location codes 0 to 16, named as on the running screen. */
    private static final String[] SENSOR_LOCATIONS = {"Other", "Top Of Shoe", "In Shoe", "Hip",
            "Front Wheel", "Left Crank", "Right Crank", "Left Pedal", "Right Pedal", "Front Hub",
            "Rear Dropout", "Chainstay", "Rear Wheel", "Rear Hub", "Chest", "Spider", "Chain Ring"};

    /** The previous measurement's revolutions and event times; -1 until one has come. */
    private long lastWheelRevolutions = -1;
    /**
     * Event times are 16-bit counts of 1/1024 s. They are kept as 0 to 65535 so that a difference
     * masked with 0xFFFF survives the wrap.
     */
    private int lastWheelEventTime;
    /**
     * Crank revolutions are a 16-bit count, so an int holds 0 to 65535 and leaves -1 free as the
     * mark for no previous measurement.
     */
    private int lastCrankRevolutions = -1;
    private int lastCrankEventTime;

    /**
     * Library handle of the device picked in the scan. Connect, notify, read and disconnect all
     * take it, while mBluetoothDevice is its platform device, used for bonding.
     */
    private BleDevice mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.csc_activity_layout);

        // setStatusBarColor exists only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(0xFF00A9CE);
        }

        // setConnectBtListener needs the button found by initControls, and initBroadcast registers
        // the receiver created by initVariable, so these calls keep this order.
        initLayout();
        initControls();
        initVariable();
        initBroadcast();
        setConnectBtListener();
        // registerForActivityResult must be called before the activity is started, so the
        // launchers are registered here in onCreate.
        registerIntent();
    }

    // 控件声明
    private void initControls() {
        connect = findViewById(R.id.csc_connect);
        text_speed = findViewById(R.id.csc_speed);
        text_cadence = findViewById(R.id.csc_cadence);
        text_distance = findViewById(R.id.csc_distance);
        text_position = findViewById(R.id.csc_position);
    }

    private void initVariable() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // One dialog is reused for every connection attempt. Both places that show it check
        // isShowing first, so a second attempt does not stack another dialog.
        progressDialog = new ProgressDialog(this);
        bluetoothReceiver = new BluetoothReceiver();
        privacyBlurNotifier = PrivacyBlurNotifier.getInstance(this);
    }

    // toolbar配置
    private void initLayout() {
        toolbar = findViewById(R.id.csc_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("骑行");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * The receiver stays registered until onDestroy. This lets a bond that completes after the
     * scan dialog is gone still start the connection.
     */
    private void initBroadcast() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    /*
        返回监听
     */
    @Override
    public void onBackPressed() {
        // Back goes through the same connected-state confirmation as the toolbar's up arrow.
        setBack();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setBack();
        }
        // Every menu item is reported as handled.
        return true;
    }


    /**
     * 注册蓝牙请求意图
     */
    private void registerIntent() {
        // Scanning starts only when the result is RESULT_OK and the adapter also reports enabled.
        // Every other outcome shows the same toast and stops there.
        enableBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    // 注册蓝牙返回值回调
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            startScan();
                        } else {
                            LogUtils.showToast("蓝牙未打开，不支持服务", CscActivity.this);
                        }
                    } else {
                        LogUtils.showToast("蓝牙未打开，不支持服务", CscActivity.this);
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
                        // All three Bluetooth permissions must be granted before scanning. The
                        // privacy notice shown during the request is closed on either outcome.
                        if (Objects.requireNonNull(permissions.get(Manifest.permission.BLUETOOTH_CONNECT)).equals(true)
                                && Objects.requireNonNull(permissions.get(Manifest.permission.BLUETOOTH_SCAN)).equals(true)
                                && Objects.requireNonNull(permissions.get(Manifest.permission.BLUETOOTH_ADVERTISE)).equals(true)) {
                            showPrivacyNotice(false, false);
                            checkBluetoothAndScan();
                        } else {
                            showPrivacyNotice(false, false);
                            LogUtils.showToast("蓝牙权限未授予，不支持服务", CscActivity.this);
                        }
                    } else {
                        showPrivacyNotice(false, false);
                    }

                });
    }

    private void setBack() {
        // While connected, leaving needs confirmation; cancelling keeps the activity open.
        if (!isConnect) {
            finish();
        } else {
            MessageDialog.newInstance().show(CscActivity.this, "提示", "当前已连接设备,是否断开设备并退出?", true, new MessageDialog.MessageDialogCallback() {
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

    // 设置蓝牙连接按钮的点击监听
    private void setConnectBtListener() {
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts on its label. These texts must match exactly what the GATT
                // callbacks set.
                if (connect.getText().equals("连接设备") && !isConnect) {
                    setDeviceConnect();
                } else if (connect.getText().equals("断开连接") && isConnect) {
                    // disconnect changes neither isConnect nor the label. Those switch back only
                    // when the library calls onDisConnected.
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
                getBluetoothPermission();
            } else if (resultCode == RESULT_CANCELED) {
                LogUtils.showToast("蓝牙未打开，不支持服务", CscActivity.this);
            }
            return;
        }
    }

    /*------------------- 连接逻辑 --------------------*/
    // 设置设备连接
    private void setDeviceConnect() {
        // Every connection attempt starts at the permission check. The Bluetooth-on check and the
        // scan follow from its success paths.
        getBluetoothPermission();
    }

    /**
     * Scanning needs Bluetooth on; otherwise the system enable dialog is launched and its result
     * resumes the scan.
     */
    private void checkBluetoothAndScan() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startScan();
        } else {
            enableBluetooth.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    // 启动扫描
    private void startScan() {
        // The chosen device comes back through scanCallback. With setCancelable(false), back and
        // outside touches do not close the dialog.
        ScanDialog scanDialog = new ScanDialog(this, "CSC");
        scanDialog.setmScanCallback(scanCallback);
        scanDialog.setCancelable(false);
        scanDialog.show();
    }

    private void getBluetoothPermission() {
        // Before Android 12, BLE scanning needs location permission. From Android 12 on, the
        // BLUETOOTH_CONNECT, SCAN and ADVERTISE runtime permissions are used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };

            if (checkBLEPermissions()) {
                checkBluetoothAndScan();
            } else {
                // The privacy notice explains the request while the system dialog is open, and it
                // is closed in the result callback.
                showPrivacyNotice(true, true);
                //  获取定位权限
                RxPermissions permission = new RxPermissions(this);
                // requestEachCombined emits one combined result, granted only if both location
                // permissions are granted.
                permission.requestEachCombined(permissions).subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        // The notice is closed first, whatever the result, before the result is
                        // acted on.
                        showPrivacyNotice(false, true);
                        if (permission.granted) {
                            checkBluetoothAndScan();
                        } else {
                            // No rationale and not granted means the permission was permanently
                            // denied, so the user is sent to Settings.
                            if (!permission.shouldShowRequestPermissionRationale) {
                                LogUtils.showToast("未获取到权限，可前往“设置”中打开", CscActivity.this);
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
                // launch returns before the system dialog answers, so the notice shown here is
                // still closed later by the result callback in registerIntent.
                showPrivacyNotice(true, false);
            }
        }
    }

    /**
     * Both location permissions must be held. If either one is missing, getBluetoothPermission
     * makes the combined request.
     */
    private boolean checkBLEPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called only on the Android 12 and later branch, where the platform checkSelfPermission is
     * available.
     */
    private boolean hasPermission(String permission) {
        // 检查是否有蓝牙权限
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // 显示/关闭隐私弹框的内容
    private void showPrivacyNotice(boolean isShown, boolean location) {
        // location only chooses the message text when showing. Closing ignores it.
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
            // A null pick leaves the previous device fields and any existing link untouched.
            if (bleDevice != null) {
                mDevice = bleDevice;
                mBluetoothDevice = mDevice.getDevice();
                // An unbonded device is bonded first and not connected here. BluetoothReceiver
                // connects once the bond state reaches BOND_BONDED. A device that is still bonding
                // is left to that receiver as well.
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    mBluetoothDevice.createBond();
                } else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    BleManager.getInstance().connect(bleDevice, bleGattCallback);
                    // The dialog is not cancelable, so it stays until onConnectSuccess or
                    // onConnectFail dismisses it.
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
                // BluetoothDevice.equals compares hardware addresses, so bond changes for any
                // other device are ignored.
                if (mBluetoothDevice != null && mBluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                    // The state is read again from the stored device, not from the broadcast's
                    // state extra. Both checks below therefore see the current bond state.
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        LogUtils.showToast("设备绑定成功,开始连接", CscActivity.this);
                        BleManager.getInstance().connect(mDevice, bleGattCallback);
                        if (!progressDialog.isShowing()) {
                            progressDialog.setMessage("正在连接...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                        LogUtils.showToast("设备绑定中...", CscActivity.this);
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

        // Resets the label to the text setConnectBtListener matches for connecting, so the next
        // click starts a fresh attempt.
        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            LogUtils.d("连接失败...");
            isConnect = false;
            progressDialog.dismiss();
            connect.setText("连接设备");
            LogUtils.showToast("连接失败", CscActivity.this);
        }

        // isConnect and the disconnect label are set together, so both conditions of the button's
        // second branch agree.
        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtils.d("连接成功...");
            isConnect = true;
            progressDialog.dismiss();
            connect.setText("断开连接");
            // setCharacteristic pauses 300 ms per matching service on this callback's thread
            // before the success toast shows.
            setCharacteristic(bleDevice);
            LogUtils.showToast("连接成功", CscActivity.this);
        }

        // Unlike disconnect, this leaves the stored revolutions and event times as they are.
        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            isConnect = false;
            connect.setText("连接设备");
            LogUtils.d("断开连接");
            LogUtils.showToast("断开连接", CscActivity.this);
        }
    };

    /**
     * Walks every discovered service and acts only on the CSC one. It enables notifications on CSC
     * Measurement first, then issues one read of Sensor Location, and a missing characteristic
     * just skips its step.
     */
    private void setCharacteristic(BleDevice bleDevice) {
        for (BluetoothGattService service : BleManager.getInstance().getBluetoothGattServices(bleDevice)) {
            if (service.getUuid().compareTo(cscServiceUUID) == 0) {
                // The pauses space out the GATT requests, one at a time as on the running screen.
                threadSleep(100);
                cscMeasurement = service.getCharacteristic(cscMeasurementUUID);
                if (cscMeasurement != null) {
                    BleManager.getInstance().notify(bleDevice, cscServiceUUID.toString(),
                            cscMeasurementUUID.toString(), notifyCallback);
                }
                threadSleep(200);
                sensorLocation = service.getCharacteristic(sensorLocationUUID);
                if (sensorLocation != null) {
                    BleManager.getInstance().read(bleDevice, cscServiceUUID.toString(),
                            sensorLocationUUID.toString(), readCallback);
                }
            }
        }
    }

    /**
     * Each notification's bytes go straight to setCscValue. Success or failure of enabling
     * notifications is only logged.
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
            LogUtils.d("骑行值：" + Convert.byteArrayToHexStr(data));
            setCscValue(data);
        }
    };

    /**
     * Speed and cadence come from the previous measurement, so a new link starts afresh.
     */
    private void disconnect() {
        // With no device picked yet there is nothing to close, but the stored values are still
        // cleared so the next link starts with no previous measurement.
        if (mDevice != null) {
            BleManager.getInstance().disconnect(mDevice);
        }
        lastWheelRevolutions = -1;
        lastCrankRevolutions = -1;
    }

    /**
     * An interrupt ends the pause early. The exception is printed and the caller carries on.
     */
    private void threadSleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private BleReadCallback readCallback = new BleReadCallback() {
        @Override
        public void onReadSuccess(byte[] data) {
            LogUtils.d("位置值：" + Convert.byteArrayToHexStr(data));
            // data[0] is a signed byte, so codes 128 to 255 come out negative and, like 17 to 127,
            // show the placeholder. For example, 0x0C is index 12, "Rear Wheel".
            String position = data[0] >= 0 && data[0] < SENSOR_LOCATIONS.length ? SENSOR_LOCATIONS[data[0]] : "— ";
            // The view is set through runOnUiThread so the update happens on the main thread
            // whatever thread delivers the read.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    text_position.setText(position);
                }
            });
        }

        @Override
        public void onReadFailure(BleException exception) {
            LogUtils.d("读取失败...");
        }
    };

    /**
     * Parses one CSC Measurement notification. Byte 0 holds flags: bit 0 means the cumulative wheel
     * revolutions (4 bytes) and the last wheel event time (2 bytes, 1/1024 s) follow, bit 1 that the
     * cumulative crank revolutions (2 bytes) and the last crank event time (2 bytes, 1/1024 s)
     * follow, after the wheel data. Speed and cadence come from the change since the previous
     * measurement; event times wrap at 65536, and one whose time did not move keeps the last value.
     */
    private void setCscValue(byte[] value) {
        // Fields follow the flags byte. index moves only past the parts the flags mark present, so
        // crank data starts at byte 7 with wheel data and at byte 1 without it.
        int index = 1;
        if (Convert.JudgeBitIsOne(value[0], 0) == 1) {
            byte[] revolutions = new byte[4];
            System.arraycopy(value, index, revolutions, 0, 4);
            // The mask keeps the 32-bit count unsigned: an int of -1 becomes 4294967295 instead of
            // a negative count.
            long wheelRevolutions = Convert.byte2int(revolutions) & 0xFFFFFFFFL;
            // Little-endian: bytes 0x00, 0x04 give 0x0400 = 1024 ticks, one second.
            int wheelEventTime = (value[index + 4] & 0xFF) | (value[index + 5] & 0xFF) << 8;
            index += 6;
            // Distance is the total revolutions times 2.1 m, so 1000 revolutions show as 2100.0.
            double distance = Convert.div(wheelRevolutions * WHEEL_CIRCUMFERENCE, 1, 2);
            // The mask handles the wrap: going from 65000 to 500 gives (500 - 65000) & 0xFFFF =
            // 1036 ticks, about 1.01 s.
            int time = (wheelEventTime - lastWheelEventTime) & 0xFFFF;
            // No speed is computed on the first measurement or when the time did not move, which
            // also avoids dividing by zero. For example, 2 revolutions in 1024 ticks give 2 × 2.1
            // × 1024 / 1024 = 4.2 m/s.
            if (lastWheelRevolutions >= 0 && time > 0) {
                // m/s = revolutions × circumference / (time / 1024)
                double speed = Convert.div((wheelRevolutions - lastWheelRevolutions) * WHEEL_CIRCUMFERENCE * 1024, time, 2);
                runOnUiThread(() -> text_speed.setText(speed + " "));
            }
            // The previous values are replaced even when no speed was computed, so the next
            // notification is measured from this one.
            lastWheelRevolutions = wheelRevolutions;
            lastWheelEventTime = wheelEventTime;
            runOnUiThread(() -> text_distance.setText(distance + " "));
            LogUtils.d("车轮圈数：" + wheelRevolutions + " 时间：" + wheelEventTime);
        }
        if (Convert.JudgeBitIsOne(value[0], 1) == 1) {
            // Little-endian, like the wheel fields. Bytes 0x10, 0x00 give 16 revolutions.
            int crankRevolutions = (value[index] & 0xFF) | (value[index + 1] & 0xFF) << 8;
            int crankEventTime = (value[index + 2] & 0xFF) | (value[index + 3] & 0xFF) << 8;
            int time = (crankEventTime - lastCrankEventTime) & 0xFFFF;
            // Revolutions also wrap at 65536, hence the mask: 65535 to 1 counts as 2. One
            // revolution in 1024 ticks gives 1 × 60 × 1024 / 1024 = 60 rpm.
            if (lastCrankRevolutions >= 0 && time > 0) {
                // rpm = revolutions × 60 / (time / 1024)
                int cadence = (int) Convert.div(((crankRevolutions - lastCrankRevolutions) & 0xFFFF) * 60 * 1024, time, 0);
                runOnUiThread(() -> text_cadence.setText(cadence + " "));
            }
            lastCrankRevolutions = crankRevolutions;
            lastCrankEventTime = crankEventTime;
            LogUtils.d("曲柄圈数：" + crankRevolutions + " 时间：" + crankEventTime);
        }
    }

    @Override
    protected void onDestroy() {
        // This pairs with registerReceiver in initBroadcast.
        unregisterReceiver(bluetoothReceiver);
        // Safe to call when no device was ever picked, since disconnect checks mDevice itself.
        disconnect();  //断开连接
        super.onDestroy();
    }
}
