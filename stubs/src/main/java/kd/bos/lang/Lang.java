/*
 * Stand-in for the platform's Lang: the language of the current request (one language here).
 */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
