/*
 * Acts as the launcher screen: it sets up a toolbar with a side drawer and a grid of images, each
 * of which opens a Bluetooth tool screen, and it shows info dialogs for drawer items. onCreate
 * first checks a stored privacy-consent flag; only once consent exists, or is given through
 * PrivacyFragment, does openToolBox bind the views, look up the Bluetooth adapter, warn when
 * Bluetooth or BLE is absent, and attach the click listeners. Drawer picks that open other screens
 * are posted to a Handler with a short delay, and onDestroy tears down the shared BleManager
 * instance.
 */
package com.zenmerel.toolbox;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.clj.fastble.BleManager;
import com.google.android.material.navigation.NavigationView;
import com.zenmerel.toolbox.BGM.BgmActivity;
import com.zenmerel.toolbox.BPM.BpmActivity;
import com.zenmerel.toolbox.CSC.CscActivity;
import com.zenmerel.toolbox.Fragment.PrivacyFragment;
import com.zenmerel.toolbox.HRM.HrmActivity;
import com.zenmerel.toolbox.HTM.HtmActivity;
import com.zenmerel.toolbox.NavigationView.AppUtil;
import com.zenmerel.toolbox.NavigationView.ContactActivity;
import com.zenmerel.toolbox.NavigationView.FunctionActivity;
import com.zenmerel.toolbox.NavigationView.PrivacyActivity;
import com.zenmerel.toolbox.PROXIMITY.ProximityActivity;
import com.zenmerel.toolbox.RSC.RscActivity;
import com.zenmerel.toolbox.Utils.MessageDialog;

