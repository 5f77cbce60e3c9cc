/*
 * Checks the platform tree and its definitions: a children collection keeps each child under one
 * parent and in one slot, definitions and their hashes ignore the parent, and copying through a
 * CopyContext hands already copied children to the parent's copy. Extensions get an owner when
 * added, answer service requests, and refuse changes once frozen. setUp enables the licence that
 * every Platform constructor checks.
 */
package agi.foundation.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import agi.foundation.IServiceProvider;
import agi.foundation.TestLicense;
import agi.foundation.celestial.CentralBody;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.AxesEastNorthUp;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.IOrientationAxesService;
import agi.foundation.geometry.PointCartographic;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.IChildrenService;
import agi.foundation.infrastructure.INameService;

public class PlatformTest {
	private CentralBody m_earth;

	@Before
	public void setUp() {
		TestLicense.allow();
		m_earth = CentralBodiesFacet.getFromContext().getEarth();
	}

	/**
	 * Copies the iterable so it can be compared with List.of, which checks elements in order.
	 */
	private static List<IServiceProvider> list(Iterable<IServiceProvider> items) {
		List<IServiceProvider> result = new ArrayList<IServiceProvider>();
		items.forEach(result::add);
		return result;
	}

	@Test
	public void platformHoldsItsDefinitionAndItsChildren() {
		PointCartographic point = new PointCartographic(m_earth, new Cartographic(0.1, 0.2, 0.0));
		AxesEastNorthUp axes = new AxesEastNorthUp(m_earth, point);
		Platform parent = new Platform("parent", point, axes);
		assertEquals("parent", parent.getName());
		assertSame(point, parent.getLocationPoint());
		assertSame(axes, parent.getOrientationAxes());
		// The platform's reference frame takes the location point object itself as its origin.
		assertSame(point, parent.getReferenceFrame().getOrigin());

		Platform child = new Platform("child");
		Platform grandchild = new Platform("grandchild");
		parent.getChildren().add(child);
		child.getChildren().add(grandchild);
		assertSame(parent, child.getParent());

		// The definition leaves out the parent, in the hash as in the comparison.
		Platform lone = new Platform("grandchild");
		assertTrue(lone.isSameDefinition(grandchild));
		assertEquals(lone.getDefinitionHashCode(), grandchild.getDefinitionHashCode());
		PlatformCollection otherChildren = new Platform("other").getChildren();
		assertTrue(lone.getChildren().isSameDefinition(otherChildren));
		assertEquals(lone.getChildren().getDefinitionHashCode(), otherChildren.getDefinitionHashCode());

		IChildrenService children = (IChildrenService) parent.getService(IChildrenService.class);
		assertEquals(List.of(child), list(children.getChildren()));
		// Descendants reach below the direct children; in this single chain, child comes before
		// its own child.
		assertEquals(List.of(child, grandchild), list(children.getDescendants()));

		// Adding a child to another platform takes it out of the first.
		Platform other = new Platform("other");
		other.getChildren().add(child);
		assertSame(other, child.getParent());
		// The move empties the first parent; the next line puts the child back, so later steps
		// start from parent, child, grandchild.
		assertEquals(0, parent.getChildren().size());
		parent.getChildren().add(child);

		// A child set into a slot of its own parent: nothing changes in its own slot, it moves into another.
		parent.getChildren().add(new Platform("second"));
		parent.getChildren().set(0, child);
		// With [child, second], set(0, child) changes nothing, while set(1, child) takes child out
		// of slot 0 and puts it in place of second, leaving [child].
		parent.getChildren().set(1, child);
		assertEquals(List.of(child), list(children.getChildren()));

		// Children copied in the same context are carried over to the copy of their parent.
		CopyContext context = new CopyContext();
		// The grandchild enters the context ahead of the child; the checks below cover only the
		// parent's copy and its direct child.
		context.cloneIfNotMapped(grandchild);
		Platform childCopy = (Platform) context.cloneIfNotMapped(child);
		// Cloning the parent finds childCopy for its child in the context and becomes its parent,
		// while the original child keeps its original parent.
		Platform copy = (Platform) parent.clone(context);
		assertNotSame(parent, copy);
		assertEquals("parent", copy.getName());
		// The location point was never put in the context, so the copy shares the same object.
		assertSame(point, copy.getLocationPoint());
		assertEquals(List.of(childCopy), list(((IChildrenService) copy.getService(IChildrenService.class)).getChildren()));
		assertSame(copy, childCopy.getParent());
		assertSame(parent, child.getParent());
		assertTrue(copy.isSameDefinition(parent));
		assertEquals(parent.getDefinitionHashCode(), copy.getDefinitionHashCode());

		parent.getChildren().remove(child);
		assertNull(child.getParent());
	}

	@Test
	public void extensionsOfferTheirServices() {
		Platform platform = new Platform();
		PointCartographic point = new PointCartographic(m_earth, new Cartographic(0.0, 0.0, 0.0));
		AxesEastNorthUp axes = new AxesEastNorthUp(m_earth, point);
		NameExtension name = new NameExtension("named");
		LocationPointExtension location = new LocationPointExtension(point);
		OrientationAxesExtension orientation = new OrientationAxesExtension(axes);
		// An extension has no owner until it is added to a platform's extensions.
		assertNull(name.getOwner());
		platform.getExtensions().add(name);
		platform.getExtensions().add(location);
		platform.getExtensions().add(orientation);
		assertSame(platform, name.getOwner());

		assertEquals("named", ((INameService) name.getService(INameService.class)).getName());
		assertSame(point, ((ILocationPointService) location.getService(ILocationPointService.class)).getLocationPoint());
		assertSame(axes, ((IOrientationAxesService) orientation.getService(IOrientationAxesService.class)).getOrientationAxes());
		// A service that an extension does not offer gives null rather than an exception.
		assertNull(name.getService(ILocationPointService.class));

		name.freeze();
		try {
			name.setName("renamed");
			fail("a frozen extension was changed");
		} catch (IllegalStateException expected) {
		}
		assertEquals("named", name.getName());
	}

	@Test
	public void platformCollectionIgnoresAPlatformAddedTwice() {
		Platform platform = new Platform("one");
		PlatformCollection platforms = new PlatformCollection();
		platforms.add(platform);
		// The second add of the same instance is ignored, so the size stays 1.
		platforms.add(platform);
		assertEquals(1, platforms.size());
	}
}
