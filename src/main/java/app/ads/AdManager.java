/*
 * Declares the operations a caller uses to drive one ad through a binder: pausing, resuming,
 * destroying and releasing it; loading with a request and listener; showing it; registering
 * listener and callback types; and reading its loading and ready state, size, unit id, response
 * id, metadata and video controller. Only signatures are given here.
 */
package app.ads;

import android.os.Bundle;
import android.os.IInterface;

import wrapper.IObjectWrapper;

import com.google.android.gms.internal.ads.ld;
import com.google.android.gms.internal.ads.og;
import com.google.android.gms.internal.ads.oq;

/**
 * Because AdManager extends IInterface, each implementation must supply asBinder(), so a manager
 * can be passed through Android IPC.
 */
public interface AdManager extends IInterface
{
    public void pause();

    public void destroy();

    public void cancelAd();

    public void showAd();

    public void stopLoading();

    public void setAdListener(AdListenerWrapper wrapper);

    public void setAdEventHandler(oq callback);

    public boolean isLoading();

    public boolean isReady();

    public void clearAdState();

    public void setAdSize(AdSize adSize);

    public String getAdUnitId();
    
    public void setRewardListener(ld rewardListener);
    
    public  void setAppEventListener(AppEventListener appEventListener) ;

    public void setAdEventCallback(AdEventCallback eventCallback) ;

    public void setAdAvailabilityListener(AdAvailabilityListener listener);

    public boolean isInitialized();

    public void setContextWrapper(IObjectWrapper wrapper);

    public void release();

    public void resume();

    public AdSize getAdSize();

    public void pauseRendering();

    public boolean isAdRequestValid(AdRequest request);

    public void setImmersive(boolean isImmersive);

    /**
     * Returns void, so any load result must reach the caller through the listener argument or a
     * callback registered earlier.
     */
    public void loadAd(AdRequest request, AdLoadListener listener);

    public String getResponseId();

    public void setImpressionListener(AdImpressionListener impressionListener);

    public String getMediationAdapterClassName();

    public void setAdClickListener(AdClickListener adClickListener);

    public AppEventListener getAppEventListener();

    /**
     * Metadata comes back as a Bundle, the Android key-value container that can be sent across a
     * binder.
     */
    public Bundle getAdMetadata();

    public IObjectWrapper getObjectWrapper();

    public VideoController getVideoController();

    public PaidEventInfoProvider getPaidEventInfo();

    public void setNativeListener(og nativeListener);

    public FullScreenContentCallback getFullScreenContentCallback();

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

    public void setManualMode(boolean manualLoadAppOpenAd);

    public void setAdErrorCallback(AdErrorCallback adErrorCallback);

    public void recordImpression();

    public void resumeRendering();
}
