/*
 * Passes the binder, interface name and code unchanged to its superclass and adds no behavior of
 * its own.
 */
package app.ads;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.ads.gc;

public final class AdManagerProxy extends gc implements IInterface
{
	public AdManagerProxy(IBinder binder, String interfaceName, int code)
	{
		super(binder, interfaceName, code);
	}
}