/**
 * Also serves as the listener for the drawer's menu, so every navigation item arrives in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
    private ImageView Hrm;
    private ImageView Bpm;
    private ImageView Bgm;
    private ImageView Csc;
    private ImageView Rsc;
    private ImageView Proximity;
    private ImageView Htm;
    private ImageView Uart;

    private Toolbar mToolBar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Registration number shown as-is by showICPNumber.
     */
    private final String ICPNumber = "苏ICP备18001197号-8A";

    /**
     * Created with the activity on the main thread, so runnables posted here from
     * startActivityFromNavigationItem run on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.rgb(0, 169, 206));
        }
        //未同意隐私协议时，先弹出协议对话框
        if (!isAgreePrivacy()){
            // openToolBox runs only from onAgree here, so until the user agrees, the toolbar,
            // drawer and image listeners stay unset and tapping the images does nothing.
            PrivacyFragment.newInstance(new PrivacyFragment.Result() {
                @Override
                public void onAgree() {
                    openToolBox();
                }
            }).show(getSupportFragmentManager(),"");
        }else openToolBox();
    }

    /**
     * Reads the "isAgree" flag from the private "toolbox" preferences file; the default of false
     * makes a first launch, or one after the app's data has been cleared, show the privacy dialog.
     */
    private boolean isAgreePrivacy(){
        SharedPreferences sp = getSharedPreferences("toolbox", MODE_PRIVATE);
        return sp.getBoolean("isAgree", false);
    }

    /**
     * Order matters: initControls must fill the image fields before setImageClickListener uses
     * them, and initVariable must set bluetoothAdapter before checkSupportBluetooth tests it. The
     * unsupported-device dialog does not stop the listeners from being attached.
     */
    private void openToolBox(){
        init_layout();
        initControls();
        initVariable();
        checkSupportBluetooth();
        setImageClickListener();
    }

    private void init_layout() {
        mToolBar = findViewById(R.id.toolbar);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.navigationView);

        // setSupportActionBar must come before getSupportActionBar, which would otherwise return
        // null here.
        setSupportActionBar(mToolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Links the drawer to the toolbar's home button so that it toggles the drawer and animates
        // the icon; syncState sets the icon to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolBar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        mNavigationView.setNavigationItemSelectedListener(this);
    }

    private void initControls() {
        Hrm = findViewById(R.id.hrm);
        Bpm = findViewById(R.id.bpm);
        Bgm = findViewById(R.id.bgm);
        Csc = findViewById(R.id.csc);
        Rsc = findViewById(R.id.rsc);
        Proximity = findViewById(R.id.proximity);
        Htm = findViewById(R.id.htm);
        Uart = findViewById(R.id.uart);
    }

    private void initVariable() {
        // getDefaultAdapter returns null on hardware with no Bluetooth at all, which
        // checkSupportBluetooth reports first.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Two exclusive cases: a null adapter means no Bluetooth at all; otherwise a missing
     * FEATURE_BLUETOOTH_LE means classic Bluetooth only. In both, confirming closes this activity
     * and cancelling does nothing; a device with BLE passes silently.
     */
    private void checkSupportBluetooth() {
        //判断设备是否支持BLE
        if (bluetoothAdapter == null) {
            MessageDialog.newInstance().show(this, "提示", "此设备不支持蓝牙,请更换设备后再试", false,
                    new MessageDialog.MessageDialogCallback() {
                        @Override
                        public void onConfirmClick() {
                            finish();
                        }

                        @Override
                        public void onCancelClick() {

                        }
                    });
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MessageDialog.newInstance().show(this, "提示", "此设备不支持BLE4.0，请更换设备后再试", false,
                    new MessageDialog.MessageDialogCallback() {
                        @Override
                        public void onConfirmClick() {
                            finish();
                        }

                        @Override
                        public void onCancelClick() {

                        }
                    });
        }
    }

    /**
     * Seven images each start their own tool activity with a plain Intent carrying no extras; the
     * UART image only shows a dialog.
     */
    private void setImageClickListener() {
        Hrm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, HrmActivity.class);
                startActivity(intent);
            }
        });
        Bpm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, BpmActivity.class);
                startActivity(intent);
            }
        });
        Bgm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, BgmActivity.class);
                startActivity(intent);
            }
        });
        Csc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, CscActivity.class);
                startActivity(intent);
            }
        });
        Rsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, RscActivity.class);
                startActivity(intent);
            }
        });
        Proximity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ProximityActivity.class);
                startActivity(intent);
            }
        });
        Htm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, HtmActivity.class);
                startActivity(intent);
            }
        });
        Uart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uartDialog();
            }
        });

    }

    /**
     * Purely informational: both callbacks are empty, so either button just dismisses the dialog.
     */
    private void uartDialog(){
        MessageDialog.newInstance().show(this, "功能提示", "调试工具(VendorSerialPort)" +
                        "适用于调试本公司串口芯片," +
                        "请前往应用商城安装使用。", false,
                new MessageDialog.MessageDialogCallback() {
                    @Override
                    public void onConfirmClick() {
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });

    }

    /**
     * The version shown is fixed in this string rather than read from the package info, so it must
     * be edited along with each release.
     */
    private void showVersions(){
        MessageDialog.newInstance().show(this, "版本信息", "当前版本已是最新,版本号: V 1.5",
                false, new MessageDialog.MessageDialogCallback() {
                    @Override
                    public void onConfirmClick() {

                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
    }

    private void showFeedBack(){
        MessageDialog.newInstance().show(this, "意见反馈",
                "　　如果您对本应用有任何疑问、意见或建议，请登录本公司官网(http://www.vendor.example/)通过相关方式与我们联系。",
                false, new MessageDialog.MessageDialogCallback() {
                    @Override
                    public void onConfirmClick() {

                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
    }

    private void showCopyrightDialog(){
        MessageDialog.newInstance().show(this, "版权声明",
                "Copyright © 2002-2021 Example Vendor Ltd. All Rights Reserved",
                false, new MessageDialog.MessageDialogCallback() {
                    @Override
                    public void onConfirmClick() {

                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
    }

    private void showICPNumber(){
        MessageDialog.newInstance().show(this, "软件备案", "备案号:" + ICPNumber,
                false, new MessageDialog.MessageDialogCallback() {
                    @Override
                    public void onConfirmClick() {

                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
    }

    /**
     * Every branch, including unknown ids, closes the drawer and returns true, which marks the
     * tapped item as handled and selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_send:
                AppUtil.sendEmail(this,"support@vendor.example","ToolBox反馈");
                break;
            case R.id.nav_copyright:
                showCopyrightDialog();
                break;
            // finish only schedules the close; the drawer is still told to close below before the
            // activity goes away.
            case R.id.nav_exit:
                finish();
                break;
            // Only contact, functions and privacy open screens through the delayed helper; the
            // others act at once.
            case R.id.nav_contact:{
                startActivityFromNavigationItem(ContactActivity.class);
            }
            break;
            case R.id.nav_functions:
                startActivityFromNavigationItem(FunctionActivity.class);
                break;
            case R.id.nav_privacy:
                startActivityFromNavigationItem(PrivacyActivity.class);
                break;
            case R.id.icp_number:
                showICPNumber();
                break;
            case R.id.nav_versions:
                showVersions();
                break;
            default:
                break;
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The start is posted 300 ms later, so it runs after onNavigationItemSelected has asked the
     * drawer to close, letting the drawer begin closing before the new screen covers it. The
     * runnable captures this activity, so it still fires if the activity finishes within that
     * delay.
     */
    private void startActivityFromNavigationItem(Class<? extends Activity> activityClass){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(MainActivity.this, activityClass));
            }
        },300);
    }

    @Override
    protected void onDestroy() {
        // Releases the library's BleManager singleton when the launcher is destroyed, before the
        // framework's own teardown in super.onDestroy.
        BleManager.getInstance().destroy();
        super.onDestroy();
    }
}
