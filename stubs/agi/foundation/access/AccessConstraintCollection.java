// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObjectCollection;

/** A list of access constraints. */
public class AccessConstraintCollection extends DefinitionalObjectCollection<AccessConstraint> {
	public AccessConstraintCollection() {
	}

	protected AccessConstraintCollection(AccessConstraintCollection existing, CopyContext context) {
		super(existing, context);
	}

	@Override
	public Object clone(CopyContext context) {
		return new AccessConstraintCollection(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(DefinitionalObjectCollection<AccessConstraint> other) {
		return other instanceof AccessConstraintCollection;
	}
}
