package keller.com.takemeout.network.tasks;

import android.os.Message;

/**
 * Interface notified when a task ends
 */
public interface TaskListener {

    /**
     * Called on the main thread. Result may be null when the task failed.
     */
    void onTaskEnded(Message result);
}
