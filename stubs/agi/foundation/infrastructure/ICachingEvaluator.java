// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import agi.foundation.IEvaluator;

public interface ICachingEvaluator extends IEvaluator {
	void clearCache();
}
