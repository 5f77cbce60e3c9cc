// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * An object defined by its properties: it can be frozen, copied through a {@link CopyContext}, and
 * compared and hashed by its definition.
 */
public abstract class DefinitionalObject {
	private static final ThreadLocal<Set<DefinitionalObject>> s_hashing = ThreadLocal
			.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<DefinitionalObject, Boolean>()));

	private boolean m_isFrozen;

	protected DefinitionalObject() {
	}

	protected DefinitionalObject(DefinitionalObject existing, CopyContext context) {
	}

	public abstract Object clone(CopyContext context);

	/** Compares the definition of this object with another of the same type. */
	protected abstract boolean checkForSameDefinition(DefinitionalObject other);

	protected int computeCurrentDefinitionHashCode() {
		return getClass().getName().hashCode();
	}

	public void enumerateDependencies(DependencyEnumerator enumerator) {
	}

	public final boolean isSameDefinition(Object other) {
		if (this == other)
			return true;
		if (other == null || other.getClass() != getClass())
			return false;
		return checkForSameDefinition((DefinitionalObject) other);
	}

	/** The hash of the definition; an object met again while it is being hashed (a cycle) counts as 0. */
	public final int getDefinitionHashCode() {
		Set<DefinitionalObject> hashing = s_hashing.get();
		if (!hashing.add(this))
			return 0;
		try {
			return computeCurrentDefinitionHashCode();
		} finally {
			hashing.remove(this);
		}
	}

	public final boolean getIsFrozen() {
		return m_isFrozen;
	}

	public void freeze() {
		if (m_isFrozen)
			return;
		m_isFrozen = true;
		freezeAggregatedObjects();
	}

	protected void freezeAggregatedObjects() {
	}

	protected void throwIfFrozen() {
		if (m_isFrozen)
			throw new IllegalStateException("The object is frozen and cannot be changed.");
	}

	public static boolean areSameDefinition(Object first, Object second) {
		if (first == second)
			return true;
		if (first == null || second == null)
			return false;
		if (first instanceof DefinitionalObject)
			return ((DefinitionalObject) first).isSameDefinition(second);
		return first.equals(second);
	}

	public static boolean areSameDefinition(double first, double second) {
		return Double.compare(first, second) == 0 || first == second;
	}

	public static boolean areSameDefinition(boolean first, boolean second) {
		return first == second;
	}

	public static int getDefinitionHashCode(Object value) {
		if (value == null)
			return 0;
		if (value instanceof DefinitionalObject)
			return ((DefinitionalObject) value).getDefinitionHashCode();
		return value.hashCode();
	}

	public static int getDefinitionHashCode(double value) {
		return Double.hashCode(value == 0.0 ? 0.0 : value);
	}

	public static int getDefinitionHashCode(boolean value) {
		return Boolean.hashCode(value);
	}

	public static <T> boolean collectionItemsAreSameDefinition(Iterable<T> first, Iterable<T> second) {
		if (first == second)
			return true;
		if (first == null || second == null)
			return false;
		Iterator<T> firstItems = first.iterator();
		Iterator<T> secondItems = second.iterator();
		while (firstItems.hasNext() && secondItems.hasNext()) {
			if (!areSameDefinition(firstItems.next(), secondItems.next()))
				return false;
		}
		return !firstItems.hasNext() && !secondItems.hasNext();
	}

	public static int getCollectionHashCode(Iterable<?> items) {
		if (items == null)
			return 0;
		int result = 1;
		for (Object item : items)
			result = HashCode.combine(result, getDefinitionHashCode(item));
		return result;
	}
}
