/*
 * Holds one public, mutable static int, assignable from anywhere.
 */
package app.reminder;

public abstract class ResourceIds {
    public static int notificationIcon = 2131231014;
}
