// Stand-in for an activity-result host type that only appears in signatures.
package activity;

public class ActivityHost { }
