package agi.foundation.access.constraints;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Indicates which of the three orthogonal planes to use primarily in geometry computations.
 * 
 */
public enum PlaneIndicator implements Enumeration
{
	/**
	 * Plane defined by the X and Y axes.
	 */
	XY(0),

	/**
	 * Plane defined by the X and Z axes.
	 */
	XZ(1),

	/**
	 * Plane defined by the Y and Z axes.
	 */
	YZ(2);

    private final int value;

    private PlaneIndicator(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    @Nonnull
    public static PlaneIndicator getFromValue(int value)
    {
        switch (value)
        {
            case 0: return PlaneIndicator.XY;
            case 1: return PlaneIndicator.XZ;
            case 2: return PlaneIndicator.YZ;
            default: throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    @Nonnull
    public static PlaneIndicator getDefault()
    {
        return PlaneIndicator.XY;
    }
}
