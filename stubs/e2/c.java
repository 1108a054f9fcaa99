// Stand-in for Play Billing's BillingResult: a response code (b) and its debug message (a).
package e2;

public final class c {
    public final int b;
    public final String a;

    public c(int code, String message) { b = code; a = message; }

    @Override
    public String toString() { return "Response Code: " + b + ", Debug Message: " + a; }
}
