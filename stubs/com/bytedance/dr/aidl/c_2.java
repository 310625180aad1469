// Stand-in for the analytics SDK's device-id AIDL interface (outside SDK, not here): a proxy that
// asks the bound service for its id over the binder.
package com.bytedance.dr.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface c_2 {
    String DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService";

    final class a_2 {
        private a_2() {}

        public static a_3 a(IBinder binder) {
            return binder == null ? null : new a_3(binder);
        }

        public static final class a_3 {
            private final IBinder remote;

            a_3(IBinder remote) {
                this.remote = remote;
            }

            public String a() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
