/*
 * Base type for hunt points of interest: places them in the hunt scope, creates HuntPoI instances
 * bound to this type, and shows a default drawable as the icon.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Context;
import android.graphics.drawable.Drawable;

import se.jalbemex.wehunt.R;

public abstract class HuntPoIType extends PoIType {

	private static final long serialVersionUID = 1L;

	@Override
	public PoIScope getPoIScope(){
		return PoIScope.HuntPoIScope;
	}

	@Override
	public PoI createPoI(){
		return new HuntPoI(this);
	}

	@Override
	public Drawable getDrawable(Context context) {
		return context.getResources ().getDrawable (R.drawable.default_poi_type);
	}

}
