// Stand-in for the analytics SDK's device-id service binder base (outside SDK, not here): the
// declarations that com.bytedance.dr.impl.n extends, so that n.java compiles unchanged.
package com.bytedance.dr.impl;

import android.content.Context;
import android.content.Intent;

import com.bytedance.bdtracker.q6;

public abstract class b_2<T> {
    protected final String servicePackage;

    protected b_2(String servicePackage) {
        this.servicePackage = servicePackage;
    }

    public abstract Intent a(Context context);

    public abstract String getName();

    public abstract q6.b_2<T, String> a();
}
