// Stand-in for React Native's description of a loaded JS bundle.
package bundle;

public class BundleInfo {
}
