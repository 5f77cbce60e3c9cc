package agi.foundation.platforms;

import agi.foundation.Localization;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.AxesEastNorthUp;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.stk.StkCityDatabaseEntry;

import javax.annotation.Nonnull;

/**
 * Extension methods for {@link StkCityDatabaseEntry} objects.
 */
public final class StkCityDatabaseEntryExtensions {
	private StkCityDatabaseEntryExtensions() {
	}

	/**
	 * Creates a {@link Platform} that represents the city defined by this city
	 * database entry.
	 * @param entry The city database entry.
	 * @return A Platform at the position specified in the database entry
	 * and with the central body specified in the database entry.
	 */
	@Nonnull
	public static Platform createPlatform(StkCityDatabaseEntry entry) {
		if (entry == null) throw new ArgumentNullException("entry");

		// Determine the central body this entry is attached to.
		CentralBody centralBody = CentralBodiesFacet.getFromContext().getByName(entry.getCentralBodyName());
		if (centralBody == null) throw new IllegalStateException(Localization.unknownCentralBody(
				entry.getCentralBodyName()));

		// Create the platform.
		PointCartographic pointLocation = new PointCartographic(centralBody,
				new Cartographic(entry.getLongitude(), entry.getLatitude(), 0.0));
		AxesEastNorthUp axes = new AxesEastNorthUp(centralBody, pointLocation);

		Platform platform = new Platform();
		platform.setName(entry.getCityName());
		platform.setLocationPoint(pointLocation);
		platform.setOrientationAxes(axes);
		return platform;
	}
}
