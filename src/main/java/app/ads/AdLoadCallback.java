/*
 * Binder interface whose only method hands an AdListener to the receiver.
 */
package app.ads;

import android.os.IInterface;

public interface AdLoadCallback extends IInterface
{
	public void onAdLoaded(AdListener adListener);
}
