/*
 * Stand-in for the platform's transaction manager over the in-memory store. required() joins the
 * transaction open on this thread or opens one; requiresNew() always opens its own. Each opened
 * transaction keeps an undo log of the store's writes and replays it backwards when it rolls back.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        TXHandle current = OPEN.get().peek();
        return open(new TXHandle(current == null ? null : current.owner()));
    }

    public static TXHandle requiresNew() {
        return open(new TXHandle(null));
    }

    /** Called by the store for each write: the undo step goes to the transaction open here. */
    public static void recordUndo(Runnable undo) {
        TXHandle current = OPEN.get().peek();
        if (current != null) {
            current.owner().addUndo(undo);
        }
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }

    private static TXHandle open(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }
}
