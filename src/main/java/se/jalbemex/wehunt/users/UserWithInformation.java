/*
 * Wraps an existing User, forwarding nearly every entity getter, setter and server call to it, and
 * adds picture and thumbnail lookup from the user's "user_information" form. The picture getters
 * decode a SerializedBitmap from the first such form's "picture" or "picturethumbnail" field. When
 * the form is missing they start a load; when a field is not yet loaded they register with
 * NSNotificationCenter. handleFormStateChangedNotifications then drops the observation that fired
 * and posts UserPictureStateChanged, so views call the getters again. A thumbnail found in the
 * form is written once per instance to the UserInformation cache, which is read back while the
 * form is absent.
 */
package se.jalbemex.wehunt.users;

import android.content.Context;
import android.graphics.Bitmap;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.SaveEntityNetworkRequestHandler;
import com.briririx.connect.datalayer.forms.Form;
import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.groups.Group;
import com.briririx.connect.groups.GroupInvite;
import com.briririx.connect.utils.SerializedBitmap;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

public class UserWithInformation extends User
{
	/**
	 * Wrapped user that receives the forwarded calls; equals, hashCode and toString also go
	 * through it, so two wrappers of the same user behave as that user.
	 */
	private final User mUser;
	/**
	 * Starts false and turns true after the first thumbnail read from the form is stored in the
	 * UserInformation cache, so later thumbnail calls on this instance skip the write.
	 */
	private boolean mCacheUpdated;
	/**
	 * Posted with this wrapper as the notification object once a picture field or the form list
	 * changes state.
	 */
	public static final String UserPictureStateChangedNotification = "UserPictureStateChanged";

	// --------------------------------------------------------------------------------

	public static HCUser createUserWithInformationFromOldUser(User user)
	{
		// Copies only the entity id, first name, last name and email into a new HCUser; forms,
		// groups, links and subscription data are not carried over. The names are read with a null
		// Context.
		HCUser resultUser = new HCUser();

		resultUser.setEntityId(user.getEntityId());
		resultUser.setFirstName(user.getFirstName(null));
		resultUser.setLastName(user.getLastName(null));
		resultUser.setEmail(user.getEmail());
		return resultUser;
	}

	// --------------------------------------------------------------------------------

	public UserWithInformation(User user)
	{
		// The inherited User state built here is never filled in; every forwarded call reads and
		// writes mUser instead.
		super();
		mUser = user;
	}

	// --------------------------------------------------------------------------------

	public void addForm(Form form)
	{
		mUser.addForm(form);
	}

	public void addGroupInvite(GroupInvite invite)
	{
		mUser.addGroupInvite(invite);
	}

	public void addGroupMembership(Group group)
	{
		mUser.addGroupMembership(group);
	}

	public void addGroupOwnership(Group group)
	{
		mUser.addGroupOwnership(group);
	}

	public void addLink(String linkKey, String url)
	{
		mUser.addLink(linkKey, url);
	}

	public List<GroupInvite> allGroupInvites()
	{
		return mUser.allGroupInvites();
	}

	public List<Group> allGroupMemberships()
	{
		return mUser.allGroupMemberships();
	}

	public List<Group> allOwnedGroups()
	{
		return mUser.allOwnedGroups();
	}

	public void clearDirtyFlags()
	{
		mUser.clearDirtyFlags();
	}

	public void copyDataFromEntity(Entity entityToCopyFrom)
	{
		mUser.copyDataFromEntity(entityToCopyFrom);

	}

	public SaveEntityNetworkRequestHandler createSaveRequest()
	{
		return mUser.createSaveRequest();
	}

	public void deleteFromServer()
	{
		mUser.deleteFromServer();
	}

	public void doOnExecutionFinished(NetworkRequestHandler requestHandler, com.briririx.connect.errorhandling.Error error)
	{
		mUser.doOnExecutionFinished(requestHandler, error);
	}

	/**
	 * Comparison is delegated to the wrapped user, in step with hashCode, which also delegates.
	 */
	@Override
	public boolean equals(Object anotherObject)
	{
		if (anotherObject instanceof User)
		{
			return mUser.equals(anotherObject);
		}

		if (anotherObject instanceof UserWithInformation)
		{
			return mUser.equals(((UserWithInformation) anotherObject).mUser);
		}

		return false;
	}

	public String getAndroidRegistrationId()
	{
		return mUser.getAndroidRegistrationId();
	}

