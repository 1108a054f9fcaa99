/*
 * A Runnable posted on the activity's handlers, with its mode chosen at construction. Mode 0
 * starts the billing connection once. Mode 1 and every other mode request an interstitial and then
 * repost themselves on the interstitial timer, every 60 or every 10 seconds. The repeat continues
 * until the timer's pending callbacks are removed, which the first callback handed to the loader
 * does through action 8 or 14.
 */
package app.billing;

import com.syrivex.word.search.generator.MainActivity;

import ads.InterstitialLoader;

public final class PeriodicTask implements Runnable {

    public final MainActivity activity;

    @Override
    public final void run() {
        switch (this.mode) {

            case 0:
                this.activity.startBillingConnection();
                break;

            case 1:
                MainActivity mainActivity = this.activity;

                // Of the two callbacks, the first clears the timer, which stops this loop, and the
                // second asks for remaining interstitial credit. When either runs is up to the
                // loader.
                InterstitialLoader.load(mainActivity, new MainActivityCallback(mainActivity
                        , "interstitialOnLoadCallBack"
                        , "interstitialOnLoadCallBack()V", 8),
                        new MainActivityCallback(mainActivity
                                , "remainingInterstitialCredit"
                                , "remainingInterstitialCredit()V", 9));

                this.activity.getInterstitialTimer().postDelayed(
                        this
                        , (long) 60000);
                break;

            default:
                MainActivity mainActivity2 = this.activity;

                InterstitialLoader.load(mainActivity2, new MainActivityCallback(mainActivity2
                        , "interstitialOnLoadCallBack"
                        , "interstitialOnLoadCallBack()V", 14),
                        new MainActivityCallback(mainActivity2
                                , "remainingInterstitialCredit"
                                , "remainingInterstitialCredit()V", 15));

                // This mode uses actions 14 and 15, which behave like 8 and 9, but repeats six
                // times as often as mode 1.
                this.activity.getInterstitialTimer().postDelayed(this, (long) 10000);
        }
    }

    public final int mode;

    public PeriodicTask(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;

    }
}
