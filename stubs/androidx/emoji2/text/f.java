// Stand-in for an obfuscated emoji font configuration (its metadata loader) that a branch of the SDK's DeferredTask names.
package androidx.emoji2.text;

public class f {
    public i_2 b;
}
