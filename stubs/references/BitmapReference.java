// Stand-in for the image library's reference to a cached bitmap.
package references;

public interface BitmapReference {
}
