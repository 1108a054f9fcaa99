// Stand-in for kotlinx.coroutines' CoroutineDispatcher: runs a block somewhere.
package coroutines;

public interface Dispatcher {
    void dispatch(Runnable block);
}
