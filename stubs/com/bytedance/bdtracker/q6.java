// Stand-in for the analytics SDK's binder-call helper (outside SDK, not here): only the nested
// interface that com.bytedance.dr.impl.n implements.
package com.bytedance.bdtracker;

import android.os.IBinder;
import android.os.RemoteException;

public final class q6 {
    private q6() {}

    /** Turns a binder into a service proxy, then reads one value from it. */
    public interface b_2<T, R> {
        T a(IBinder binder);

        R a(T service) throws RemoteException;
    }
}
