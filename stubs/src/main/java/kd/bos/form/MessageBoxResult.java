/*
 * Stand-in for the platform's MessageBoxResult: the button a user pressed, with its number.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
