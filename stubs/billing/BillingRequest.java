// Stand-in for an activity-result type that only appears in signatures.
package billing;

public class BillingRequest { }
