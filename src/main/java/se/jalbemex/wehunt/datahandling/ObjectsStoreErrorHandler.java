package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCQuery;

/**
 * Hands every query error to ObjectsStore.throwOnQueryError. The int constructor ignores its
 * argument.
 */
public final class ObjectsStoreErrorHandler implements HCQuery.QueryErrorHandler
{
	public ObjectsStoreErrorHandler() {}

	@Override
	public final void queryError(HCQuery query, com.briririx.connect.errorhandling.Error error)
	{
		ObjectsStore.throwOnQueryError(query, error);
		throw null;
	}

	public ObjectsStoreErrorHandler(int i) {}
}
