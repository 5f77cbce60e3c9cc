// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.IIsTimeVarying;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.time.IAvailability;

public interface IEvaluator extends IAvailability, IIsTimeVarying, IThreadAware {
	IEvaluator getCachingWrapper();

	void updateEvaluatorReferences(CopyContext context);

	Object clone(CopyContext context);

	void close();
}
