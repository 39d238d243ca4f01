/*
 * Tests of the map search row in the right drawer. Its adapter builds a list from the active hunt
 * area's points of interest and filters it by the search view's query. Both tests create an active
 * area with one tower saved at latitude 57.5 and wait until it has been reloaded. The first test
 * reaches the row through the drawer adapter; the second builds the row by hand, so it can type
 * before the list exists.
 */
package se.jalbemex.wehunt.search;

import static org.junit.Assert.assertEquals;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.pois.TowerPoIType;
import se.jalbemex.wehunt.map.WehuntMapFragment;
import se.jalbemex.wehunt.map.WehuntMapFragmentTest;
import se.jalbemex.wehunt.navdrawer.MapSearchRow;

/** The search row of the map menu (right drawer). */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

	@Test
	public void typedTextFindsAPoIOfTheActiveAreaAndTappingItCentresTheMap() {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("North");
		WehuntMapFragmentTest.savedPoI(TowerPoIType.type(), "East tower", area, 57.5);
		WehuntMapFragmentTest.reloadedPoIs(area.getEntityId(), 1);

		int row = 0;
		while (!(main.rightDrawerAdapter.getRow(row) instanceof MapSearchRow)) row++;
		// Binding the row creates its views, which is what builds its search adapter.
		main.rightDrawer.getAdapter().getView(row, null, main.rightDrawer);
		MapSearchRow search = (MapSearchRow) main.rightDrawerAdapter.getRow(row);
		waitUntil("search list built", () -> search.adapter != null && search.adapter.searchList.size() == 1);

		search.holder.searchView.setQuery("barn", false);
		// "barn" matches nothing, while "TOW" matches "East tower", so matching ignores case.
		assertEquals(0, search.adapter.getCount());
		search.holder.searchView.setQuery("TOW", false);
		assertEquals(1, search.adapter.getCount());
		// Tapping the single result moves the map camera onto the tower's position.
		search.adapter.getView(0, null, search.holder.listView).performClick();

		WehuntMapFragment map = WehuntMapFragmentTest.mainScreenMap(main);
		LatLng centre = map.googleMap.getCameraPosition().target;
		assertEquals(57.5, centre.latitude, 1e-6);
		assertEquals(14.25, centre.longitude, 1e-6);
	}

	@Test
	public void textTypedBeforeTheListIsBuiltFiltersItOnceBuilt() {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("North");
		WehuntMapFragmentTest.savedPoI(TowerPoIType.type(), "East tower", area, 57.5);
		WehuntMapFragmentTest.reloadedPoIs(area.getEntityId(), 1);

		// Built outside the drawer, so the query can be set before the adapter exists.
		MapSearchRow search = new MapSearchRow(main);
		search.populateDataView(search.createDataView(main.getLayoutInflater(), main.rightDrawer));
		search.holder.searchView.setQuery("TOW", false);
		waitUntil("search list built", () -> search.adapter != null);
		// Once built, the list already reflects the earlier query, keeping only the tower.
		assertEquals(1, search.adapter.getCount());
	}
}
