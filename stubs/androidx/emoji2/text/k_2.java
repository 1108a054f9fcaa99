// Stand-in for an obfuscated emoji loader callback wrapper that a branch of the SDK's DeferredTask names.
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

import loading.LoaderCallback;

public class k_2 {
    public final LoaderCallback callback;
    public final ThreadPoolExecutor executor;

    public k_2(LoaderCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }
}
