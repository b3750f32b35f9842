/*
 * Stand-in for the shared library's MutexLockInfo: the operation that holds (or asked for) a
 * record's lock.
 */
package kd.sit.sitbp.common.model;

public class MutexLockInfo {

    private final String opKey;

    public MutexLockInfo(String opKey) {
        this.opKey = opKey;
    }

    public String getOpKey() {
        return opKey;
    }
}
