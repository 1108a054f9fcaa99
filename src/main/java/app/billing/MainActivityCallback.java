/*
 * Wraps a no-argument call on a MainActivity as a function object, with the integer action
 * choosing which activity method runs. PeriodicTask builds these in pairs for the interstitial
 * loader, and invoke dispatches on the action and returns the unit value. The name and signature
 * strings given to the constructor feed only identity, through hashCode, equals and toString. They
 * play no part in which method is called. A lazily filled reflected field caches the descriptor
 * that toString and equals fall back on.
 */
package app.billing;

import com.syrivex.word.search.generator.MainActivity;

import core.FunctionMarker;
import core.UnitValue;
import functions.NoArgFunction;
import reflect.CallableDescriptor;
import runtime.BoundCallable;
import runtime.Checks;
import runtime.HasArity;
import runtime.ReflectionSupport;

public final class MainActivityCallback extends BoundCallable implements NoArgFunction, HasArity, CallableDescriptor, FunctionMarker {
    /**
     * Selects the branch in invoke. Values without their own case fall to the default, which asks
     * for remaining rate-interactive credit.
     */
    public final int action;
    /**
     * The constructor always sets this to 0, and equals compares it.
     */
    public final int flags;

    /**
     * The receiver is cast to MainActivity in every branch of invoke, so any other object fails
     * with ClassCastException when invoked.
     */
    public MainActivityCallback(Object receiver, String name, String str, int el) {
        super(receiver, MainActivity.class, name, str, false);

        this.action = el;
        this.flags = 0;
    }

    /**
     * Touches the shared reflection factory and returns this object, so the descriptor cached by
     * toString is this callback itself.
     */
    public final CallableDescriptor resolve()
    {
        ReflectionSupport.factory.getClass();
        return this;
    }

    @Override
    public final Object invoke() {

        // Actions 0, 2, 4, 6, 10, 12 and 16 call onRateInteractiveCallBack. Actions 1, 3, 5, 7, 11
        // and 13 ask for remaining rate-interactive credit. Actions 8 and 14 cancel the
        // interstitial timer, and 9 and 15 ask for remaining interstitial credit.
        switch (this.action) {
            case 0:
                ((MainActivity) this.receiver).onRateInteractiveCallBack();
                break;

            case 1:
                ((MainActivity) this.receiver).remainingRateInteractiveCredit();
                break;
            case 2:
                ((MainActivity) this.receiver).onRateInteractiveCallBack();
                break;

            case 3:
                ((MainActivity) this.receiver).remainingRateInteractiveCredit();
                break;
            case 4:
                ((MainActivity) this.receiver).onRateInteractiveCallBack();
                break;

            case 5:
                ((MainActivity) this.receiver).remainingRateInteractiveCredit();
                break;
            case 6:
                ((MainActivity) this.receiver).onRateInteractiveCallBack();
                break;

            case 7:
                ((MainActivity) this.receiver).remainingRateInteractiveCredit();
                break;
            case 8: {
                MainActivity activity = (MainActivity) this.receiver;
                // Reading the field first skips a timer that was never created.
                // removeCallbacksAndMessages(null) drops every pending runnable on it, including a
                // PeriodicTask waiting to repeat.
                if (activity.interstitialTimer != null) {
                    activity.getInterstitialTimer().removeCallbacksAndMessages(null);
                }
                break;
            }

            case 9:
                ((MainActivity) this.receiver).remainingInterstitialCredit();
                break;
            case 10:
                ((MainActivity) this.receiver).onRateInteractiveCallBack();
                break;

            case 11:
                ((MainActivity) this.receiver).remainingRateInteractiveCredit();
                break;
            case 12:
                ((MainActivity) this.receiver).onRateInteractiveCallBack();
                break;

            case 13:
                ((MainActivity) this.receiver).remainingRateInteractiveCredit();
                break;
            case 14: {
                MainActivity activity = (MainActivity) this.receiver;
                if (activity.interstitialTimer != null) {
                    activity.getInterstitialTimer().removeCallbacksAndMessages(null);
                }
                break;
            }

            case 15:
                ((MainActivity) this.receiver).remainingInterstitialCredit();
                break;
            case 16:
                ((MainActivity) this.receiver).onRateInteractiveCallBack();
                break;

            default:
                ((MainActivity) this.receiver).remainingRateInteractiveCredit();
        }

        return UnitValue.INSTANCE;
    }

    @Override
    public final int getArity() {
        // Zero matches the no-argument invoke.
        return 0;
    }

    @Override
    public final int hashCode() {
        getOwner();
        // Combines owner, name and signature, which are a subset of what equals compares, so equal
        // callbacks hash alike. Two callbacks on different activities with the same name and
        // signature share a hash but are not equal.
        return (((getOwner().hashCode() * 31) + this.name.hashCode()) * 31) + this.signature.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MainActivityCallback) {
            MainActivityCallback mainActivityCallback = (MainActivityCallback) obj;
            // Callbacks are equal only when name, signature, flags, receiver and owner all match.
            // The action is not compared, so two callbacks that differ only in action count as
            // equal.
            return !this.name.equals(mainActivityCallback.name) || !this.signature.equals(mainActivityCallback.signature) || this.flags != mainActivityCallback.flags || !Checks.areEqual(this.receiver, mainActivityCallback.receiver) || !getOwner().equals(mainActivityCallback.getOwner()) ? false : true;
        }
        if (obj instanceof MainActivityCallback) {
            CallableDescriptor resolved = this.reflected;
            if (resolved == null) {
                resolve();
                this.reflected = this;
                resolved = this;
            }
            return obj.equals(resolved);
        }
        return false;
    }

    @Override
    public final String toString() {
        CallableDescriptor resolve = this.reflected;
        // Fills the cache on first use. Since resolve returns this, the text is then built from
        // the name.
        if (resolve == null) {
            resolve();
            this.reflected = this;
            resolve = this;
        }
        if (resolve != this) {
            return resolve.toString();
        }
        String str = this.name;
        // A name of "<init>" is shown as a constructor, and any other name as a function with that
        // name.
        return !"<init>".equals(str) ? "function " + str + " (Kotlin reflection is not available)" : "constructor (Kotlin reflection is not available)";
    }
}
