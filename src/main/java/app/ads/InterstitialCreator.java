/*
 * Builds an ad manager for one context, size, unit id and set of request options by three
 * overridden routes. The first reports an "interstitial" label to AdFactory and returns a
 * PlaceholderAd. The second wraps the context and calls the shared creator. The third goes through
 * the factory's loader factory.
 */
package app.ads;

import android.content.Context;

import wrapper.ObjectWrapper;

import com.google.android.gms.internal.ads.qm;

public final class InterstitialCreator extends AdFactoryTask
{
	public final Context context;
	public final AdSize adSize;
	public final String adUnitId;
	public final qm requestOptions;
	public final AdFactory factory;

	public InterstitialCreator(AdFactory factory, Context context, AdSize adSize, String adUnitId, qm requestOptions)
	{
		this.context = context;
		this.adSize = adSize;
		this.adUnitId = adUnitId;
		this.requestOptions = requestOptions;
		this.factory = factory;
	}

	@Override
	public final Object createPlaceholder()
	{
		AdFactory.recordUnavailable(context, "interstitial");
		return new PlaceholderAd();
	}

	@Override
	public final Object createFromFactory()
	{
		ObjectWrapper wrapper = new ObjectWrapper(context);
		qm requestOptions = this.requestOptions;
		AdSize adSize = this.adSize;
		String adUnitId = this.adUnitId;
		// The fixed 242402000 is passed as the last argument only on this path; the remote path
		// passes 2 in that position instead.
		return AdFactoryTask.creator.newAdManager(wrapper, adSize, adUnitId, requestOptions, 242402000);
	}

	@Override
	public final Object createRemote()
	{
		// Casts loaderFactory to AdLoaderFactory; if the field holds any other type, this throws
		// ClassCastException.
		AdLoaderFactory loaderFactory = (AdLoaderFactory) factory.loaderFactory;
		qm requestOptions = this.requestOptions;
		AdSize adSize = this.adSize;
		String adUnitId = this.adUnitId;
		return loaderFactory.createAdManager(this.context, adSize, adUnitId, requestOptions, 2);
	}
}
