// Stand-in for Play's ReviewInfo.
package o5;

public abstract class a_2 { }
