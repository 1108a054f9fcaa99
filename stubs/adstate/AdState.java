// Stand-in for the app's interstitial state: 2 would mean an ad is loaded; with no ad service it stays 0.
package adstate;

public final class AdState {
    public static int interstitialStatus = 0;
}
