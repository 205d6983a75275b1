// Stand-in for the image library's bitmap cache interface that EmptyBitmapCache implements.
package bitmap;

import references.BitmapReference;

public interface BitmapCache {
    BitmapReference acquire(int width, int height, int config);

    void clear();

    boolean contains(int key);

    BitmapReference get(int key);

    BitmapReference peek(int key);

    void release(int key, BitmapReference bitmapReference, int size);

    void remove(int key, BitmapReference bitmapReference, int size);
}
