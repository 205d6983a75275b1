/*
 * Two execution modes whose toString returns a display label, such as "Native", instead of the
 * constant name.
 */
package app.devsupport;

public enum ExecutionMode {
    JS("JS"),
    NATIVE("Native");

    private final String label;

    ExecutionMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
