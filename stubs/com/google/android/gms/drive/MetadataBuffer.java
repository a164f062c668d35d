// Stand-in for Google Play services' MetadataBuffer: the listed children of a local folder.
package com.google.android.gms.drive;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike Drive's, lacks get(int) and getCount().
 */
public final class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = Collections.unmodifiableList(items);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    /** Nothing to free here: the entries are plain objects, dropped with the buffer. */
    public void release() {
    }
}
