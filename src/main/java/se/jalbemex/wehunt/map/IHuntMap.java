package se.jalbemex.wehunt.map;

import se.jalbemex.wehunt.utils.map.MapWrapper;

public interface IHuntMap
{
	/**
	 * Retrieves the map wrapper that contains the map that this class shows.
	 *
	 * @return Map wrapper
	 */
	MapWrapper getMap();

	/**
	 * Retrieves the map marker state.
	 *
	 * @return Map marker state
	 */
	MapMarkerState getMapMarkerState();

	/**
	 * Update the map markers for hunters.
	 */
	void updateHuntersOnMap();

	/**
	 * Each constant carries an int equal to its declaration position, 0 to 9, so getValue()
	 * currently matches ordinal().
	 */
	public enum MapMarkerState
	{
		MARKER_STATE_DEFAULT(0),
		MARKER_STATE_MARK_IN_PROGRESS_CREATE_POI(1),
		MARKER_STATE_MARK_IN_PROGRESS_MOVE_POI(2),
		MARKER_STATE_PAUSED_OR_FINISHED(3),
		MARKER_STATE_SHOW_CHAT(4),
		MARKER_STATE_PRINTING(5),
		MARKER_STATE_PRINTING_SELECT_AREA(6),
		MARKER_STATE_PRINTING_SELECT_AFTERSEARCH(7),
		MARKER_STATE_PRINTING_SELECT_HUNTLEADER(8),
		MARKER_STATE_EDIT_GEOFENCE(9);

		private final int mMarkerState;

		private MapMarkerState(int pState)
		{
			mMarkerState = pState;
		}

		public int getValue()
		{
			return mMarkerState;
		}

		/**
		 * Builds a new array on each call, in declaration order. A constant added to the enum is
		 * left out of it unless it is also listed here.
		 */
		public static MapMarkerState[] allStates()
		{
			return new MapMarkerState[] { MARKER_STATE_DEFAULT, MARKER_STATE_MARK_IN_PROGRESS_CREATE_POI, MARKER_STATE_MARK_IN_PROGRESS_MOVE_POI,
					MARKER_STATE_PAUSED_OR_FINISHED, MARKER_STATE_SHOW_CHAT, MARKER_STATE_PRINTING, MARKER_STATE_PRINTING_SELECT_AREA,
					MARKER_STATE_PRINTING_SELECT_AFTERSEARCH, MARKER_STATE_PRINTING_SELECT_HUNTLEADER, MARKER_STATE_EDIT_GEOFENCE };
		}
	}
}
