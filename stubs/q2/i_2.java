// Stand-in for the data-transport synchronization guard: runs a critical section.
package q2;

public interface i_2 {
    Object g(Object criticalSection);
}
