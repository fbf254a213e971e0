package com.zenmerel.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import com.zenmerel.toolbox.Fragment.PrivacyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchAsksConsentThenOpensTheToolbox() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment consent = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(consent instanceof PrivacyFragment);
        Button agree = consent.getDialog().findViewById(R.id.agree);
        assertEquals("同意", agree.getText().toString());
        agree.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("toolbox", Context.MODE_PRIVATE).getBoolean("isAgree", false));
        assertTrue(activity.findViewById(R.id.hrm).hasOnClickListeners());
    }
}
