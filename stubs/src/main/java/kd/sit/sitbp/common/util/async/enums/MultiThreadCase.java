/*
 * Stand-in for the shared library's MultiThreadCase: BY_ACTION for a job a user starts from a
 * page (it shows a progress dialog on the page).
 */
package kd.sit.sitbp.common.util.async.enums;

public enum MultiThreadCase {
    BY_ACTION
}
