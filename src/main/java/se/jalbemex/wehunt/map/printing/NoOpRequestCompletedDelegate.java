/*
 * Completion callback for entity requests that ignores the result; both constructors make the same
 * do-nothing object, and the int argument is unused.
 */
package se.jalbemex.wehunt.map.printing;

import com.briririx.connect.v2.HCEntity;

public final class NoOpRequestCompletedDelegate implements HCEntity.HCEntityRequestCompletedDelegate
{
	public NoOpRequestCompletedDelegate()
	{
	}

	@Override
	public final void requestCompleted(HCEntity object, boolean result)
	{
		// Nothing to do when the request completes
	}

	public NoOpRequestCompletedDelegate(int ignored)
	{
	}
}
