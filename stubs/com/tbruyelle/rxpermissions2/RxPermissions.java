/*
 * Stand-in for RxPermissions, which isn't served here. It checks the named runtime permissions;
 * those not yet granted are asked of the system and count as refused for this request.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Emits whether every named permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return Observable.fromCallable(() -> check(permissions));
    }

    /** Emits one Permission, granted only when all the named permissions are. */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.fromCallable(() -> new Permission(check(permissions)));
    }

    private boolean check(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
        return missing.isEmpty();
    }
}
