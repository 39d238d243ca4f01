/*
 * One searchable row, holding a label and a name to display and the target object that the adapter
 * acts on when the row is tapped.
 */
package se.jalbemex.wehunt.search;

public class SearchListElement
{
	public final Object target;
	public final String label;
	public final String name;

	public SearchListElement(Object target, String label, String name)
	{
		this.target = target;
		this.label = label;
		this.name = name;
	}

	public String getElementLabel()
	{
		return label;
	}

	public String getElementName()
	{
		// A null name reads as an empty string, so filtering and display never see null.
		if(this.name != null)
			return name;
		else
			return "";
	}

	public Object getElementTarget()
	{
		return this.target;
	}
}
