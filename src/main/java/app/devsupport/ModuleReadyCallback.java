/*
 * Declares an empty interface; it adds no methods or constants.
 */
package app.devsupport;

public interface ModuleReadyCallback {
}
