// Stand-in for an obfuscated font-request metadata loader (lock and executor) that a branch of the SDK's DeferredTask names.
package androidx.emoji2.text;

import java.util.concurrent.Executor;

public abstract class s_2 extends i_2 {
    public final Object d = new Object();
    public Executor f_3;
}
