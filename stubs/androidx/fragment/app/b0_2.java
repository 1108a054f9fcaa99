// Stand-in for an activity-result contract (variant 3: start an IntentSender for a result).
package androidx.fragment.app;

public final class b0_2 {
    public final int variant;

    public b0_2(int variant) { this.variant = variant; }
}
