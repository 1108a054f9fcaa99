// Stand-in for an obfuscated emoji font loader callback that a branch of the SDK's DeferredTask names.
package loading;

public interface LoaderCallback {
    void onFailed(Throwable throwable);
}
