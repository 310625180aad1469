/*
 * Describes how to reach one device-id service. The constructor passes its package to the base
 * class, a(Context) builds an explicit intent for a service class in that package, and getName()
 * gives a display label. The adapter from a() first converts the bound IBinder and then reads the
 * result from the converted object.
 */
package com.bytedance.dr.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.bytedance.bdtracker.q6;
import com.bytedance.dr.aidl.c_2;

public final class n extends b_2<c_2> {
    public n() {
        super("com.samsung.android.deviceidservice");
    }

    @Override
    public Intent a(Context context) {
        Intent intent = new Intent();
        // An explicit package and class name make the intent target only this service class.
        intent.setClassName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService");
        return intent;
    }

    @Override
    public String getName() {
        return "Samsung";
    }

    @Override
    public q6.b_2<c_2, String> a() {
        return new q6.b_2() {
            @Override
            public Object a(IBinder iBinder) {
                // Passes the raw binder to c_2.a_2.a and returns the object it produces.
                return c_2.a_2.a(iBinder);
            }

            @Override
            public Object a(Object service) throws RemoteException {
                // Casts the converted object to c_2.a_2.a_3 and returns its a() result; a
                // RemoteException thrown here reaches the caller.
                return ((c_2.a_2.a_3) service).a();
            }
        };
    }
}
