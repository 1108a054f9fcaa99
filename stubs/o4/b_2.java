// Stand-in for Play tasks' OnCompleteListener.
package o4;

public interface b_2 {
    void c(i_2 task);
}
