/*
 * Declares an interface with no members; implementers need add nothing.
 */
package app.devsupport;

public interface StackFrame {
}
