// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/** A list of definitional items; every change goes through the protected hooks. */
public abstract class DefinitionalObjectCollection<T> extends DefinitionalObject implements Iterable<T> {
	private final ArrayList<T> m_items = new ArrayList<T>();

	protected DefinitionalObjectCollection() {
	}

	protected DefinitionalObjectCollection(DefinitionalObjectCollection<T> existing, CopyContext context) {
		super(existing, context);
		for (T item : existing.m_items)
			m_items.add(context.updateReference(item));
	}

	public void add(T item) {
		insert(m_items.size(), item);
	}

	public void addRange(Iterable<? extends T> items) {
		for (T item : items)
			add(item);
	}

	public void insert(int index, T item) {
		throwIfFrozen();
		insertItem(index, item);
	}

	public boolean remove(T item) {
		throwIfFrozen();
		int index = m_items.indexOf(item);
		if (index < 0)
			return false;
		removeItem(index);
		return true;
	}

	public void set(int index, T item) {
		throwIfFrozen();
		setItem(index, item);
	}

	public void clear() {
		throwIfFrozen();
		clearItems();
	}

	public T get(int index) {
		return m_items.get(index);
	}

	public int size() {
		return m_items.size();
	}

	public boolean contains(T item) {
		return m_items.contains(item);
	}

	public int indexOf(T item) {
		return m_items.indexOf(item);
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableList(m_items).iterator();
	}

	protected void insertItem(int index, T item) {
		m_items.add(index, item);
	}

	protected void removeItem(int index) {
		m_items.remove(index);
	}

	protected void setItem(int index, T item) {
		m_items.set(index, item);
	}

	protected void clearItems() {
		m_items.clear();
	}

	@Override
	protected void freezeAggregatedObjects() {
		for (T item : m_items) {
			if (item instanceof DefinitionalObject)
				((DefinitionalObject) item).freeze();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		DefinitionalObjectCollection<T> collection = (DefinitionalObjectCollection<T>) other;
		return collectionItemsAreSameDefinition(m_items, collection.m_items) && checkForSameDefinition(collection);
	}

	protected abstract boolean checkForSameDefinition(DefinitionalObjectCollection<T> other);

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), getCollectionHashCode(m_items));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		for (T item : m_items)
			enumerator.enumerate(item);
	}
}
