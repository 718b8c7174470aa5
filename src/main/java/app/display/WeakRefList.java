/*
 * Holds objects through weak references so that listing them does not keep them alive. Each method
 * locks the instance, and remove and purgeAndCount drop entries whose referent has been collected.
 */
package app.display;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class WeakRefList<T> {

	private LinkedList<WeakReference<T>> refs = new LinkedList<>();

	public boolean add(T o) {
		synchronized (this) {
			return refs.add(new WeakReference<>(o));
		}
	}

	public boolean remove(T o) {
		boolean result = false;
		synchronized (this) {
			Iterator<WeakReference<T>> iterator = refs.iterator();
			while (iterator.hasNext()) {
				WeakReference<T> current = iterator.next();
				// Matches by identity, removes every entry that refers to o, and also prunes
				// cleared entries; it returns true if any entry matched.
				if (current == null || current.get() == null) {
					iterator.remove();
				} else if (current.get() == o) {
					iterator.remove();
					result = true;
				}
			}
		}
		return result;
	}

	public int purgeAndCount() {
		synchronized (this) {
			Iterator<WeakReference<T>> iterator = refs.iterator();
			while (iterator.hasNext()) {
				WeakReference<T> current = iterator.next();
				if (current == null || current.get() == null) {
					iterator.remove();
				}
			}
			return refs.size();
		}
	}
}
