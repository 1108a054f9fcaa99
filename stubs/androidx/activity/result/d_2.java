// Stand-in for ActivityResultLauncher: the registered key, contract and callback.
package androidx.activity.result;

public final class d_2 {
    public final String key;
    public final Object contract;
    public final Object callback;

    public d_2(String key, Object contract, Object callback) {
        this.key = key;
        this.contract = contract;
        this.callback = callback;
    }
}
