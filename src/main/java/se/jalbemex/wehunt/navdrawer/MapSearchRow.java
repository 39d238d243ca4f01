/*
 * Search panel in the drawer that lists map items of the signed-in user and the active group
 * (trails, areas, lines, points of interest and GPS devices), filtered by the text typed in a
 * SearchView. Notifications about changed points of interest or map polygons, devices pushed by
 * notification, and each populateDataView call all lead to scheduleSearchRebuild. That method
 * gathers the items on a background thread, sorts them by name, then on the UI thread gives them
 * to the adapter, reapplies the current query and resizes the list. The holder field is shared
 * across these threads and must be set by populateDataView before a rebuild does anything.
 */
package se.jalbemex.wehunt.navdrawer;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCJSONObject;
import com.briririx.connect.v2.HCObject;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.Area;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Line;
import se.jalbemex.wehunt.datahandling.MapPolyManager;
import se.jalbemex.wehunt.datahandling.Trail;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.search.SearchListElement;
import se.jalbemex.wehunt.search.SearchListViewAdapter;

public class MapSearchRow implements UIUtils.BaseDetailsRow, SearchView.OnQueryTextListener {
	public static class MapSearchViewHolder {
		public SearchView searchView;
		public ListView listView;
	}

	public AppCompatActivity activity;
	public SearchListViewAdapter adapter;
	public MapSearchViewHolder holder;

	/**
	 * Notification name under which a device or entity is posted to this row; the constructor
	 * subscribes handleSearchObjectNotification to it.
	 */
	public static String HANDLE_SEARCH_OBJECT_NOTIFICATION = "handleSearchObjectNotification";

	/**
	 * Objects received through notifications, kept between rebuilds. Copy-on-write lets the
	 * background rebuild iterate the list while a notification adds or removes entries.
	 */
	public CopyOnWriteArrayList<Object> objects;

