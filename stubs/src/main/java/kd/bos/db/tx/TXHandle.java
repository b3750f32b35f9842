/*
 * Stand-in for the platform's transaction handle. Closing it commits, unless markRollback was
 * called on it or on a handle that joined it; then the store's writes made in it are undone.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    private final TXHandle joined;

    private final List<Runnable> undoLog = new ArrayList<>();

    private boolean rollback;

    TXHandle(TXHandle joined) {
        this.joined = joined;
    }

    public void markRollback() {
        owner().rollback = true;
    }

    TXHandle owner() {
        return joined == null ? this : joined;
    }

    void addUndo(Runnable undo) {
        undoLog.add(undo);
    }

    @Override
    public void close() {
        TX.closed(this);
        if (joined == null && rollback) {
            for (int i = undoLog.size() - 1; i >= 0; i--) {
                undoLog.get(i).run();
            }
        }
        undoLog.clear();
    }
}
