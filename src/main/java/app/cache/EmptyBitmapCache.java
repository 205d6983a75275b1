/*
 * A do-nothing BitmapCache: the lookups return null or false, acquire never supplies a reference,
 * and clear, release and remove keep nothing, so every lookup misses.
 */
package app.cache;

import bitmap.BitmapCache;
import references.BitmapReference;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyBitmapCache implements BitmapCache {
    @Override
    public BitmapReference acquire(int i, int i2, int i3) {
        return null;
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean contains(int i) {
        return false;
    }

    @Override
    public BitmapReference get(int i) {
        return null;
    }

    @Override
    public BitmapReference peek(int i) {
        return null;
    }

    @Override
    public void release(int i, BitmapReference bitmapReference, int i2) {
        // Only the non-null check runs here, so a null reference throws and any other reference is
        // simply dropped rather than stored.
        Intrinsics.checkNotNullParameter(bitmapReference, "bitmapReference");
    }

    @Override
    public void remove(int i, BitmapReference bitmapReference, int i2) {
        // As with release, the reference is checked for null and then ignored, so remove never
        // changes what later lookups return.
        Intrinsics.checkNotNullParameter(bitmapReference, "bitmapReference");
    }
}
