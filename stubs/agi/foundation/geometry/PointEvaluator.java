// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection1;

/** Computes a point's position, and its derivatives, in the reference frame it is defined in. */
public abstract class PointEvaluator extends MotionEvaluator1<Cartesian> {
	private ReferenceFrame m_frame;
	private PointEvaluator m_originEvaluator;
	private AxesEvaluator m_axesEvaluator;

	protected PointEvaluator(EvaluatorGroup group) {
		super(group);
	}

	protected PointEvaluator(PointEvaluator existing, CopyContext context) {
		super(existing, context);
	}

	/** The reference frame that the positions are given in. */
	public abstract TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals();

	protected TimeIntervalCollection1<ReferenceFrame> createConstantDefinedIn(ReferenceFrame frame) {
		TimeIntervalCollection1<ReferenceFrame> result = new TimeIntervalCollection1<ReferenceFrame>();
		result.add(TimeInterval.getInfinite().addData(frame));
		return result;
	}

	/** The position in the root frame. */
	final Cartesian evaluateInRoot(JulianDate date) {
		Cartesian position = evaluate(date);
		ReferenceFrame frame = getDefinedInIntervals().get(0).getData();
		if (Kinematics.isRoot(frame))
			return position;
		if (frame != m_frame) {
			EvaluatorGroup group = getGroup() != null ? getGroup() : new EvaluatorGroup();
			m_originEvaluator = frame.getOrigin().getEvaluator(group);
			m_axesEvaluator = frame.getAxes().getEvaluator(group);
			m_frame = frame;
		}
		return m_originEvaluator.evaluateInRoot(date).add(position.rotate(m_axesEvaluator.evaluate(date).conjugate()));
	}
}
