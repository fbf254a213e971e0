/*
 * Connects this screen to a Bluetooth LE health thermometer and shows its temperature and battery
 * level. A tap on the connect button first checks runtime permissions, then checks that Bluetooth
 * is on, then opens a scan dialog. A picked device is bonded if needed, with the connect deferred
 * to the bond-state broadcast, and is then connected through BleManager. On success the battery
 * and thermometer services are looked up: the battery level is read and subscribed to, and
 * temperature measurements arrive by indication and are parsed into the views. The isConnect flag
 * and the selected device fields are shared by the button, the back handling, the GATT callbacks
 * and onDestroy.
 */
package com.zenmerel.toolbox.HTM;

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
import android.os.Handler;
import android.os.Looper;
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

public class HtmActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Button connect;
    private TextView value;
    private TextView batteryValue;
    private BatteryView batteryView;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code that onActivityResult matches; on RESULT_OK it restarts the permission check.
     */
    private final int REQUEST_ENABLE_BLUETOOTH = 10;
    /**
     * The four UUIDs are Bluetooth 16-bit assigned numbers on the standard base UUID: 0x1809 and
     * 0x180F are services, and 0x2A1C and 0x2A19 are their characteristics.
     */
    private final UUID HealthThermometerUUID = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    private final  UUID BatteryServiceUUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private final UUID TemperatureMeasurementUUID = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");
    private final UUID BatteryLevelUUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    /**
     * True only between onConnectSuccess and a failure or disconnect callback; the button handler
     * and setBack branch on it.
     */
    private boolean isConnect=false;
    private BluetoothReceiver bluetoothReceiver;
    private IntentFilter intentFilter;
    private BluetoothDevice mBluetoothDevice;
    private ProgressDialog progressDialog;
    private BleDevice mDevice;
    private TextView position;
    private TextView unit;
    private TextView time;
    private String valueUnit;
    /**
     * Flag bits of the last temperature packet; the UI runnable reads bit1 and bit2 to decide
     * which optional views to update.
     */
    private int bit0,bit1,bit2;
    /**
     * Timestamp of the last packet that carried one; it keeps its old value when a later packet
     * has no timestamp.
     */
    private int year,mon,day,hour,min,sec;
    /**
     * Position shown when a packet has the position flag; it keeps the last decoded value across
     * packets.
     */
    private String pos="— ";
    private BluetoothGattCharacteristic temperatureMeasurement;
    private BluetoothGattCharacteristic batteryLevel;
    private ActivityResultLauncher<Intent> enableBluetooth;
    private ActivityResultLauncher<String[]> requestBluetoothGroup;
    private PrivacyBlurNotifier privacyBlurNotifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.htm_activity_layout);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(0xFF00A9CE);
        }

        // initVariable must run before initBroadcast, because it creates the receiver that
        // initBroadcast registers; registerIntent also runs here, since activity-result launchers
        // have to be registered before the activity starts.
        initLayout();
        initControls();
        initVariable();
        initBroadcast();
        setConnectBtListener();
        registerIntent();
    }

    public void initLayout(){
        toolbar = findViewById(R.id.htm_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("健康温度计");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    public void initControls(){
        connect = findViewById(R.id.htm_connect);
        value = findViewById(R.id.htm_value);
        batteryValue = findViewById(R.id.htm_batteryValue);
        batteryView = findViewById(R.id.htm_battery);

        position = findViewById(R.id.htm_position);
        unit = findViewById(R.id.htm_unit);
        time = findViewById(R.id.htm_time);

        // Shared by the scan callback and the bond receiver, which both show it only when it is
        // not already showing; onConnectSuccess and onConnectFail dismiss it.
        progressDialog = new ProgressDialog(this);
    }

    /**
     * Only bond-state changes are received; BluetoothReceiver uses them to go on with a connect
     * after createBond. onDestroy unregisters it.
     */
    private void initBroadcast(){
        intentFilter=new IntentFilter();
        //绑定状态广播
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        this.registerReceiver(bluetoothReceiver,intentFilter);
    }


    public void initVariable(){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothReceiver = new BluetoothReceiver();
        privacyBlurNotifier = PrivacyBlurNotifier.getInstance(this);
    }

    @Override
    public void onBackPressed() {
        setBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation takes the same path as the back key, so a live connection is confirmed
        // before leaving. True is returned for every item, marking it handled.
        if (item.getItemId() == android.R.id.home) {
            setBack();
        }
        return true;
    }

    private void registerIntent(){
        // Result of the system enable-Bluetooth prompt. The adapter is checked again before
        // scanning, and both the refused and still-off cases show the same toast.
        enableBluetooth = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            startScan();
                        } else {
                            LogUtils.showToast("蓝牙未打开，不支持服务", this);
                        }
                    } else {
                        LogUtils.showToast("蓝牙未打开，不支持服务", this);
                    }
                });


        requestBluetoothGroup =  registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                map -> {
                    // Acts only when the result map contains all three permissions. An empty
                    // result, as from a cancelled request, only closes the notice.
                    if (map.get(Manifest.permission.BLUETOOTH_CONNECT) != null
                            && map.get(Manifest.permission.BLUETOOTH_SCAN) != null
                            && map.get(Manifest.permission.BLUETOOTH_ADVERTISE) != null) {
                        // Scanning starts only when all three are granted; in every branch the
                        // privacy notice shown at request time is closed.
                        if (Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_CONNECT)).equals(true)
                                && Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_SCAN)).equals(true)
                                && Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_ADVERTISE)).equals(true)) {
                            showPrivacyNotice(false, false);
                            checkBluetoothAndScan();
                        } else {
                            showPrivacyNotice(false, false);
                            LogUtils.showToast("蓝牙权限未授予，不支持服务", this);
                        }
                    } else {
                        showPrivacyNotice(false, false);
                    }
                });
    }

    /**
     * Without a connection the screen just finishes; otherwise a dialog asks first, and only
     * confirm disconnects and finishes, while cancel keeps the screen open.
     */
    public void setBack(){
        if(!isConnect){
            finish();
        }else {
            MessageDialog.newInstance()
                    .show(this, "提示", "当前已连接设备,是否断开设备并退出?", true, new MessageDialog.MessageDialogCallback() {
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

    public void setConnectBtListener(){
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action depends on both the label and isConnect. The GATT callbacks set the
                // label, so a tap while a connect is pending, with the label unchanged and
                // isConnect false, starts the permission check again.
                if(connect.getText().equals("连接设备")&& !isConnect){
                    setDeviceConnect();
                }
                else if(connect.getText().equals("断开连接")&& isConnect){
                    disconnect();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles results started with startActivityForResult and REQUEST_ENABLE_BLUETOOTH;
        // RESULT_OK goes back through the permission check rather than straight to scanning.
        if(requestCode==REQUEST_ENABLE_BLUETOOTH){
            if(resultCode==RESULT_OK){
                getBluetoothPermission();
            }else if(resultCode==RESULT_CANCELED){
                LogUtils.showToast("蓝牙未打开，不支持服务",HtmActivity.this);
            }
        }
    }

    private void setDeviceConnect(){
        getBluetoothPermission();
    }

    /**
     * Scans at once when the adapter is on; otherwise the request goes through the enableBluetooth
     * launcher, whose callback starts the scan.
     */
    private void checkBluetoothAndScan() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startScan();
        } else {
            enableBluetooth.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    private void startScan() {
        // The dialog cannot be dismissed by back or outside taps; a chosen device comes back
        // through scanCallback.connectDevice.
        ScanDialog dialog = new ScanDialog(this,"HTM");
        dialog.setmScanCallback(scanCallback);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void getBluetoothPermission() {
        // From Android 12 (API 31) scanning and connecting need the BLUETOOTH_* runtime
        // permissions; older versions need location permission for BLE scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean connectGranted = hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
            boolean scanGranted = hasPermission(Manifest.permission.BLUETOOTH_SCAN);
            boolean adverGranted = hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE);
            // If any one is missing, all three are requested together; the notice stays up until
            // requestBluetoothGroup's callback closes it.
            if (!connectGranted || !scanGranted || !adverGranted) {
                requestBluetoothGroup.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE});
                showPrivacyNotice(true, false);
                return;
            }
            checkBluetoothAndScan();
        } else {
            // Both location permissions must be held, as checkBLEPermissions tests.
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            if (checkBLEPermissions()) {
                checkBluetoothAndScan();
            } else {
                showPrivacyNotice(true, true);
                // requestEachCombined emits a single Permission for the whole set, granted only
                // when every one is granted. The notice is closed as soon as the answer arrives,
                // whatever it is.
                new RxPermissions(this).requestEachCombined(permissions).subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        showPrivacyNotice(false, true);
                        if (permission.granted) {
                            checkBluetoothAndScan();
                        } else if (!permission.shouldShowRequestPermissionRationale) {
                            LogUtils.showToast("未获取到权限，可前往“设置”中打开", HtmActivity.this);
                        }
                    }
                });
            }
        }
    }

    private boolean checkBLEPermissions() {
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * show=false always just closes the notice; with show=true, location picks the location text
     * over the Bluetooth scan text.
     */
    private void showPrivacyNotice(boolean show, boolean location) {
        if (show) {
            if (location) {
                privacyBlurNotifier.showPrivacyNotice(this.getResources().getString(R.string.permission_title), this.getResources().getString(R.string.location_message));
            } else {
                privacyBlurNotifier.showPrivacyNotice(this.getResources().getString(R.string.permission_title), this.getResources().getString(R.string.ble_scan_message));
            }
        } else {
            privacyBlurNotifier.closePrivacyNotice();
        }
    }

    /**
     * Called from onConnectSuccess. Each matching service gets its characteristic stored, and its
     * GATT requests are posted to the main looper. Services other than battery and thermometer are
     * skipped; a missing characteristic makes the posted runnable do nothing.
     */
    private void setCharacteristic(BleDevice bleDevice){
        List<BluetoothGattService> gattServices = BleManager.getInstance().getBluetoothGattServices(bleDevice);
        for (BluetoothGattService service : gattServices) {
            // UUID.compareTo returns 0 only for equal UUIDs, so this is an equality test.
            if (service.getUuid().compareTo(BatteryServiceUUID) == 0) {
                batteryLevel = service.getCharacteristic(BatteryLevelUUID);
                Handler handler = new Handler(Looper.getMainLooper());;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(batteryLevel!=null) {
                            // These pauses run inside the posted runnable on the main thread,
                            // spacing out the battery read and the notify request; the sleeps
                            // after each post block the thread that runs setCharacteristic.
                            threadSleep(50);
                            //读取电量
                            BleManager.getInstance().read(bleDevice, BatteryServiceUUID.toString(),BatteryLevelUUID.toString(),readCallback);
                            threadSleep(100);
                            //开启电量通知
                            BleManager.getInstance().notify(bleDevice, BatteryServiceUUID.toString(),BatteryLevelUUID.toString(),notifyCallback);
                        }
                    }
                });
                threadSleep(100);
            }
            else if (service.getUuid().compareTo(HealthThermometerUUID) == 0) {
                temperatureMeasurement = service.getCharacteristic(TemperatureMeasurementUUID);
                Handler handler = new Handler(Looper.getMainLooper());;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(temperatureMeasurement!=null) {
                            // Temperature Measurement is taken by indication, and each value
                            // arrives in indicateCallback.onCharacteristicChanged.
                            BleManager.getInstance().indicate(bleDevice, HealthThermometerUUID.toString(),TemperatureMeasurementUUID.toString(), indicateCallback);
                        }
                    }
                });
                threadSleep(100);
            }
        }
    }


    /**
     * Does nothing if no device was ever picked; the disconnect callback then resets isConnect and
     * the button label.
     */
    private void disconnect(){
        if(mDevice!= null){
            BleManager.getInstance().disconnect(mDevice);
        }
    }

    /**
     * Handling broadcasts
     * 广播处理
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Events for other devices are ignored by the equality check against the device picked
            // in the scan.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())){
                if(mBluetoothDevice!=null && mBluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))){
                    // Only a bond change of the stored device triggers this check, which reads
                    // its current bond state.
                    if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                        LogUtils.showToast("设备绑定成功,开始连接",HtmActivity.this);
                        BleManager.getInstance().connect(mDevice,bleGattCallback);
                        if (!progressDialog.isShowing()){
                            progressDialog.setMessage("正在连接...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }
                    // BOND_NONE after a failed bond gets no branch here, so no connect is started
                    // and no progress is shown.
                    if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING){
                        LogUtils.showToast("设备绑定中...",HtmActivity.this);
                    }
                }
            }
        }
    }

    public final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void connectDevice(BleDevice bleDevice) {
            if (bleDevice!=null){
                mDevice = bleDevice;
                mBluetoothDevice = bleDevice.getDevice();
                // createBond only starts pairing; the connect happens in BluetoothReceiver once
                // the bond-state broadcast reports BOND_BONDED.
                if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE){
                    //创建一个绑定
                    mBluetoothDevice.createBond();
                }else if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                    BleManager.getInstance().connect(bleDevice,bleGattCallback);
                    if (!progressDialog.isShowing()){
                        progressDialog.setMessage("正在连接...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            }
        }
    };

    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            LogUtils.d("开始连接...");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            LogUtils.d("连接失败...");
            isConnect=false;
            progressDialog.dismiss();
            connect.setText("连接设备");
            LogUtils.showToast("连接失败",HtmActivity.this);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtils.d("连接成功...");
            isConnect=true;
            progressDialog.dismiss();
            connect.setText("断开连接");
            setCharacteristic(bleDevice);
            LogUtils.showToast("连接成功",HtmActivity.this);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            isConnect=false;
            connect.setText("连接设备");
            LogUtils.d("断开连接");
            LogUtils.showToast("断开连接",HtmActivity.this);
        }

    };

    //开启温度通知
    private BleIndicateCallback indicateCallback=new    BleIndicateCallback() {
        @Override
        public void onIndicateSuccess() {
            LogUtils.d("打开通知成功...");
        }

        @Override
        public void onIndicateFailure(BleException exception) {
            LogUtils.d("打开通知失败...");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("温度值："+ Convert.byteArrayToHexStr(data));
            setTemperatureValue(data);
        }
    };

    //开启电量通知
    private BleNotifyCallback notifyCallback=new    BleNotifyCallback() {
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
            LogUtils.d("电量值："+ Convert.byteArrayToHexStr(data));
            getBatteryValue(data);
        }
    };

    //电量读取回调
    private BleReadCallback readCallback=new BleReadCallback() {
        @Override
        public void onReadSuccess(byte[] data) {
            LogUtils.d("电量值："+ Convert.byteArrayToHexStr(data));
            getBatteryValue(data);
        }

        @Override
        public void onReadFailure(BleException exception) {
            LogUtils.d("读取失败...");
        }
    };

    /**
     * Uses only the first byte, so an empty array throws. A level of 0–100 fits in a signed byte,
     * so it widens to the same int.
     */
    private void getBatteryValue(byte[] data){
        byte value = data[0];
        // runOnUiThread runs the update on the main thread whichever thread delivered the data;
        // value is captured before posting.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                batteryView.setPower(value);
                batteryValue.setText(" "+String.valueOf(value)+"%");
            }
        });
    }

    /**
     * Parses a Temperature Measurement packet: a flags byte, four temperature bytes, then an
     * optional 7-byte timestamp and an optional position byte. Results go to fields and then to
     * the views in one UI runnable.
     */
    private void setTemperatureValue(byte[] data){
        // 0 gives Celsius and 1 Fahrenheit; any other result leaves valueUnit as it was, from an
        // earlier packet or still null.
        bit0 = Convert.JudgeBitIsOne(data[0],0);
        if(bit0==0){
            valueUnit="℃";
        }else if(bit0==1){
            valueUnit="℉";
        }
        // The packet must have at least 5 bytes; a shorter one makes arraycopy throw before any
        // view changes.
        byte[] temper = new byte[4];
        //hex byte 索引 1 ~ 4
        System.arraycopy(data, 1, temper, 0, 4);
        //hex 转 float
        float temperature=getFloatValue(temper);
        byte index=5;
        bit1 = Convert.JudgeBitIsOne(data[0],1);
        if(bit1==1){
            //hex byte 索引 5 ~ 11
            byte[] year_b = new byte[4];
            // Only the two year bytes are copied; the upper two bytes of year_b stay zero before
            // byte2int converts it.
            System.arraycopy(data, index, year_b, 0, 2);
            year = Convert.byte2int(year_b);
            // Month through second are single signed bytes widened to int, so values up to 59 pass
            // through unchanged; with a timestamp the packet needs 12 bytes, and 13 if a position
            // follows.
            mon=data[7];
            day=data[8];
            hour=data[9];
            min=data[10];
            // index moves from 5 to 12 here, the first byte after the timestamp.
            index+=7;
            sec=data[11];
        }
        bit2 = Convert.JudgeBitIsOne(data[0],2);
        if(bit2==1){
            // The position byte is read at index, which is data[12] when a timestamp was parsed
            // and data[5] otherwise.
            pos=getMeasurementPosition(data,index);
        }
        // The runnable reads bit1 and bit2 from the fields, so the time and position views change
        // only for packets carrying them. The time shows without zero padding, e.g. 9:5:3.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //设置单位
                unit.setText(valueUnit);
                //设置温度值
                value.setText(String.valueOf(temperature));
                if(bit1==1) {
                    time.setText(year + "." + mon + "." + day + " — " + hour + ":" + min + ":" + sec);
                }
                if(bit2==1){
                    position.setText(pos);
                }
            }
        });
    }

    /**
     * Blocks the calling thread. An interrupt ends the pause early; it is logged and the thread's
     * interrupt status stays cleared.
     */
    private void threadSleep(long time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //字节转温度值
    private float getFloatValue(byte[] data){
        // Treats the four bytes as an IEEE-11073 FLOAT: bytes 0–2 hold the mantissa and byte 3 the
        // signed exponent. Clearing the exponent byte leaves only the mantissa, which is then
        // scaled by 10 to that exponent, so a mantissa of 367 with exponent -1 gives 36.7. Only
        // the copy in temper is changed, never the received packet.
        int exponent=data[3];
        data[3]=0;
        return (float)(Convert.byte2int(data)*Math.pow(10,exponent));
    }

    /**
     * Codes 1 to 9 map to body locations, e.g. 3 gives "Ear"; 0, negative bytes and anything above
     * 9 give "— ".
     */
    private String getMeasurementPosition(byte[] data,int index){
        String pos="— ";
        switch (data[index]){
            case 1:
                pos = "Armpit";
                break;
            case 2:
                pos = "Body";
                break;
            case 3:
                pos = "Ear";
                break;
            case 4:
                pos = "Finger";
                break;
            case 5:
                pos = "Gastrointestinal tract";
                break;
            case 6:
                pos = "Mouth";
                break;
            case 7:
                pos = "Rectum";
                break;
            case 8:
                pos = "Toe";
                break;
            case 9:
                pos = "Tympanum";
                break;
        }
        return pos;
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in initBroadcast, then disconnects the picked device, if
        // any, before the activity goes away.
        unregisterReceiver(bluetoothReceiver);
        disconnect();  //断开连接
        super.onDestroy();
    }
}
