/*
 * Orders objects by the Collator's string comparison; both arguments are cast to String, so any
 * other element type throws ClassCastException.
 */
package com.android.cts.squarehomepro;

import java.text.Collator;
import java.util.Comparator;

public final class CollatorComparator implements Comparator {
    public final Collator collator;

    public CollatorComparator(Collator collator) {
        this.collator = collator;
    }

    @Override
    public int compare(Object left, Object right) {
        return collator.compare((String) left, (String) right);
    }
}
