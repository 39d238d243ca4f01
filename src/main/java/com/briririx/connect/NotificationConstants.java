package com.briririx.connect;

/**
 * Names of the notifications posted through the notification center.
 */
public class NotificationConstants {

	/** The formDescriptors loaded notification. */
	public static final String FORM_DESCRIPTORS_LOADED_NOTIFICATION = "formDescLoadedNotification";

	/** The formEntries loaded notification. */
	public static final String FORMENTRIES_LOADED_NOTIFICATION = "formEntriesLoadedNotification";

	/** The formEntry field changed notification. */
	public static final String FORM_ENTRY_FIELD_CHANGED_NOTIFICATION = "formEntryFieldChangedNotification";

	/** The network Request Handler finished notification. */
	public static final String NetworkRequestHandlerFinishedNotification = "NetworkRequestHandlerFinishedNotification";

	/** The network Request Handler canceled notification. */
	public static final String NetworkRequestHandlerCanceledNotification = "NetworkRequestHandlerCanceledNotification";

	/** The network Request Handler started notification. */
	public static final String NetworkRequestHandlerStartedNotification = "NetworkRequestHandlerStarted";

	/** The network Request Handler error notification. */
	public static final String NetworkRequestHandlerErrorNotification = "NetworkRequestHandlerErrorNotification";

	/** The security Manager profile loaded notification. */
	public static final String SECURITY_MANAGER_PROFILE_LOADED_NOTIFICATION = "SecurityManagerProfileLoaded";

	/** The security Manager signed in status changed. */
	public static final String SECURITY_MANAGER_SIGNED_IN_STATUS_CHANGED = "SecurityManagerSignedInStatusChanged";

	/** The public user data loaded notification. */
	public static final String PUBLIC_USER_DATA_LOADED_NOTIFICATION = "PublicUserDataLoaded";

	/** The network status changed notification. */
	public static final String NetworkStatusChangedNotification = "NetworkStatusChangedNotification";

	/**
	 * The new data available for the entity in the local data-store
	 */
	public static final String ENTITY_RELOADED_SUCCESS_FULLY_NOTIFICATION = "EntityReloadedSuccessfully";

	/**
	 * Saving entry failed, information in notification
	 */
	public static final String ENTITY_SAVE_FAILED_NOTIFICATION = "EntitySaveFailed";

	/**
	 * Data saved successfully
	 */
	public static final String ENTITY_SAVE_SUCCESS_FULLY_NOTIFICATION = "EntitySaveSuccessfully";

	/**
	 * Deleting entry failed, information in notification
	 */
	public static final String ENTITY_DELETE_FAILED_NOTIFICATION = "EntityDeleteFailed";

	/**
	 * Data deleted successfully
	 */
	public static final String ENTITY_DELETE_SUCCESS_FULLY_NOTIFICATION = "EntityDeleteSuccessfully";

	/**
	 * Loading error notification
	 */
	public static final String ENTITY_RELOAD_FAILED_NOTIFICATION = "EntityReloadFailed";

	/**
	 * The form list forms loaded notification.
	 */
	public static final String FORM_LIST_FORMS_LOADED_NOTIFICATION = "FormListFormsLoadedNotification";

	/**
	 * Observers match on the string values, not on the constant names, so each value must stay
	 * unique and unchanged.
	 */
	public static final String FORM_DATA_CHANGED_NOTIFICATION = "FormDataChanged";

	public static final String FORM_FIELD_DATA_CHANGED_NOTIFICATION = "FormFieldDataChanged";

	public static final String FORM_LIST_FORMS_LOAD_FAILED_NOTIFICATION = "FormListFormsLoadFailed";

	public static final String FORM_DATA_LOAD_ERROR_NOTIFICATION = "FormDataLoadError";

	public static final String USER_ICON_LOADED_NOTIFICATION = "UserIconLoadedNotification";

	/**
	 * Its value differs from the constant name. BriririxConnect posts it, with itself as the sender,
	 * once both descriptor lists are available, whether from the cache or after both loaders
	 * finish. It is posted again after every reload.
	 */
	public static final String BRIRIRIX_CONNECT_INITIALIZATION_FINISHED_NOTIFICATION = "KompazzConnectInitializationFinished";;

	public static final String GROUP_STATUS_CHANGED_NOTIFICATION = "GroupStatusChangedNotification";

	public static final String GroupMembersLoadErrorUserInfoKey = "GroupMembersLoadError";

	public static final String GroupMembersLoadedNotification = "GroupMembersLoaded";

	public static final String GroupMembersLoadFailedNotification = "GroupMembersLoadFailed";
}
