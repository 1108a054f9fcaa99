// Stand-in for the data-transport EventInternal type.
package j2;

public class h_2 { }
