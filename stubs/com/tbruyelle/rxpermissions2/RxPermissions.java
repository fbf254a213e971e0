/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry here serves; RxJava
 * itself is served and used. Written from the screens' calls.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

public class RxPermissions {
    private static final AtomicInteger requests = new AtomicInteger();
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Emits one Permission for all of them: granted at once when all are held, else after the
     * system has asked the user.
     */
    public Observable<Permission> requestEachCombined(String... permissions) {
        String name = TextUtils.join(", ", permissions);
        boolean held = true;
        for (String permission : permissions) {
            held &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (held) {
            return Observable.just(new Permission(name, true, false));
        }
        return Observable.create(emitter -> {
            @SuppressWarnings("unchecked")
            ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            // Registers straight with the activity's result registry under a fresh key for each
            // request, where RxPermissions goes through a headless fragment; the callback
            // unregisters itself once the answer arrives.
            launcher[0] = activity.getActivityResultRegistry().register("rxpermissions" + requests.incrementAndGet(),
                    new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                        launcher[0].unregister();
                        boolean granted = !result.isEmpty();
                        boolean rationale = false;
                        for (String permission : permissions) {
                            boolean given = Boolean.TRUE.equals(result.get(permission));
                            granted &= given;
                            rationale |= !given && activity.shouldShowRequestPermissionRationale(permission);
                        }
                        emitter.onNext(new Permission(name, granted, rationale));
                        emitter.onComplete();
                    });
            launcher[0].launch(permissions);
        });
    }
}
