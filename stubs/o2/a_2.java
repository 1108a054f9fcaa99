// Stand-in for the data-transport scheduler's store-event step (the critical section handed to the guard).
package o2;

public final class a_2 {
    public final b_2 scheduler;
    public final j2.i_2 context;
    public final j2.h_2 event;

    public a_2(b_2 scheduler, j2.i_2 context, j2.h_2 event, int kind) {
        this.scheduler = scheduler;
        this.context = context;
        this.event = event;
    }
}
