// Stand-in for Play Core's update-info task: flush() hands the found info to every success callback added.
package services;

import java.util.ArrayList;
import java.util.List;

import tasks.SuccessCallback;

public final class UpdateTask {
    public final UpdateInfo result;
    public final List<Object> listeners = new ArrayList<>();

    public UpdateTask(UpdateInfo result) { this.result = result; }

    public void flush() {
        for (Object listener : listeners) ((SuccessCallback) listener).deliver(result);
        listeners.clear();
    }
}
