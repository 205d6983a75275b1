/*
 * Declares a marker interface with no members of its own.
 */
package app.devsupport;

public interface DevSettings {
}