	public String getAndroidSubscriptionOrderId()
	{
		return mUser.getAndroidSubscriptionOrderId();
	}

	public String getAndroidSubscriptionProductId()
	{
		return mUser.getAndroidSubscriptionProductId();
	}

	public Date getCreated()
	{
		return mUser.getCreated();
	}

	public String getCreatedBy()
	{
		return mUser.getCreatedBy();
	}

	public IEntityDelegate getDelegate()
	{
		return mUser.getDelegate();
	}

	public String getDeviceToken()
	{
		return mUser.getDeviceToken();
	}

	public String getETag()
	{
		return mUser.getETag();
	}

	public String getEmail()
	{
		return mUser.getEmail();
	}

	public List<String> getEntityDataKeyPaths()
	{
		return mUser.getEntityDataKeyPaths();
	}

	public String getEntityId()
	{
		return mUser.getEntityId();
	}

	public String getEntityType()
	{
		return mUser.getEntityType();
	}

	public String getFacebookId()
	{
		return mUser.getFacebookId();
	}

	public String getFirstName(Context context)
	{
		return mUser.getFirstName(context);
	}

	public FormList getFormsOfType(String formType)
	{
		return mUser.getFormsOfType(formType);
	}

	public String getFullName(Context context)
	{
		return mUser.getFullName(context);
	}

	/**
	 * The lock is this wrapper's monitor, so it only orders calls made through this object, not
	 * calls made on mUser directly.
	 */
	public synchronized Bitmap getIcon()
	{
		return mUser.getIcon();
	}

	public String getIosSubscriptionReceipt()
	{
		return mUser.getIosSubscriptionReceipt();
	}

	public String getLastName(Context context)
	{
		return mUser.getLastName(context);
	}

	public HashMap<String, String> getLinks()
	{
		return mUser.getLinks();
	}

	public String getNewPassword()
	{
		return mUser.getNewPassword();
	}

	public String getPassword()
	{
		return mUser.getPassword();
	}

	public Bitmap getPicture()
	{
		// Yields null until the form exists and its "picture" field holds data.
		Form userInformationForm = getUserInformationForm();
		Bitmap theResult = null;

		if (userInformationForm != null)
		{
			FormField pictureFormField = userInformationForm.getFieldWithName("picture");

			if (pictureFormField != null && pictureFormField.getData() != null)
			{
				SerializedBitmap serializedBitmap = (SerializedBitmap) pictureFormField.getData();
				theResult = serializedBitmap.getBitmap();
			}

			// While the field is still loading, two notifications on that field are watched, field
			// data changed and forms loaded, so the caller hears when another getPicture call may
			// find a bitmap.
			if ((pictureFormField != null) && !pictureFormField.isLoaded())
			{
				NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormStateChangedNotifications", new Class[] { NSNotification.class }), "FormFieldDataChanged", pictureFormField);
				NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormStateChangedNotifications", new Class[] { NSNotification.class }), "FormListFormsLoadedNotification", pictureFormField);
			}
		}
		else
		{
			// With no form yet, the form list is asked to load and null is returned; the
			// forms-loaded notification later drives a UserPictureStateChanged post.
			loadUserInformationForm();
		}

		return theResult;
	}

	public Bitmap getPictureThumbnail()
	{
		// Prefers the live form field and falls back to the UserInformation cache only when the
		// form itself is missing.
		Form userInformationForm = getUserInformationForm();
		Bitmap theResult = null;

		if (userInformationForm != null)
		{
			FormField pictureThumbnailFormField = userInformationForm.getFieldWithName("picturethumbnail");

			if (pictureThumbnailFormField != null)
			{
				if (pictureThumbnailFormField.getData() != null)
				{
					SerializedBitmap serializedBitmap = (SerializedBitmap) pictureThumbnailFormField.getData();
					theResult = serializedBitmap.getBitmap();

					// Persist the thumbnail if not updated yet...
					if (!mCacheUpdated)
					{
						// Stores the decoded thumbnail against the wrapped user, so a later
						// wrapper whose form is not loaded can still show it from the cache.
						UserInformation.instance().setPictureThumbnailForUser(mUser, theResult);
						mCacheUpdated = true;
					}
				}

				// Only field-data changes are watched here, unlike getPicture, which also watches
				// forms-loaded.
				if (!pictureThumbnailFormField.isLoaded())
				{
					NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormStateChangedNotifications", new Class[] { NSNotification.class }), "FormFieldDataChanged", pictureThumbnailFormField);
				}
			}
		}
		else
		{
			// With no form, a cached thumbnail is returned at once. A form load starts only when
			// the cache has nothing, so a cached user triggers no network request.
			theResult = UserInformation.instance().getPictureThumbnailForUser(mUser);

			if (theResult == null)
			{
				loadUserInformationForm();
			}
		}

		return theResult;
	}

