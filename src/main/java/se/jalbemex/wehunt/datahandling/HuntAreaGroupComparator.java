package se.jalbemex.wehunt.datahandling;

import java.util.Comparator;

/**
 * HuntDataManager.compareByName defines the order. Both arguments must be HuntAreaGroup.
 */
public final class HuntAreaGroupComparator implements Comparator
{
	public HuntAreaGroupComparator() {}

	@Override
	public final int compare(Object o1, Object o2)
	{
		return HuntDataManager.compareByName((HuntAreaGroup) o1, (HuntAreaGroup) o2);
	}

	public HuntAreaGroupComparator(int i) {}
}
