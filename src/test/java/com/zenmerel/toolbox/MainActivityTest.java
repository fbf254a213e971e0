/*
 * Tests the launcher screen: consent on first launch, the checks for Bluetooth and BLE support,
 * the icons that start each sensor screen, the drawer menu and the serial-tool helpers. Consent is
 * the boolean isAgree in the toolbox shared preferences. agreedLaunch writes it and turns on the
 * BLE system feature before building the activity, so the consent dialog is skipped and the
 * support checks pass. nextStarted advances the main looper before reading the started intent. The
 * drawer tests finish the close animation by hand with idleFor, computeScroll and idle.
 */
package com.zenmerel.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.zenmerel.toolbox.BGM.BgmActivity;
import com.zenmerel.toolbox.BPM.BpmActivity;
import com.zenmerel.toolbox.CSC.CscActivity;
import com.zenmerel.toolbox.HRM.HrmActivity;
import com.zenmerel.toolbox.HTM.HtmActivity;
import com.zenmerel.toolbox.NavigationView.AssetReaderUtil;
import com.zenmerel.toolbox.NavigationView.ContactActivity;
import com.zenmerel.toolbox.NavigationView.FunctionActivity;
import com.zenmerel.toolbox.NavigationView.PrivacyActivity;
import com.zenmerel.toolbox.PROXIMITY.ProximityActivity;
import com.zenmerel.toolbox.RSC.RscActivity;
import com.zenmerel.toolbox.Uart.UartUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * commit writes synchronously, so the value is stored before the activity reads it.
     */
    private static MainActivity agreedLaunch() {
        RuntimeEnvironment.getApplication().getSharedPreferences("toolbox", Context.MODE_PRIVATE)
                .edit().putBoolean("isAgree", true).commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Advances the main looper 300 ms so any posted start has run, then returns the class of the
     * next started intent.
     */
    private static Class<?> nextStarted(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return classOf(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Loads the intent's target class so tests can compare classes; a name that does not load
     * fails the test as an AssertionError.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstLaunchAsksConsentThenOpensTheToolbox() {
        // With no stored consent, the first fragment is the consent dialog and the icons have no
        // click listeners yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment consent = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        Dialog dialog = consent.getDialog();
        assertFalse(activity.findViewById(R.id.hrm).hasOnClickListeners());

        // The 《隐私政策》 link opens the privacy policy.
        TextView text = dialog.findViewById(R.id.showText);
        Spanned spanned = (Spanned) text.getText();
        // Fires the first clickable span in the consent text directly, as a tap on the link would.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        assertEquals(PrivacyActivity.class, classOf(shadowOf(activity).getNextStartedActivity()));

        Button agree = dialog.findViewById(R.id.agree);
        assertEquals("同意", agree.getText().toString());
        // Agreeing stores isAgree as true, closes the dialog, wires the icons and shows the
        // toolbar's navigation icon.
        agree.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("toolbox", Context.MODE_PRIVATE)
                .getBoolean("isAgree", false));
        assertFalse(dialog.isShowing());
        assertTrue(activity.findViewById(R.id.hrm).hasOnClickListeners());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());

        // A second launch reads the stored consent, so no fragment is added and the icons are
        // already wired.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(second.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(second.findViewById(R.id.hrm).hasOnClickListeners());
    }

    @Test
    public void withoutBluetoothOrBleTheAppSaysSoAndCloses() {
        // Without a Bluetooth adapter the screen shows a dialog whose positive button finishes the
        // activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity noBluetooth = agreedLaunch();
        assertEquals("此设备不支持蓝牙,请更换设备后再试", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noBluetooth.isFinishing());

        // With an adapter but no BLE feature, a different message ends the same way; consent
        // stored by the first launch still applies.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity noBle = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("此设备不支持BLE4.0，请更换设备后再试", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noBle.isFinishing());

        // agreedLaunch turns the BLE feature back on, so this launch stays open.
        MainActivity supported = agreedLaunch();
        assertFalse(supported.isFinishing());
    }

    @Test
    public void eachIconOpensItsScreen() {
        MainActivity activity = agreedLaunch();
        // The two arrays pair by index, so each icon needs its screen at the same position.
        int[] icons = {R.id.hrm, R.id.bpm, R.id.bgm, R.id.csc, R.id.rsc, R.id.proximity, R.id.htm};
        Class<?>[] screens = {HrmActivity.class, BpmActivity.class, BgmActivity.class, CscActivity.class,
                RscActivity.class, ProximityActivity.class, HtmActivity.class};
        for (int i = 0; i < icons.length; i++) {
            activity.findViewById(icons[i]).performClick();
            assertEquals(screens[i], nextStarted(activity));
        }
        // The serial icon shows a dialog and starts no activity.
        activity.findViewById(R.id.uart).performClick();
        assertTrue(dialogMessage().startsWith("调试工具(VendorSerialPort)"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachDrawerItemDoesItsJobAndClosesTheDrawer() {
        MainActivity activity = agreedLaunch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.navigationView);

        // Three arrays pair by index: menu item, expected toolbar title and expected body text.
        int[] screens = {R.id.nav_functions, R.id.nav_privacy, R.id.nav_contact};
        String[] titles = {"功能", "隐私政策", "联系我们"};
        // The first two texts come from the same asset reader the screens use, so the later
        // startsWith check guards against both being empty.
        String[] texts = {AssetReaderUtil.getInstance().readFunctions(activity),
                AssetReaderUtil.getInstance().readPrivatePolicy(activity),
                "官网：http://www.vendor.example/\n\n邮箱：support@vendor.example"};
        for (int i = 0; i < screens.length; i++) {
            // The drawer is opened without animation before each item, so each pass checks that
            // the item closes it.
            drawer.openDrawer(GravityCompat.START, false);
            navigation.getMenu().performIdentifierAction(screens[i], 0);
            // One second covers the close animation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer.computeScroll();     // the close animation's last frame
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The target activity is built with the started intent, so any extras it carries reach
            // the screen; the home item must then finish it.
            Activity screen = Robolectric.buildActivity(classOf(started).asSubclass(Activity.class), started).setup().get();
            assertEquals(titles[i], ((Toolbar) screen.findViewById(R.id.info_toolbar)).getTitle().toString());
            assertEquals(texts[i], ((TextView) screen.findViewById(R.id.info_text)).getText().toString());
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(screen.isFinishing());
        }
        assertTrue(texts[0].startsWith("功能介绍") && texts[1].startsWith("隐私政策"));

        // The send item starts a SENDTO intent to a mailto address with a fixed subject.
        navigation.getMenu().performIdentifierAction(R.id.nav_send, 0);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getData().toString());
        assertEquals("ToolBox反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        navigation.getMenu().performIdentifierAction(R.id.nav_versions, 0);
        assertEquals("当前版本已是最新,版本号: V 1.5", dialogMessage());
        navigation.getMenu().performIdentifierAction(R.id.nav_copyright, 0);
        assertEquals("Copyright © 2002-2021 Example Vendor Ltd. All Rights Reserved", dialogMessage());
        navigation.getMenu().performIdentifierAction(R.id.icp_number, 0);
        assertEquals("备案号:苏ICP备18001197号-8A", dialogMessage());

        assertFalse(activity.isFinishing());
        navigation.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uartHelpersFindStartAndDownloadTheCompanionApp() {
        // These helpers work through the application, so startApp's intent is read from the
        // application shadow and must carry FLAG_ACTIVITY_NEW_TASK.
        assertEquals("com.zenmerel.toolbox", UartUtil.getPackageName());
        assertFalse(UartUtil.isPkgInstalled());
        PackageInfo companion = new PackageInfo();
        companion.packageName = "cn.wch.wchuart";
        // Installing the package in the shadow package manager turns isPkgInstalled to true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
        assertTrue(UartUtil.isPkgInstalled());

        UartUtil.startApp("cn.wch.wchuart", "cn.wch.wchuart.MainActivity");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("cn.wch.wchuart.MainActivity", start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The download helper opens a market details link for the same package.
        UartUtil.downloadBleUart();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=cn.wch.wchuart", market.getData().toString());
    }
}