	public Date getSubscriptionExpirationDate()
	{
		return mUser.getSubscriptionExpirationDate();
	}

	public int getSubscriptionMapTiles()
	{
		return mUser.getSubscriptionMapTiles();
	}

	public int getTotalPoints()
	{
		return mUser.getTotalPoints();
	}

	public Date getUpdated()
	{
		return mUser.getUpdated();
	}

	public String getUpdatedBy()
	{
		return mUser.getUpdatedBy();
	}

	public Form getUserInformationForm()
	{
		// Only the first form of the list is used; an empty list gives null, which the picture
		// getters treat as "load the form".
		FormList userInformationFormList = getUserInformationFormList();

		if (userInformationFormList.nrOfForms() > 0)
		{
			return userInformationFormList.getFormAtIndex(0);
		}

		return null;
	}

	public FormList getUserInformationFormList()
	{
		// No one may be logged in, so a null result is checked before the ids are compared.
		Entity loggedInUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

		// The logged-in user's own form list is used when this is that user
		if (loggedInUser != null && this.getEntityId().equals(loggedInUser.getEntityId()))
		{
			return loggedInUser.getFormsOfType("user_information");
		}

		// For any other user the list comes from the wrapped user through the forwarded
		// getFormsOfType.
		return getFormsOfType("user_information");
	}

	public void handleEntitySaveRequestFailedNotification(NSNotification notification)
	{
		mUser.handleEntitySaveRequestFailedNotification(notification);
	}

	public void handleEntitySaveRequestFinishedNotification(NSNotification notification)
	{
		mUser.handleEntitySaveRequestFinishedNotification(notification);
	}

	public void handleFormStateChangedNotifications(NSNotification notification)
	{
		// Removes only the observation whose name and object match this notification, so each
		// registration fires once and a new getter call must register again.
		NSNotificationCenter.defaultCenter().removeObserver(this, notification.name(), notification.object());

		boolean shouldPostNotification = true;

		// A forms-loaded notification on a list that is still empty has nothing new to show, so no
		// post is made. For example, if loadUserInformationForm's request finishes with 0 forms,
		// listeners are not woken.
		if (notification.name().equals("FormListFormsLoadedNotification") && notification.object() instanceof FormList && ((FormList)notification.object()).getAllForms().size() == 0)
		{
			shouldPostNotification = false;
		}

		if (shouldPostNotification)
		{
			NSNotificationCenter.defaultCenter().postNotification(UserPictureStateChangedNotification, this);
		}
	}

	/**
	 * Matches equals, so a wrapper and its wrapped user can share hash-based collections.
	 */
	@Override
	public int hashCode()
	{
		return mUser.hashCode();
	}

	public boolean isAllowsOverwrite()
	{
		return mUser.isAllowsOverwrite();
	}

	public boolean isAuthorized()
	{
		return mUser.isAuthorized();
	}

	public boolean isDirty()
	{
		return mUser.isDirty();
	}

	public boolean isPersistent()
	{
		return mUser.isPersistent();
	}

	public boolean isSubscriptionOverrideFlag()
	{
		return mUser.isSubscriptionOverrideFlag();
	}

	public void loadUserInformationForm()
	{
		// Does nothing if the list already holds a form. Otherwise it watches the list for
		// forms-loaded and then asks it for more data.
		FormList userInformationFormList = getUserInformationFormList();

		if (userInformationFormList.nrOfForms() == 0)
		{
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormStateChangedNotifications", new Class[] { NSNotification.class }), "FormListFormsLoadedNotification", userInformationFormList);

			// The observer is registered even when a load is already running; that load's
			// completion notification then reaches this wrapper without a second request.
			if (!userInformationFormList.isLoadingMoreData())
			{
				userInformationFormList.loadMore();
			}
		}
	}

	public int numberOfGroupInvites()
	{
		return mUser.numberOfGroupInvites();
	}

	public int numberOfGroupMemberships()
	{
		return mUser.numberOfGroupMemberships();
	}

	public int numberOfGroupOwnerships()
	{
		return mUser.numberOfGroupOwnerships();
	}

