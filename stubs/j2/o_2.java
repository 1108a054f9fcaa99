// Stand-in for the data-transport schedule callback type.
package j2;

public interface o_2 { }
