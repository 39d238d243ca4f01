package se.jalbemex.wehunt.devices.wizard;

/**
 * Tags used by the device setup wizard.
 */
public enum WizardTags {
	ADDTRACKER,
	SCANQRCODE,
	DEVICEFOUND,
	ADDDOG,
	ADDWEHUNT,
	ADDGARMIN,
	ADDDOGGARMIN;
	
	/**
	 * Returns a new array on each call, in declaration order; a tag added to the enum must also be
	 * added here.
	 */
	public static WizardTags[] getAllTags() {
		return new WizardTags[] { ADDTRACKER, SCANQRCODE, DEVICEFOUND, ADDDOG, ADDWEHUNT, ADDGARMIN, ADDDOGGARMIN };
	}
}
