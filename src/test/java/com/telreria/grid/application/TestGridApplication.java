package com.telreria.grid.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * Robolectric runs this in place of GridApplication: the host installs the app without a signing
 * certificate, which a device always has, so one is given before the app logs its key hash.
 */
public class TestGridApplication extends GridApplication {

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        super.onCreate();
    }
}
