// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

/**
 * Creates evaluators. Each callback is invoked at once, with no caching: the target and method name
 * of a callback are only a label.
 */
public class EvaluatorGroup {
	public <TResult> TResult createEvaluator(Callback0<TResult> callback) {
		return callback.invoke(this);
	}

	public <TResult, T1> TResult createEvaluator(Callback1<TResult, T1> callback, T1 arg1) {
		return callback.invoke(this, arg1);
	}

	public <TResult, T1, T2> TResult createEvaluator(Callback2<TResult, T1, T2> callback, T1 arg1, T2 arg2) {
		return callback.invoke(this, arg1, arg2);
	}

	public <TResult, T1, T2, T3> TResult createEvaluator(Callback3<TResult, T1, T2, T3> callback, T1 arg1, T2 arg2, T3 arg3) {
		return callback.invoke(this, arg1, arg2, arg3);
	}

	public <TResult, T1, T2, T3, T4> TResult createEvaluator(Callback4<TResult, T1, T2, T3, T4> callback, T1 arg1, T2 arg2, T3 arg3,
			T4 arg4) {
		return callback.invoke(this, arg1, arg2, arg3, arg4);
	}

	public <TResult, T1, T2, T3, T4, T5> TResult createEvaluator(Callback5<TResult, T1, T2, T3, T4, T5> callback, T1 arg1, T2 arg2,
			T3 arg3, T4 arg4, T5 arg5) {
		return callback.invoke(this, arg1, arg2, arg3, arg4, arg5);
	}

	/**
	 * Here this only invokes the callback with a new group, while the library's version also sets
	 * up caching in the evaluator it returns.
	 */
	public static <TResult> TResult getOptimized(Callback0<TResult> callback) {
		return callback.invoke(new EvaluatorGroup());
	}

	/**
	 * Empty here: the library marks the evaluator to be cached, but this stub caches nothing.
	 */
	public void forceEvaluatorToBeCached(IEvaluator evaluator) {
	}

	public void forgetDependency(IEvaluator evaluator) {
	}

	public abstract static class Callback0<TResult> {
		public Callback0() {
		}

		public Callback0(Object target, String methodName, Class<?>... parameterTypes) {
		}

		public abstract TResult invoke(EvaluatorGroup group);
	}

	public abstract static class Callback1<TResult, T1> {
		public Callback1(Object target, String methodName, Class<?>... parameterTypes) {
		}

		public abstract TResult invoke(EvaluatorGroup group, T1 arg1);
	}

	public abstract static class Callback2<TResult, T1, T2> {
		public Callback2(Object target, String methodName, Class<?>... parameterTypes) {
		}

		public abstract TResult invoke(EvaluatorGroup group, T1 arg1, T2 arg2);
	}

	public abstract static class Callback3<TResult, T1, T2, T3> {
		public Callback3(Object target, String methodName, Class<?>... parameterTypes) {
		}

		public abstract TResult invoke(EvaluatorGroup group, T1 arg1, T2 arg2, T3 arg3);
	}

	public abstract static class Callback4<TResult, T1, T2, T3, T4> {
		public Callback4(Object target, String methodName, Class<?>... parameterTypes) {
		}

		public abstract TResult invoke(EvaluatorGroup group, T1 arg1, T2 arg2, T3 arg3, T4 arg4);
	}

	public abstract static class Callback5<TResult, T1, T2, T3, T4, T5> {
		public Callback5(Object target, String methodName, Class<?>... parameterTypes) {
		}

		public abstract TResult invoke(EvaluatorGroup group, T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
	}
}