	/**
	 * Selectors are resolved by method name, so each string must match a public handler below
	 * exactly; renaming a handler breaks its subscription. Four point-of-interest and four polygon
	 * notifications are routed into two handlers, and both of them only schedule a rebuild.
	 */
	public MapSearchRow(AppCompatActivity activity) {
		this.activity = activity;
		objects = new CopyOnWriteArrayList<>();
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSearchObjectNotification", new Class[]{NSNotification.class}), HANDLE_SEARCH_OBJECT_NOTIFICATION, null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePoIsChangedNotification", new Class[]{NSNotification.class}), "PoIManagerPoIAdded", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePoIsChangedNotification", new Class[]{NSNotification.class}), "PoIManagerPoIRemoved", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePoIsChangedNotification", new Class[]{NSNotification.class}), "PoIManagerPoIUpdated", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePoIsChangedNotification", new Class[]{NSNotification.class}), "PoIManagerPoILoadFinished", null);

		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePolysChangedNotification", new Class[]{NSNotification.class}), "PolyManagerLinesChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePolysChangedNotification", new Class[]{NSNotification.class}), "PolyManagerMapTrailsChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePolysChangedNotification", new Class[]{NSNotification.class}), "PolyManagerAreasChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePolysChangedNotification", new Class[]{NSNotification.class}), "PolyManagerLoadFinished", null);
		UIUtils.removeObserverOnDestroy(activity, this);
	}

	public void handleSearchObjectNotification(NSNotification nsNotification) {
		// Only HCObject or HCJSONObject payloads are stored; any other payload, and a null one, is
		// ignored.
		if (nsNotification.object() != null && (nsNotification.object() instanceof HCObject || nsNotification.object() instanceof HCJSONObject)) {
			replaceObject(nsNotification.object());
		}
	}

	public void handlePoIsChangedNotification(NSNotification nsNotification) {
		scheduleSearchRebuild();
	}

	public void handlePolysChangedNotification(NSNotification nsNotification) {
		scheduleSearchRebuild();
	}

	@Override
	public int getViewType() {
		return 41;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public void handleSelection() {

	}

	/**
	 * Expands the SearchView when the row is clicked while the view shows only its icon.
	 */
	private void onSearchViewClicked(View view) {
		holder.searchView.setIconified(false);
	}

	@Override
	public View createDataView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.drawer_map_search, parent, false);
	}

	@Override
	public boolean isCorrectViewType(View view) {
		return view != null && (view.getTag() instanceof MapSearchViewHolder);
	}

	@Override
	public void populateDataView(View convertView) {
		// The holder is kept in a field rather than a local because scheduleSearchRebuild and
		// onQueryTextChange read it later from other callbacks.
		holder = (MapSearchViewHolder) convertView.getTag();

		if (holder == null) {
			holder = new MapSearchViewHolder();

			holder.searchView = convertView.findViewById(R.id.searchQuery);
			holder.searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			holder.searchView.setOnClickListener(view -> onSearchViewClicked(view));
			holder.listView = convertView.findViewById(R.id.searchResultsListView);

			convertView.setTag(holder);
		}

		// The query listener is set again and a rebuild is scheduled on every pass, so the list
		// reflects current data each time the row is shown.
		holder.searchView.setOnQueryTextListener(this);

		scheduleSearchRebuild();
	}

	/**
	 * Removing before adding keeps at most one equal copy and places the newest instance at the
	 * end. For example, an updated device that equals an entry already present replaces that
	 * entry. With a null list nothing happens and no rebuild is scheduled.
	 */
	public void replaceObject(Object object) {
		if (objects != null) {
			objects.remove(object);
			objects.add(object);
			scheduleSearchRebuild();
		}
	}

	/**
	 * Compares names without regard to case. Any exception, such as one from a null name, is
	 * printed and yields 0, so that pair counts as equal.
	 */
	public static int compareElementNames(SearchListElement left, SearchListElement right) {
		int result = 0;

		try {
			String leftName = left.getElementName();
			String rightName = right.getElementName();
			result = leftName.compareToIgnoreCase(rightName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Rebuilds the whole list from scratch each time rather than patching it, and does nothing
	 * until populateDataView has set holder.
	 */
	public final void scheduleSearchRebuild() {
		WeHuntApplication.runOnBackgroundThread(() -> {
			if (holder != null) {

				final ArrayList<SearchListElement> searchList = new ArrayList<>();

				// Takes items from the poly manager keyed by the signed-in user's entity id:
				// trails that have a start point, and areas that have points. Lines are not read
				// from this manager.
				if (SecurityManager.defaultSecurityManager().getUser() != null) {
					MapPolyManager mapPolyManager = HuntDataManager.sharedInstance().getPolyManagerForGroupId(SecurityManager.defaultSecurityManager().getUser().getEntityId());
					if (mapPolyManager != null) {
						Collection<Trail> trails = mapPolyManager.getMapTrails();
						for (Trail trail : trails) {
							if (trail.getStartPoint() != null) {
								searchList.add(new SearchListElement(trail, activity.getString(R.string.Trails), trail.getName()));
							}
						}

						Collection<Area> areas = mapPolyManager.getAreas();
						for (Area area : areas) {
							if (area.getPoints() != null) {
								searchList.add(new SearchListElement(area, null, area.getName()));
							}
						}
					}
				}

				// For the active group, its own points of interest are added with their type's
				// string as the section title. A point whose type lookup throws is printed and
				// skipped.
				HCEntity huntGroup = HuntDataManager.sharedInstance().getActiveGroup();
				if (huntGroup != null) {
					PoIManager poiManager = HuntDataManager.sharedInstance().getPoIManagerForGroupId(huntGroup.getEntityId());
					if(poiManager != null) {
						Collection<PoI> items = poiManager.getPoIs();
						for (PoI item : items) {
							try {
								String type = item.getPoIType().toString();
								searchList.add(new SearchListElement(item, type, item.getName()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// A HuntGroup takes the rest of its items from its hunt area group: that
					// group's points of interest, trails, areas and lines. Any other group type
					// takes trails, areas and lines from its own poly manager.
					if (huntGroup instanceof HuntGroup) {
						HuntGroup group = (HuntGroup) huntGroup;
						HCEntity area = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(group.getHuntAreaGroupId());
						if (area != null) {
							PoIManager poiManager2 = HuntDataManager.sharedInstance().getPoIManagerForGroupId(area.getEntityId());
							if (poiManager2 != null) {
								Collection<PoI> items2 = poiManager2.getPoIs();
								for (PoI item : items2) {
									try {
										String type = item.getPoIType().toString();
										searchList.add(new SearchListElement(item, type, item.getName()));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							MapPolyManager mapPolyManager = HuntDataManager.sharedInstance().getPolyManagerForGroupId(area.getEntityId());
							if (mapPolyManager != null) {
								Collection<Trail> trails = mapPolyManager.getMapTrails();
								for (Trail trail : trails) {
									if (trail.getStartPoint() != null) {
										searchList.add(new SearchListElement(trail, activity.getString(R.string.Trails), trail.getName()));
									}
								}

								Collection<Area> areas = mapPolyManager.getAreas();
								for (Area areaPoly : areas) {
									if (areaPoly.getPoints() != null) {
										searchList.add(new SearchListElement(areaPoly, null, areaPoly.getName()));
									}
								}

								Collection<Line> lines = mapPolyManager.getMapLines();
								for (Line line : lines) {
									if (line.getPoints() != null) {
										searchList.add(new SearchListElement(line, null, line.getName()));
									}
								}
							}
						}
					} else {
						MapPolyManager mapPolyManager = HuntDataManager.sharedInstance().getPolyManagerForGroupId(huntGroup.getEntityId());
						if (mapPolyManager != null) {
							Collection<Trail> trails = mapPolyManager.getMapTrails();
							for (Trail trail : trails) {
								if (trail.getStartPoint() != null) {
									searchList.add(new SearchListElement(trail, activity.getString(R.string.Trails), trail.getName()));
								}
							}

							Collection<Area> areas = mapPolyManager.getAreas();
							for (Area area : areas) {
								if (area.getPoints() != null) {
									searchList.add(new SearchListElement(area, null, area.getName()));
								}
							}

							Collection<Line> lines = mapPolyManager.getMapLines();
							for (Line line : lines) {
								if (line.getPoints() != null) {
									searchList.add(new SearchListElement(line, null, line.getName()));
								}
							}
						}
					}
				}

				// Devices are filtered by group kind. With a HuntGroup active, only named
				// HuntGPSDevice entries are listed, titled "GPS" when their type is "dog" and
				// untitled otherwise. With a HuntAreaGroup active, only GPSDevice entries whose
				// active configuration has a name are listed, titled "GPS". Other objects are
				// skipped, and so is every device when no group is active.
				for (Object obj : objects) {
					if (huntGroup instanceof HuntGroup && obj instanceof HuntGPSDevice) {
						HuntGPSDevice deviceObj = (HuntGPSDevice) obj;
						String title = "";
						if (deviceObj != null && deviceObj.getName() != null) {
							if (deviceObj.getType() != null && deviceObj.getType().equals("dog")) {
								title = "GPS";
							} else {
								title = null;
							}
							searchList.add(new SearchListElement(deviceObj, title, deviceObj.getName()));
						}
					} else if (huntGroup instanceof HuntAreaGroup && obj instanceof GPSDevice) {
						GPSDevice deviceObj = (GPSDevice) obj;
						if (deviceObj != null && deviceObj.getActiveDeviceConfiguration() != null && deviceObj.getActiveDeviceConfiguration().getName() != null) {
							String title = "GPS";
							searchList.add(new SearchListElement(deviceObj, title, deviceObj.getActiveDeviceConfiguration().getName()));
						}
					}
				}

				// Sorting is by name only, so items of different kinds are mixed together; for
				// example, an area named "Ek" comes before a trail named "Gran".
				Collections.sort(searchList, (left, right) -> compareElementNames(left, right));

				// The adapter and list view are touched only on the UI thread. The first rebuild
				// creates the adapter and attaches it; later rebuilds swap in the new data.
				// Filtering with the SearchView's current text keeps the user's query applied to
				// the new data.
				WeHuntApplication.runOnUIThread(() -> {
					if (adapter == null) {
						adapter = new SearchListViewAdapter(activity, searchList);
						holder.listView.setAdapter(adapter);
					} else {
						adapter.setSearchList(searchList);
					}
					adapter.filter(holder.searchView.getQuery().toString());

					// The height is recalculated after filtering because the number of visible
					// rows may have changed.
					setListViewHeightBasedOnChildren(holder.listView);

					adapter.notifyDataSetChanged();
				});
			}
		}, true);
	}

	/**** Sets the height of the ListView so that all of its items are shown. ****/
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// With no adapter attached, the list keeps its current height.
		Adapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			return;

		// Both measure specs use UNSPECIFIED mode, so each row reports its natural height; the
		// list's width only rides along as the spec's size value.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous row's view is passed back as convertView, so an adapter that recycles
			// it measures one view repeatedly instead of inflating one per row.
			view = listAdapter.getView(i, view, listView);
			if (i == 0)
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: three rows of 48 px with a 2 px divider give 144 + 2 × 2 = 148 px. The max(0,
		// …) keeps an empty adapter at 0 instead of subtracting one divider.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Typing before the first rebuild has created the adapter is ignored here. The next
		// rebuild still reads the query from the SearchView and applies it.
		if (adapter == null) {
			return false;
		}
		adapter.filter(s);
		setListViewHeightBasedOnChildren(holder.listView);
		return false;
	}
}
