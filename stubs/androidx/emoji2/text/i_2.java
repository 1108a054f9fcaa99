// Stand-in for an obfuscated emoji metadata loader that a branch of the SDK's DeferredTask names.
package androidx.emoji2.text;

public abstract class i_2 {
    public abstract void a(k_2 callback);
}
