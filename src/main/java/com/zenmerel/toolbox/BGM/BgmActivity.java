/*
 * Connects to a Bluetooth LE glucose meter, subscribes to its glucose and battery characteristics,
 * and lists each reading in an expandable list. The connect button runs a permission check first:
 * the three Bluetooth permissions on Android 12 and above, location permissions below. It then
 * enables Bluetooth if needed and opens ScanDialog. An unbonded device is bonded first, and
 * BluetoothReceiver starts the connect once bonding completes. On connection, setCharacteristic
 * turns on notifications, whose callbacks parse measurement and context packets into fields of the
 * activity. A context packet whose sequence number equals the last measurement's adds one Group
 * and its Child to groupList and childMap, unless paused; disconnect and the clear button empty
 * both.
 */
package com.zenmerel.toolbox.BGM;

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
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class BgmActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Button connect;
    private BatteryView batteryView;
    private TextView text_batteryValue;
    private BgmAdapter bgmAdapter;
    private ExpandableListView expandableListView;
    private LinearLayout listLayout,textLayout;
    private Button stop,clear;         //暂停、清空按钮
    private BluetoothAdapter bluetoothAdapter;
    private ProgressDialog progressDialog;
    /**
     * Platform device of the selected scan result. BluetoothReceiver reacts only to bond
     * broadcasts for this device, and it stays null until a device is chosen.
     */
    private BluetoothDevice mBluetoothDevice;   //当前较链接设备
    private BluetoothReceiver bluetoothReceiver;
    private IntentFilter intentFilter;
    /**
     * FastBle wrapper of the same device, passed to BleManager for connect and disconnect.
     * disconnect skips the library call while it is null.
     */
    private BleDevice mDevice;      //选择好的蓝牙设备

    /**
     * Request code that onActivityResult must match before it reacts to a result.
     */
    private final int REQUEST_ENABLE_BLUETOOTH = 10;

    /**
     * Standard Bluetooth SIG UUIDs on the base UUID: short id 0x1808 is the Glucose service and
     * 0x180F the Battery service. setCharacteristic matches discovered services against them with
     * compareTo.
     */
    private final UUID glucoseServiceUUID = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    private final UUID BatteryServiceUUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");

    /**
     * Glucose Measurement (0x2A18) and Glucose Measurement Context (0x2A34) characteristics inside
     * the Glucose service; each has its own notify callback.
     */
    private final UUID gluMeasurementUUID = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");
    private final UUID gluMeasurementContextUUID = UUID.fromString("00002A34-0000-1000-8000-00805f9b34fb");

    /**
     * Set in setCharacteristic from the discovered service. Null when the device does not expose
     * the characteristic, and then no notification is requested.
     */
    private BluetoothGattCharacteristic gluMeasurement;
    private BluetoothGattCharacteristic gluMeasurementContext;

    /**
     * Battery Level (0x2A19); it is read once and then subscribed for notifications.
     */
    private final UUID BatteryLevelUUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic batteryLevel;

    /**
     * True between onConnectSuccess and onConnectFail or onDisConnected. The connect button and
     * setBack both branch on it.
     */
    private boolean isConnect = false;

    /**
     * Compared with seqIndex from the context packet, so a reading is listed only when both
     * packets carry the same number.
     */
    private float seqNum;   //Glucose Measurement seq number
    /**
     * Always rewritten from bytes 3 to 9 of each measurement packet.
     */
    private int year,mon,day,hour,min,sec;  //时间变量
    /**
     * type and uint, like concentration and location, are set only when the packet carries the
     * concentration part (flag bit 1); otherwise the previous reading's values stay.
     */
    private String type,uint;

    /**
     * Set only when flag bit 3 is reported, and not shown in the list.
     */
    private int sensorStatus;

    private float seqIndex;     //Glucose Measurement Context seq number   应与seqNum一致
    /**
     * Each context field below is written only when its flag bit is reported, so an omitted part
     * keeps the value from an earlier packet and is copied into the next Child that way.
     */
    private String carboType;   //碳水化合物类型
    private float carboVal;         //碳水化合物值
    private String mealType;        //用餐类型
    private String tester;      //测量人员
    private String health;      //身体状况
    private int exerciseDuration,exerciseIntensity;         //运动时长、运动强度
    private String medicationVal;                       //药物值
    private String medicationId;                        //药物类型
    private float HbA1cVal;                            //血红蛋白值

    /**
     * Written by the measurement parser but read only when a matching context packet arrives:
     * concentration goes into the Group, location into the Child.
     */
    private float concentration;    //血糖浓度值
    private String location;        //测量位置

    /**
     * groupList and childMap stay aligned: the group at position i has its children under key i.
     * Only the context handler appends, and disconnect and the clear button clear both together.
     */
    private List<Group> groupList = new ArrayList<>();      //表格中的组
    private Map<Integer,List<Child>> childMap = new HashMap<>();  //表格中组对应的孩子列表

    private PrivacyBlurNotifier privacyBlurNotifier;

    /**
     * Created in registerIntent during onCreate. enableBluetooth asks the user to turn Bluetooth
     * on; requestBluetoothGroup asks for the Android 12 Bluetooth permissions.
     */
    private ActivityResultLauncher<Intent> enableBluetooth;
    private ActivityResultLauncher<String[]> requestBluetoothGroup;

    /**
     * While true, incoming readings are still parsed and logged but not appended to the list;
     * disconnect resets it to false.
     */
    private boolean isStop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bgm_activity_layout);
        // Status bar coloring exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xFF00A9CE);
        }
        // Order matters. setExpandableListView needs both the list view from initControls and the
        // adapter from initVariable, and initBroadcast registers the receiver that initVariable
        // creates. registerIntent registers its launchers here in onCreate because AndroidX
        // requires registration before the activity is started.
        initLayout();
        initControls();
        initVariable();
        initBroadcast();
        setExpandableListView();
        setBtClicked();
        setConnectBtListener();
        registerIntent();
    }

    private void initControls(){
        connect = findViewById(R.id.bgm_connect);
        batteryView = findViewById(R.id.bgm_battery);
        text_batteryValue = findViewById(R.id.bgm_batteryValue);
        expandableListView = findViewById(R.id.bgm_expandablelistview);
        listLayout = findViewById(R.id.listLayout);
        textLayout = findViewById(R.id.textLayout);
        stop = findViewById(R.id.stop);
        clear =findViewById(R.id.clear);
    }

    private void initVariable(){
        // groupList and childMap are handed to the adapter here; later code mutates them and then
        // calls notifyDataSetChanged.
        bgmAdapter = new BgmAdapter(groupList,childMap,this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        progressDialog = new ProgressDialog(this);
        bluetoothReceiver = new BluetoothReceiver();
        privacyBlurNotifier = PrivacyBlurNotifier.getInstance(this);
    }

    private void initLayout(){
        toolbar = findViewById(R.id.bgm_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("血糖");
        getSupportActionBar().setHomeButtonEnabled(true); //设置返回键可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    private void initBroadcast(){
        intentFilter = new IntentFilter();
        // Only bond state changes are received, which lets a connect start after createBond
        // finishes. onDestroy unregisters the receiver.
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bluetoothReceiver,intentFilter);
    }

    private void setExpandableListView(){
        expandableListView.setAdapter(bgmAdapter);
    }

    private void setBtClicked(){
        // Toggles isStop and the label between the pause and resume texts; parsing continues
        // either way.
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isStop){
                    isStop = true;
                    stop.setText("继续");
                }else {
                    isStop = false;
                    stop.setText("暂停");
                }
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both collections are cleared together so group positions keep matching childMap
                // keys; the connection stays up.
                groupList.clear();
                childMap.clear();
                bgmAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back goes through setBack so a live connection asks before leaving.
        setBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so only the home arrow has an effect and nothing falls through
        // to default handling.
        if (item.getItemId() == android.R.id.home){
            setBack();
        }
        return true;
    }

    private void registerIntent(){
        // Result of the system enable-Bluetooth screen. Scanning starts only when the result is OK
        // and the adapter reports enabled afterwards; anything else shows the same toast.
        enableBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK){
                        if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            startScan();
                        }else {
                            LogUtils.showToast("蓝牙未打开，不支持服务",this);
                        }
                    }else {
                        LogUtils.showToast("蓝牙未打开，不支持服务",this);
                    }
                }
        );

        requestBluetoothGroup = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                map -> {
                    // If any of the three entries is absent from the result map, only the privacy
                    // notice is closed.
                    if ((map.get(Manifest.permission.BLUETOOTH_CONNECT)!=null)
                            && (map.get(Manifest.permission.BLUETOOTH_SCAN)!=null)
                            && (map.get(Manifest.permission.BLUETOOTH_ADVERTISE)!=null)){
                        // All three must be true. The privacy notice opened in
                        // getBluetoothPermission is closed on every branch, and only a full grant
                        // continues to checkBluetoothAndScan.
                        if ((Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_CONNECT)).equals(true))
                                && (Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_SCAN)).equals(true))
                                && (Objects.requireNonNull(map.get(Manifest.permission.BLUETOOTH_ADVERTISE)).equals(true))){
                            showPrivacyNotice(false,false);
                            checkBluetoothAndScan();
                        }else {
                            showPrivacyNotice(false,false);
                            LogUtils.showToast("蓝牙权限未授予，不支持服务",BgmActivity.this);
                        }
                    }else {
                        showPrivacyNotice(false,false);
                    }
                }
        );
    }

    //返回时提示窗口
    private void setBack(){
        if (!isConnect) {      //未连接时直接退出页面，连接状态需弹出对话框提示
            finish();
        }else{
            // On confirm, disconnect empties the list before finish; cancel leaves the connection
            // and the page as they are.
            MessageDialog.newInstance().show(this, "提示",
                    "当前已连接设备,是否断开设备并退出?", true, new MessageDialog.MessageDialogCallback() {
                        @Override
                        public void onConfirmClick() {      //断开连接并退出
                            disconnect();
                            finish();
                        }
                        @Override
                        public void onCancelClick() {}      //取消事件
                    });
        }
    }

    //连接或断开设备
    private void setConnectBtListener(){
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and isConnect must agree; if they disagree, the tap does nothing.
                if (connect.getText().equals("连接设备") && ! isConnect){
                    setDeviceConnect();
                }else if (connect.getText().equals("断开连接") && isConnect){
                    disconnect();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK restarts the permission check, which leads on to checkBluetoothAndScan; a cancel
        // shows a toast, and other result codes are ignored.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) {      //蓝牙已打开
                //权限判断
                getBluetoothPermission();
            } else if (resultCode == RESULT_CANCELED) {      //取消打开蓝牙
                LogUtils.showToast("蓝牙未打开，不支持服务", this);
            }
        }
    }

    /**
     * 前往连接设备,检查系统是否有支持蓝牙，未打开就提示打开
     */
    private void setDeviceConnect(){
       // Only delegates; all checks happen in getBluetoothPermission.
       getBluetoothPermission();
    }


    //蓝牙已打开则扫描，否则请求打开蓝牙
    private void checkBluetoothAndScan(){
        // Looks up the default adapter again instead of using the field. When Bluetooth is
        // disabled, the enableBluetooth callback resumes with startScan.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter.isEnabled()) {
            startScan();
        }else {
            //请求打开蓝牙
            enableBluetooth.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }


    private void startScan(){
        // setCancelable(false) keeps back presses and outside taps from dismissing the dialog; a
        // chosen device comes back through scanCallback.
        ScanDialog dialog = new ScanDialog(this, "BGM");
        dialog.setmScanCallback(scanCallback);
        dialog.setCancelable(false);
        dialog.show();
    }

    //扫描蓝牙回调
    private final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void connectDevice(BleDevice bleDevice) {
                // A null device is ignored.
                if (bleDevice != null){
                    mDevice = bleDevice;
                    mBluetoothDevice = bleDevice.getDevice();
                    // Unbonded: start bonding and let BluetoothReceiver connect once the bond
                    // completes. Bonded: connect at once. A device still in BOND_BONDING matches
                    // neither branch, so nothing happens here.
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE){
                        mBluetoothDevice.createBond();
                    }else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                        BleManager.getInstance().connect(bleDevice,bleGattCallback);
                        // The guard avoids showing the dialog twice; onConnectSuccess or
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

    /**
     * Connection callbacks from BleManager that keep isConnect and the button label in step.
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
            // Restores the not-connected label so the next tap starts a new connect.
            connect.setText("连接设备");
            LogUtils.showToast("连接失败",BgmActivity.this);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtils.d("连接成功...");
            isConnect = true;
            progressDialog.dismiss();
            connect.setText("断开连接");
            // Subscriptions start only after a successful connect, because setCharacteristic reads
            // the discovered GATT services.
            setCharacteristic(bleDevice);

            LogUtils.showToast("连接成功",BgmActivity.this);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            // The list and pause state are left as they are; only disconnect clears them.
            isConnect = false;
            connect.setText("连接设备");
            LogUtils.d("断开连接");
            LogUtils.showToast("断开连接",BgmActivity.this);
        }
    };

    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == BluetoothDevice.ACTION_BOND_STATE_CHANGED){
                // Broadcasts for other devices are ignored; equals compares against the device
                // carried in EXTRA_DEVICE.
                if (mBluetoothDevice != null && mBluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                    // Each broadcast for the chosen device that finds it bonded starts a connect
                    // attempt.
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                        LogUtils.showToast("设备绑定成功,开始连接",BgmActivity.this);
                        BleManager.getInstance().connect(mDevice,bleGattCallback);
                        if (!progressDialog.isShowing()) {
                            progressDialog.setMessage("正在连接...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }

                    // The bonding state only shows a toast; a later broadcast with BOND_BONDED
                    // triggers the connect.
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING){
                        LogUtils.showToast("设备绑定中...",BgmActivity.this);
                    }
                }
            }
        }
    }

    /******************************************************************************************
     **************************************权限检查***********************************************
     ******************************************************************************************/
    private void getBluetoothPermission(){
        // Android 12 and above need BLUETOOTH_CONNECT, BLUETOOTH_SCAN and BLUETOOTH_ADVERTISE. If
        // any one is missing, all three are requested, and the privacy notice stays open until
        // requestBluetoothGroup's callback closes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {       //Android12及以上
            if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    || !hasPermission(Manifest.permission.BLUETOOTH_SCAN)
                    || !hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE)){
                requestBluetoothGroup.launch(new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE});
            showPrivacyNotice(true,false);
            }else {
                checkBluetoothAndScan();
            }
        }else {
            // Older versions need location permissions instead, and RxPermissions asks for both at
            // once.
            String[] manifestPermissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
            if (checkBLEPermissions()){
                checkBluetoothAndScan();
            }else {
                showPrivacyNotice(true,true);
                RxPermissions rxPermissions = new RxPermissions(this);
                // requestEachCombined delivers one combined Permission whose granted is true only
                // if both are granted. The notice is closed first in every case.
                rxPermissions.requestEachCombined(manifestPermissions)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) throws Exception {
                                showPrivacyNotice(false,true);
                                if (permission.granted){
                                    checkBluetoothAndScan();
                                }else if (!permission.shouldShowRequestPermissionRationale){
                                    LogUtils.showToast("未获取到权限，可前往“设置”中打开",BgmActivity.this);
                                }
                            }
                        });
            }
        }
    }
    /**
     * 蓝牙权限检测
     */
    private boolean checkBLEPermissions() {
        // Both coarse and fine location must be granted; if either is missing, the flow goes to
        // the request.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasPermission(String permission) {
        // Calls Context.checkSelfPermission, which exists from API 23; it is reached only inside
        // the Android 12 branch.
        return this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * isOpen false closes the notice whatever isLocation is. When opening, isLocation picks the
     * location text over the Bluetooth scan text.
     */
    private void showPrivacyNotice(boolean isOpen, boolean isLocation){
        if (isOpen){
            if (isLocation){
                privacyBlurNotifier.showPrivacyNotice(getResources().getString(R.string.permission_title),
                        getResources().getString(R.string.location_message));
            }else {
                privacyBlurNotifier.showPrivacyNotice(getResources().getString(R.string.permission_title),
                        getResources().getString(R.string.ble_scan_message));
            }
        }else {
            privacyBlurNotifier.closePrivacyNotice();
        }
    }

    /******************************************************************************************
     **************************************参数设置***********************************************
     ******************************************************************************************/
    /**
     * 找到uuid对应的service、characteristic
     *
     * 设置设备的通知接收
     */

    private BleNotifyCallback measurementNotifyCallback = new BleNotifyCallback() {
        // Each notification is parsed into the measurement fields; nothing is listed until the
        // matching context packet arrives.
        @Override
        public void onNotifySuccess() {
            LogUtils.d("measurement打开通知成功...");
        }

        @Override
        public void onNotifyFailure(BleException e) {
            LogUtils.d("measurement打开通知失败...");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("measurement值："+Convert.byteArrayToHexStr(data));
            setGluMeasurementValue(data);
        }
    };

    /**
     * Context notifications are the ones that append a row, so this callback drives list updates.
     */
    private BleNotifyCallback measurementContextNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            LogUtils.d("measurementContext打开通知成功...");
        }

        @Override
        public void onNotifyFailure(BleException e) {
            LogUtils.d("measurementContext打开通知失败...");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("measurementContext值："+Convert.byteArrayToHexStr(data));
            setGluMeasurementContextValue(data);
        }
    };




    /**
     * Battery notifications and the initial read both go through setBatteryLevel.
     */
    private BleNotifyCallback batteryNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            LogUtils.d("battery打开通知成功...");
        }

        @Override
        public void onNotifyFailure(BleException e) {
            LogUtils.d("battery打开通知失败...");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("电量值："+Convert.byteArrayToHexStr(data));
            setBatteryLevel(data);
        }
    };

    private void setCharacteristic(BleDevice bleDevice){
        // Uses the services BleManager has already discovered for this device; services other than
        // Glucose and Battery are skipped.
        List<BluetoothGattService> bluetoothGattServiceList = BleManager.getInstance().getBluetoothGattServices(bleDevice);
        for (BluetoothGattService service : bluetoothGattServiceList){
            if (service.getUuid().compareTo(glucoseServiceUUID) == 0){
                // The sleeps run on the calling thread and space out the successive BleManager
                // requests within each service by 100 to 200 ms. For glucose the order is
                // measurement notify, then context notify; for battery it is read, then notify.
                threadSleep(100);
                gluMeasurement = service.getCharacteristic(gluMeasurementUUID);
                if (gluMeasurement != null){
                    BleManager.getInstance().notify(bleDevice,glucoseServiceUUID.toString(),gluMeasurementUUID.toString(),measurementNotifyCallback);
                }
                threadSleep(200);
                gluMeasurementContext = service.getCharacteristic(gluMeasurementContextUUID);
                if (gluMeasurementContext != null){
                    BleManager.getInstance().notify(bleDevice,glucoseServiceUUID.toString(),gluMeasurementContextUUID.toString(),measurementContextNotifyCallback);
                }
                threadSleep(200);
            }else if (service.getUuid().compareTo(BatteryServiceUUID) == 0){
                threadSleep(100);
                batteryLevel = service.getCharacteristic(BatteryLevelUUID);
                if (batteryLevel != null){
                    // The read shows the current level at once; the notify subscription then
                    // delivers later changes.
                    BleManager.getInstance().read(bleDevice,BatteryServiceUUID.toString(),BatteryLevelUUID.toString(),batteryReadCallback);
                    threadSleep(200);
                    BleManager.getInstance().notify(bleDevice,BatteryServiceUUID.toString(),BatteryLevelUUID.toString(),batteryNotifyCallback);
                }
                threadSleep(100);
            }
        }
    }

    /**
     * 断开连接
     */
    private void disconnect() {
        // The library disconnect runs only when a device was chosen. The pause, list and view
        // resets happen even without one, so onDestroy can call this unconditionally.
        if (mDevice != null){
            BleManager.getInstance().disconnect(mDevice);
        }
        isStop = false;
        stop.setText("暂停");
        groupList.clear();
        childMap.clear();
        bgmAdapter.notifyDataSetChanged();
        listLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 线程休眠
     * @param millis
     */
    private void threadSleep(long millis){
        // An interrupt ends the pause early and is only printed, not re-raised.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取电量信息
     */
    private BleReadCallback batteryReadCallback = new BleReadCallback() {
        // Result of the one-time read issued in setCharacteristic.
        @Override
        public void onReadSuccess(byte[] data) {
            LogUtils.d("电量值："+Convert.byteArrayToHexStr(data));
            setBatteryLevel(data);
        }

        @Override
        public void onReadFailure(BleException e) {
            LogUtils.d("battery读取失败...");
        }
    };

    /**
     * 设置电量及显示
     * @param data
     */
    private void setBatteryLevel(final byte[] data){
        LogUtils.d("电量值："+Convert.byteArrayToHexStr(data));
        // Only the first byte is used as the level; a zero-length array would throw here.
        final byte battery = data[0];
        // Views must be touched on the UI thread, so the update is posted with runOnUiThread; the
        // lock covers only the posting.
        synchronized (BgmActivity.this){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    batteryView.setPower(battery);
                    text_batteryValue.setText(" "+String.valueOf(battery)+"%");
                }
            });
        }

    }
    /**
     * 设置血糖值
     */
    private void setGluMeasurementValue(byte[] data){
        // Layout read here: byte 0 holds flags, bytes 1-2 the sequence number and 3-4 the year,
        // then one byte each for month, day, hour, minute and second at 5 to 9. Two-byte fields
        // are copied into the start of a zeroed four-byte buffer for Convert.byte2int.
        byte[] measurement = new byte[4];
        System.arraycopy(data,1,measurement,0,2);
        seqNum = Convert.byte2int(measurement);
        byte[] timeTem = new byte[4];
        System.arraycopy(data,3,timeTem,0,2);
        year = Convert.byte2int(timeTem);
        mon = data[5];
        day = data[6];
        hour = data[7];
        min = data[8];
        sec = data[9];
        // Bytes 10-11 hold the time offset when flag bit 0 is reported, so the concentration
        // starts at 12 instead of 10; the time offset itself is skipped, not stored.
        int offset;     //血糖浓度偏移量，根据是否有TimeOffset属性
        if (Convert.JudgeBitIsOne(data[0],0) == 1) {   //TimeOffset值存在
            offset = 12;
        }
        else offset = 10;
        // Example: flags 0x03 put the SFLOAT concentration at bytes 12-13 and the type-location
        // byte at 14, leaving offset at 15 for the status field.
        if (Convert.JudgeBitIsOne(data[0],1)==1){   //Type-Sample Location值存在
            float rawConcentration = bytesToFloat(data[offset],data[offset+1]);
            offset += 2;
            int flag = Convert.JudgeBitIsOne(data[0], 2);
            // Bit 2 selects the unit. With rawConcentration = 0.0072 the mmol/L branch gives about
            // 7.2; with rawConcentration = 0.0009 the other branch gives about 90 mg/dl.
            if (flag == 1){                     //mmol/L
                concentration = rawConcentration*1000;
                uint = "mmol/l";
            }
            else if (flag == 0) {
                concentration = rawConcentration*1000*100;
                uint = "mg/dl";
            }
            // Only nibbles 1 and 3 are named. Any other value leaves location empty.
            if ((data[offset] & 0xf0)>>4 == 1){
                location = "Finger";
            }
            else if ((data[offset] & 0xf0)>>4 == 3){
                location = "Earlobe";
            }
            else {
                location = "";
            }
            // The low nibble of the same byte is the sample type; the high nibble is the location.
            type = getMeasurementType((data[offset] & 0xf));
            offset += 1;
        }

        // The status follows whatever was read before it, hence the running offset.
        if (Convert.JudgeBitIsOne(data[0],3)==1){   //Sensor Status Annunciation 属性存在
            byte[] status = new byte[4];
            System.arraycopy(data,offset,status,0,2);
            sensorStatus = Convert.byte2int(status);
        }
        // Nothing is added to the list here; setGluMeasurementContextValue does that when the
        // sequence numbers match.
        LogUtils.d("时间:"+year+"."+mon+"."+day+"-"+hour+":"+min+":"+sec+
                "   浓度值："+concentration+"   位置："+location+"  类型："+type);
    }


    private void setGluMeasurementContextValue(byte[] data){
        int offset;
        // Flag bit 7 moves every field after the sequence number up by one byte: fields start at 4
        // when it is reported and at 3 otherwise, and byte 3 is then not read. Apart from that,
        // the two branches walk the packet the same way.
        if (Convert.JudgeBitIsOne(data[0],7) == 1){     //operation属性
            byte[] measurementContext = new byte[4];
            System.arraycopy(data,1,measurementContext,0,2);
            seqIndex = Convert.byte2int(measurementContext);
            offset = 4;
            // The carbohydrate part is three bytes: an id byte mapped by getCarboType and an
            // SFLOAT amount.
            if (Convert.JudgeBitIsOne(data[0],0) == 1){         //碳水化合物类型存在
                carboType = getCarboType(data[4] & 0xff);
                carboVal = bytesToFloat(data[5],data[6]);
                offset += 3;
            }
            if (Convert.JudgeBitIsOne(data[0],1) == 1){     //用餐类型存在
                mealType = getMealType(data[offset]);
                offset += 1;
            }
            if (Convert.JudgeBitIsOne(data[0],2) == 1){     //测量人员和身体状况存在
                // The low nibble names the tester. Values other than 1 to 3 leave tester unchanged
                // from the previous packet.
                if ((data[offset] & 0xf) == 1){
                    this.tester = "Self";
                }
                else if ((data[offset] & 0xf) == 2){
                    this.tester = "Health Care Professional";
                }
                else if ((data[offset] & 0xf) == 3){
                    this.tester = "Lab Test";
                }
                // The high nibble is the health code; getHealthType names 1 to 5 and returns an
                // empty string otherwise.
                int health = (data[offset] & 0xf0)>>4;
                this.health = getHealthType(health);
                offset += 1;
            }
            if (Convert.JudgeBitIsOne(data[0],3) == 1){     //运动时长和运动强度存在
                // A two-byte duration through byte2int, then a one-byte intensity kept as a signed
                // Java byte value.
                byte[] duration = new byte[4];
                System.arraycopy(data,offset,duration,0,2);
                exerciseDuration = Convert.byte2int(duration);
                offset += 2;
                exerciseIntensity = (data[offset]);
                offset += 1;
            }
            // Bit 4 says a medication part is present; bit 5 picks its unit, 0 for mg and 1 for
            // mL.
            int medication = Convert.JudgeBitIsOne(data[0],4);
            int medConUnit = Convert.JudgeBitIsOne(data[0],5);
            if (medication == 1){        //药物ID存在
                medicationId = getMedicationID(data[offset]);
                offset += 1;
                // The medication part is three bytes: the id already read, then an SFLOAT amount
                // in the next two bytes.
                float tem = bytesToFloat(data[offset],data[offset+1]);
               if (medConUnit == 0){            //mg
                   medicationVal = String.valueOf(tem)+"mg";
               }
               else if (medConUnit == 1){       //mL
                   medicationVal = String.valueOf(tem)+"mL";
               }
               offset += 2;
            }
            // HbA1c is the last part, so offset is not advanced after it.
            if (Convert.JudgeBitIsOne(data[0],6) == 1){     //HbA1c属性存在
                HbA1cVal = bytesToFloat(data[offset],data[offset+1]);
            }

        }
        else if (Convert.JudgeBitIsOne(data[0],7) == 0){
            byte[] measurementContext = new byte[4];
            System.arraycopy(data,1,measurementContext,0,2);
            seqIndex = Convert.byte2int(measurementContext);
            // Example: flags 0x03 put the carbohydrate id at byte 3, its amount at 4-5 and the
            // meal byte at 6.
            offset = 3;
            if (Convert.JudgeBitIsOne(data[0],0) == 1){         //碳水化合物类型存在
                carboType = getCarboType(data[3]&0xff);
                carboVal = bytesToFloat(data[4],data[5]);
                offset += 3;
            }
            if (Convert.JudgeBitIsOne(data[0],1) == 1){     //用餐类型存在
                mealType = getMealType(data[offset]);
                offset += 1;
            }
            if (Convert.JudgeBitIsOne(data[0],2) == 1){     //测量人员和身体状况存在
                if ((data[offset] & 0xf) == 1){
                    tester = "Self";
                }
                else if ((data[offset] & 0xf) == 2){
                    tester = "Health Care Professional";
                }
                else if ((data[offset] & 0xf) == 3){
                    tester = "Lab Test";
                }
                health = getHealthType((data[offset] & 0xf0)>>4);

                offset += 1;
            }
            if (Convert.JudgeBitIsOne(data[0],3) == 1){     //运动时长和运动强度存在
                byte[] duration = new byte[4];
                System.arraycopy(data,offset,duration,0,2);
                exerciseDuration = Convert.byte2int(duration);
                offset += 2;
                exerciseIntensity = (data[offset]);
                offset += 1;
            }
            int medication = Convert.JudgeBitIsOne(data[0],4);
            int medConUnit = Convert.JudgeBitIsOne(data[0],5);
            if (medication == 1){        //药物ID存在
                medicationId = getMedicationID(data[offset]);
                offset += 1;
                float tem = bytesToFloat(data[offset],data[offset+1]);
                if (medConUnit == 0){            //mg
                    medicationVal = String.valueOf(tem)+"mg";
                }
                else if (medConUnit == 1){       //mL
                    medicationVal = String.valueOf(tem)+"mL";
                }
                offset += 2;
            }
            if (Convert.JudgeBitIsOne(data[0],6) == 1){     //HbA1c属性存在
                HbA1cVal = bytesToFloat(data[offset],data[offset+1]);
            }

        }
        // Both values came from byte2int, so equal sequence numbers compare equal as floats. A
        // context packet whose number differs is parsed and kept in the fields but not listed or
        // logged.
        if (seqNum == seqIndex){
            // While paused, the packet is left out of the list, though it was parsed and is still
            // logged below.
            if (!isStop) {
                // The time string joins the date and time fields without zero padding.
                groupList.add(new Group(concentration, year + "." + mon + "." + day + "  " + hour + ":" + min + ":" + sec, type, uint));
                //通过childList得出childList的索引，也就是groupList的索引，groupList为组，childList为对应的子
                int index = groupList.size() - 1;
                // A fresh list is created when the key is absent; each call adds exactly one Child
                // under the newest group's position.
                List<Child> childList = childMap.get(index);
                if (childList == null) {
                    childList = new ArrayList<>();
                    childMap.put(index,childList);
                }
                childList.add(new Child(location, carboType, carboVal, mealType, tester, health, exerciseDuration, exerciseIntensity, medicationVal, medicationId, HbA1cVal));
                bgmAdapter.notifyDataSetChanged();
                // The first listed reading swaps the placeholder text for the list; disconnect
                // swaps them back.
                listLayout.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.GONE);
            }

            LogUtils.d("碳水化合物类型："+carboType+"  碳水化合物值："+carboVal+" 用餐类型："+mealType+" "+"Tester:"+tester+"  health:"+health+"  运动时长："+exerciseDuration+"  运动强度:"+exerciseIntensity+"  药量："+medicationVal+"  药物类型："+medicationId+" 血红蛋白值"+HbA1cVal);
        }
    }

    /**
     * The caller masks the id to 0-255; ids outside 1 to 7 give an empty string.
     */
    private String getCarboType(int type){
        switch (type){
            case 1:
                return "Breakfast";
            case 2:
                return "Lunch";
            case 3:
                return "Dinner";
            case 4:
                return "Snack";
            case 5:
                return "Drink";
            case 6:
                return "Supper";
            case 7:
                return "Brunch";
            default:
                return "";
        }
    }

    /**
     * Receives a nibble from 0 to 15; only 1 to 5 are named.
     */
    private String getHealthType(int health){
        switch (health){
            case 1:
                return "Minor health issues";
            case 2:
                return "Major health issues";
            case 3:
                return "during menses";
            case 4:
                return "Under stress";
            case 5:
                return "No health issues";
            default:
                return "";
        }
    }

    /**
     * Called with the raw signed byte; ids outside 1 to 5 map to an empty string.
     */
    private String getMealType(int type){
        switch (type){
            case 1:
                return "Preprandial";
            case 2:
                return "Postprandial";
            case 3:
                return "Fasting";
            case 4:
                return "Casual";
            case 5:
                return "Bedtime";
            default:
                return "";
        }
    }

    /**
     * Receives the low nibble of the type-location byte, so 0 to 15; only 1 to 9 are named.
     */
    private String getMeasurementType(int type){
        switch (type){
            case 1:
                return "Capillary Whole blood";
            case 2:
                return "Capillary Plasma";
            case 3:
                return "Venous Whole blood";
            case 4:
                return "Venous Plasma";
            case 5:
                return "Arterial Whole blood";
            case 6:
                return "Arterial Plasma";
            case 7:
                return "Undetermined Whole blood";
            case 8:
                return "Undetermined Plasma";
            case 9:
                return "Interstitial Fluid";
            default:
                return "";
        }
    }

    /**
     * Called with the raw medication id byte; ids outside 1 to 5 give an empty string.
     */
    private String getMedicationID(int id){
        switch (id){
            case 1:
                return "Rapid acting insulin";
            case 2:
                return "Short acting insulin";
            case 3:
                return "Intermediate acting insulin";
            case 4:
                return "Long acting insulin";
            case 5:
                return "Pre-mixed insulin";
            default:
                return "";
        }
    }

    //SFLOAT：低12位为有符号尾数，高4位为有符号的10的指数
    private static float bytesToFloat(byte b1,byte b2){
        // The mantissa is b1 plus the low nibble of b2 shifted up 8, read as a 12-bit signed
        // value; the exponent is the high nibble of b2, read as 4-bit signed. Example: b1 0x48 and
        // b2 0xF0 give mantissa 72 and exponent -1, so 7.2.
        return (float) (unsignedToSigned(unsignedByteToInt(b1) + ((unsignedByteToInt(b2) & 0xf)<<8),12) * Math.pow(10,unsignedToSigned(unsignedByteToInt(b2)>>4,4)));
    }
    private static int unsignedByteToInt(byte b){
        // Masks away sign extension so that 0xF0 becomes 240 instead of -16.
        return b&0xff;
    }

    private static int unsignedToSigned(int unsigned,int size){
        // Two's complement of a size-bit value. With size 4, 15 has bit 3 set and becomes -(8 - 7)
        // = -1, while 7 is returned as is. With size 12, 0x800 gives -2048.
        int neg = (1<<(size-1));
        if((unsigned & neg)!=0) {
            return -1*((1<<(size-1)) - (unsigned & ((1<<(size-1))-1)));
        }else {
            return unsigned;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from initBroadcast, then drops any connection and resets the
        // list through disconnect before the superclass teardown.
        unregisterReceiver(bluetoothReceiver);
        disconnect();  //断开连接
        super.onDestroy();
    }
}
