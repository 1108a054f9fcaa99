// Stand-in for the Mobile Ads settings service proxy: keeps the init listener and adapter creator it is given.
package adsinit;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.qm;

public final class AdsServiceProxy {
    public InitStatusCallback initializationListener;
    public qm adapterCreator;

    public void setInitializationListener(InitStatusCallback listener) throws RemoteException { initializationListener = listener; }

    public void setAdapterCreator(qm creator) throws RemoteException { adapterCreator = creator; }
}
