// Stand-in for the Mobile Ads binder proxy base: holds the remote binder, its interface name and transaction code.
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

public class gc implements IInterface {
    public final IBinder remote;
    public final String interfaceName;
    public final int code;

    public gc(IBinder remote, String interfaceName, int code) {
        this.remote = remote;
        this.interfaceName = interfaceName;
        this.code = code;
    }

    @Override
    public IBinder asBinder() { return remote; }
}