	public void removeForm(Form form)
	{
		mUser.removeForm(form);
	}

	public void removeGroupInvite(GroupInvite groupInvite)
	{
		mUser.removeGroupInvite(groupInvite);
	}

	/**
	 * Shares the wrapper monitor with getIcon and setIcon, so a reset cannot interleave with those
	 * two calls made through this wrapper.
	 */
	public synchronized void resetIcon()
	{
		mUser.resetIcon();
	}

	/**
	 * Saving, deleting and dirty-flag handling all act on the wrapped user, so the notifications
	 * from these requests concern mUser, not this wrapper.
	 */
	public boolean save()
	{
		return mUser.save();
	}

	public void setAllowsOverwrite(boolean allowsOverwrite)
	{
		mUser.setAllowsOverwrite(allowsOverwrite);
	}

	public void setAndroidRegistrationId(String registrationId)
	{
		mUser.setAndroidRegistrationId(registrationId);
	}

	public void setAndroidSubscriptionOrderId(String orderId)
	{
		mUser.setAndroidSubscriptionOrderId(orderId);
	}

	public void setAndroidSubscriptionProductId(String productId)
	{
		mUser.setAndroidSubscriptionProductId(productId);
	}

	public void setAuthorized(boolean authorized)
	{
		mUser.setAuthorized(authorized);
	}

	public void setCreated(Date created)
	{
		mUser.setCreated(created);
	}

	public void setCreatedBy(String userId)
	{
		mUser.setCreatedBy(userId);
	}

	public void setDelegate(IEntityDelegate delegate)
	{
		mUser.setDelegate(delegate);
	}

	public void setDeviceToken(String deviceToken)
	{
		mUser.setDeviceToken(deviceToken);
	}

	public void setETag(String etag)
	{
		mUser.setETag(etag);
	}

	public void setEmail(String email)
	{
		mUser.setEmail(email);
	}

	public void setEntityDataKeyPaths(ArrayList<String> keyPaths)
	{
		mUser.setEntityDataKeyPaths(keyPaths);
	}

	/**
	 * Changing the id through the wrapper also changes which list getUserInformationFormList
	 * picks, since it compares this id with the logged-in user's.
	 */
	public void setEntityId(String entityId)
	{
		mUser.setEntityId(entityId);
	}

	public void setFacebookId(String facebookId)
	{
		mUser.setFacebookId(facebookId);
	}

	public void setFirstName(String firstname)
	{
		mUser.setFirstName(firstname);
	}

	/**
	 * The icon set here lives on the wrapped user and is unrelated to the picture and thumbnail
	 * read from the form.
	 */
	public synchronized void setIcon(Bitmap image)
	{
		mUser.setIcon(image);
	}

	public void setIosSubscriptionReceipt(String receipt)
	{
		mUser.setIosSubscriptionReceipt(receipt);
	}

	public void setLastName(String lastname)
	{
		mUser.setLastName(lastname);
	}

	public void setLinks(HashMap<String, String> links)
	{
		mUser.setLinks(links);
	}

	public void setNewPassword(String password)
	{
		mUser.setNewPassword(password);
	}

	public void setPassword(String password)
	{
		mUser.setPassword(password);
	}

	public void setPersistent(boolean persistent)
	{
		mUser.setPersistent(persistent);
	}

	public void setSubscriptionExpirationDate(Date expirationDate)
	{
		mUser.setSubscriptionExpirationDate(expirationDate);
	}

	/**
	 * The value is passed through unchanged as a String; any conversion to the int returned by
	 * getSubscriptionMapTiles happens in the wrapped user.
	 */
	public void setSubscriptionMapTiles(String tiles)
	{
		mUser.setSubscriptionMapTiles(tiles);

	}

	public void setSubscriptionOverrideFlag(boolean overrideSubscription)
	{
		mUser.setSubscriptionOverrideFlag(overrideSubscription);
	}

	public void setTotalPoints(int totalPoints)
	{
		mUser.setTotalPoints(totalPoints);
	}

	public void setUpdated(Date updated)
	{
		mUser.setUpdated(updated);
	}

	public void setUpdatedBy(String userId)
	{
		mUser.setUpdatedBy(userId);
	}

	@Override
	public String toString()
	{
		return mUser.toString();
	}

	/**
	 * Serialises the wrapped user, so forms and pictures reached only through this wrapper add
	 * nothing to the output.
	 */
	public String toXml()
	{
		return mUser.toXml();
	}
}
