package se.jalbemex.wehunt.datahandling.pois

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.location.Location

import se.jalbemex.wehunt.R
import se.jalbemex.wehunt.WeHuntApplication

/**
 * Type of the markers made from the events of the active hunt report (HuntReportPoI). They come
 * from the report, not from the user: nothing is created, viewed or edited through this type, and
 * it is not in PoIType.allPoITypes(). Centred on the location like moment markers.
 */
class HuntReportPoIType : PoIType() {

    companion object {
        private const val serialVersionUID = 1L

        private var instance: HuntReportPoIType? = null

        @Synchronized
        fun type(): HuntReportPoIType {
            return instance ?: HuntReportPoIType().also { instance = it }
        }
    }

    override fun getType(): String = "hunt_report"

    override fun getName(context: Context): String = context.resources.getString(R.string.poi_name_hunt_report)

    override fun toString(): String = getName(WeHuntApplication.getContext())

    override fun createPoI(activity: Activity, location: Location, userObject: Any?): Class<*>? = null

    override fun createPoI(): PoI = HuntReportPoI(null)

    override fun getPoIScope(): PoIScope = PoIScope.HuntPoIScope

    override fun getIconResourceId(selected: Boolean): Int = R.drawable.huntreportevent_map_marker

    override fun getAnchorU(): Float = 0.5f

    override fun getAnchorV(): Float = 0.5f

    @Synchronized
    override fun getDrawable(context: Context): Drawable {
        return mDrawable ?: context.resources.getDrawable(R.drawable.huntreportevent_map_marker).also { mDrawable = it }
    }

    override fun viewPoIDetails(activity: Activity, poi: PoI, userObject: Any?): Boolean = false

    override fun editPoI(activity: Activity, poi: PoI, userObject: Any?): Boolean = false

    override fun checkInEnabled(): Boolean = false

    override fun hasEditView(): Boolean = false

    override fun hasDetails(): Boolean = false

    override fun isHuntReport(): Boolean = true
}
