/*
 * Shows the folders and documents of one hunt area group as a browsable list, and opens a document
 * when it is tapped. reloadContents reads both object types from ObjectsStore and sorts them by
 * name. It then hands the current folder to navigateToFolder, which slides the list out, rebuilds
 * it through prepareFolderList, populateListLater and populateList, and slides it back in.
 * currentFolder holds the navigation state: null stands for the root, and the Up button walks back
 * through findParentFolder. Opening a document first checks the documents subscription feature,
 * then either downloads the file for OpenDocumentDelegate or offers a purchase dialog.
 */
package se.jalbemex.wehunt.documents;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.BillingManager;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.billing.util.SkuProductWrapper;
import se.jalbemex.wehunt.datahandling.Document;
import se.jalbemex.wehunt.datahandling.Folder;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.utils.DateUtils;

public class DocumentsActivity extends AbstractWeHuntActivity
{
	/**
	 * Folder id carried by folders and documents that sit at the top level; populateList matches
	 * it when the current folder is null.
	 */
	public static final String ROOT_FOLDER = "root_Folder";

	public TextView headerText;
	public ScrollView scrollContainer;
	public LinearLayout itemContainer;
	public ProgressBar progressBar;

	/**
	 * Group whose objects are listed, read from the launching intent's huntarea_group_id extra;
	 * without it the activity closes before loading anything.
	 */
	public String huntAreaGroupId;
	/**
	 * Both lists stay null until the store first returns objects, and each reload replaces them
	 * with a freshly sorted copy.
	 */
	public ArrayList<Folder> folders;
	public ArrayList<Document> documents;
	/**
	 * Folder whose contents are shown; null means the root level, where Up closes the activity
	 * instead of moving to a parent.
	 */
	public Folder currentFolder;

	public TextView emptyMessageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.documents_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Each selector names a handler method below that takes one NSNotification; all three
		// registrations are removed together in onDestroy.
		NSNotificationCenter.defaultCenter().addObserver( this, new NSSelector( "handleSignedInChanged", new Class[]{NSNotification.class}), "SecurityManagerSignedInStatusChanged", null);
		NSNotificationCenter.defaultCenter().addObserver( this, new NSSelector( "handleSubscriptionStateChanged", new Class[]{NSNotification.class}), "SubscriptionStateChanged", null);
		NSNotificationCenter.defaultCenter().addObserver( this, new NSSelector( "handleObjectsStoreUpdated", new Class[]{NSNotification.class}), "objectsStoreUpdatedNotification", null);

		huntAreaGroupId = getIntent().getStringExtra("huntarea_group_id");
		progressBar = findViewById(R.id.huntareaspinner);
		headerText = findViewById(R.id.activityheadertext);
		itemContainer = findViewById(R.id.listlayout);
		scrollContainer = findViewById(R.id.listlayoutscrollcontainer);
		emptyMessageView = findViewById(R.id.emptymessage);

		EventLoggerManager.getInstance().logScreenShown(ScreenEvent.Documents);

		if (huntAreaGroupId == null) {
			finish();
			return;
		}

		reloadContents(huntAreaGroupId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public final void reloadContents(String huntAreaGroupId)
	{
		// Both object types must be cached before anything is drawn; if either call returns false
		// the spinner stays up, and handleObjectsStoreUpdated calls back here when a Folder or
		// Document update arrives.
		if (ObjectsStore.getInstance().cacheObjects(this.huntAreaGroupId, Folder.class, null)
				&& ObjectsStore.getInstance().cacheObjects(this.huntAreaGroupId, Document.class, null)) {
			progressBar.setVisibility(View.GONE);
			loadFolders(huntAreaGroupId);
			loadDocuments(huntAreaGroupId);
			// Redraws the current folder with direction 0, so the list is rebuilt in place without
			// sliding.
			navigateToFolder(currentFolder, 0);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
	}


	public final void loadFolders(String huntAreaGroupId)
	{
		Collection<Folder> objects = ObjectsStore.getInstance().getObjects(huntAreaGroupId, Folder.class);

		if(objects != null) {
			folders = new ArrayList<>();
			folders.addAll(objects);
			Collections.sort(folders, DocumentsActivity::compareFolders);
		}
	}

	public final void loadDocuments(String huntAreaGroupId)
	{
		Collection<Document> objects = ObjectsStore.getInstance().getObjects(huntAreaGroupId, Document.class);

		if(objects != null) {
			documents = new ArrayList<>();
			documents.addAll(objects);
			Collections.sort(documents, DocumentsActivity::compareDocuments);
		}
	}

	/**
	 * Orders folders by name with nulls last; if reading or comparing names throws, as with a null
	 * name, the pair counts as equal rather than aborting the sort.
	 */
	public static int compareFolders(Folder a, Folder b)
	{
		if(a == null && b == null) {
			return 0;
		} else if(a == null) {
			return 1;
		} else if(b == null) {
			return -1;
		}
		try {
			return a.getName().compareTo(b.getName());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same ordering as compareFolders, applied to documents.
	 */
	public static int compareDocuments(Document a, Document b)
	{
		if(a == null && b == null) {
			return 0;
		} else if(a == null) {
			return 1;
		} else if(b == null) {
			return -1;
		}
		try {
			return a.getName().compareTo(b.getName());
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activitymenuwithhome, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			if (currentFolder == null) {
				/* At the root folder: close the activity. */
				setResult(RESULT_OK);
				finish();
			} else {
				/* User wants to go back to the parent folder. */
				navigateToFolder(findParentFolder(currentFolder), -1);
			}
		} else if (menuItem.getItemId() == R.id.menu_exitwehunt) {
			finish();
		}
		return true;
	}

	public final void navigateToFolder(final Folder folder, int animationDirection)
	{
		// The slide distance is the list width times the direction: with a width of 1080 pixels, 1
		// (opening a folder) moves the list to -1080, off to the left, -1 (going up) moves it to
		// +1080, and 0 leaves it in place.
		int animationTranslationDx = animationDirection * itemContainer.getWidth();
		currentFolder = folder;
		if(currentFolder != null) {
			getSupportActionBar().setTitle(currentFolder.getName());
		} else {
			getSupportActionBar().setTitle(R.string.documents_activity_title);
		}

		// The list is rebuilt only after the 250 ms slide ends, so the old items are what slide
		// out.
		itemContainer.animate().setDuration(250)
				.translationX(-animationTranslationDx)
				.withEndAction(() -> prepareFolderList(folder)).start();
	}

	public final void prepareFolderList(final Folder folder)
	{
		itemContainer.removeAllViews();
		itemContainer.setVisibility(View.VISIBLE);
		scrollContainer.setVisibility(View.VISIBLE);
		emptyMessageView.setVisibility(View.GONE);

		// A zero-length animation snaps the emptied list back to its resting position before the
		// new items are added.
		itemContainer.animate().setDuration(0)
				.translationX(0)
				.withEndAction(() -> populateListLater(folder)).start();
	}

	public final void populateListLater(final Folder folder)
	{
		// Posting to the container defers building the rows to a later turn of the UI thread's
		// message queue.
		itemContainer.post(() -> populateList(folder));
	}

	public final void populateList(Folder folder)
	{
		LayoutInflater inflater = getLayoutInflater();

		if(folders != null) {
			for(final Folder listedFolder : folders) {
				// An item belongs to the shown level when its folderId is ROOT_FOLDER at the root,
				// or equals the current folder's entityId inside a folder.
				if((folder == null && listedFolder.getFolderId().equals(ROOT_FOLDER)) || (folder != null && listedFolder.getFolderId().equals(folder.getEntityId()))) {
					ConstraintLayout listObject = (ConstraintLayout) inflater.inflate(R.layout.simpledocumentobject_layout, null);
					// Rows are stretched to the container's current width, so they span the full
					// list.
					listObject.setMinWidth(itemContainer.getWidth());

					TextView nameView = listObject.findViewById(R.id.documentnametextview);
					ImageView imageView = listObject.findViewById(R.id.documentimageview);
					TextView filesizeView = listObject.findViewById(R.id.documentfilesiezview);
					TextView dateView = listObject.findViewById(R.id.documentdateview);
					TextView titleView = listObject.findViewById(R.id.documenttitlelabel);

					titleView.setText(listedFolder.getName());
					// Folder rows reuse the document row layout, showing only the title and a
					// folder icon.
					nameView.setVisibility(View.GONE);
					filesizeView.setVisibility(View.GONE);
					dateView.setVisibility(View.GONE);
					imageView.setImageDrawable(getDrawable(R.drawable.folder_icon));

					/* Set folder click handler. */
					listObject.setOnClickListener(v -> {
						onFolderClick(listedFolder, v);
					});
					listObject.setClickable(true);

					itemContainer.addView(listObject);
				}
			}
		}
		if(documents != null) {
			for(final Document document : documents) {
				// Documents without contents are skipped, because their mime type and size are
				// read from the contents below.
				if(document.getContents() != null && ((folder == null && document.getFolderId().equals(ROOT_FOLDER))
					|| (folder != null && document.getFolderId().equals(folder.getEntityId())))) {

					Drawable documentIcon = getDrawable(R.drawable.documents_icon);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setType(document.getContents().getMimeType());
					// The icon is taken from the first installed app able to view this mime type;
					// when there is no such app, the generic documents icon stays.
					List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
					for (ResolveInfo resolveInfo : list) {
						documentIcon = resolveInfo.loadIcon(getPackageManager());
						break;
					}

					ConstraintLayout listObject = (ConstraintLayout) inflater.inflate(R.layout.simpledocumentobject_layout, null);
					listObject.setMinWidth(itemContainer.getWidth());
					TextView nameView = listObject.findViewById(R.id.documentnametextview);
					ImageView imageView = listObject.findViewById(R.id.documentimageview);
					TextView filesizeView = listObject.findViewById(R.id.documentfilesiezview);
					TextView dateView = listObject.findViewById(R.id.documentdateview);
					TextView titleView = listObject.findViewById(R.id.documenttitlelabel);

					titleView.setVisibility(View.GONE);
					nameView.setText(document.getName());
					// Size is shown in short units, e.g. 1536000 bytes as about 1.5 MB.
					String sizeStr = Formatter.formatShortFileSize(this, document.getContents().getSize().longValue());
					filesizeView.setText(sizeStr);
					imageView.setImageDrawable(documentIcon);

					DateFormat df = DateUtils.getDayAndWrittenMonthAndYearAndTime();
					dateView.setText(df.format(document.getUpdated()));

					/* Set document click handler. */
					listObject.setOnClickListener(v -> onDocumentClick(document, v));
					listObject.setClickable(true);

					itemContainer.addView(listObject);
				}
			}
		}

		// When this level has neither folders nor documents, the scroll view is hidden and the
		// empty message is shown instead.
		if(itemContainer.getChildCount() == 0) {
			scrollContainer.setVisibility(View.GONE);
			emptyMessageView.setVisibility(View.VISIBLE);
		}
	}

	public final void onFolderClick(Folder folder, View view)
	{
		navigateToFolder(folder, 1);
	}
	public final void onDocumentClick(Document document, View view)
	{
		openDocument(document);
	}

	public final void openDocument(final Document document)
	{
		// The subscription arrives through a callback, so the document opens from there rather
		// than before this method returns.
		SubscriptionManager.instance().getCurrentSubscription(s -> {
			openDocumentForSubscription(document, s);
		});
	}

	public final void openDocumentForSubscription(final Document document, final Subscription subscription)
	{
		// Access is decided by hasFeature on the manager, not by the subscription passed in.
		if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.documents)) {
			startProgressDialog(null, getResources().getString(R.string.documents_activity_loading_document));
			// Downloads the file stored in the document's contents field; OpenDocumentDelegate
			// dismisses the progress dialog and then opens the file or reports the error.
			new HCObject.LoadFileDataRequestHandler(this, document, "contents", new OpenDocumentDelegate((this), document)).asyncExecute();
		} else {
			// Without the documents feature, the standard subscription's product details are
			// requested and shown as a purchase offer.
			BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getStandardSubscriptionSkuForUser(), "subs",
					s -> showSubscriptionDialog(s), true);
		}
	}

	public final void showSubscriptionDialog(SkuProductWrapper product)
	{
		// No dialog is shown when no product details came back.
		if(product != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.documents_activity_title);
			String message = getResources().getString(R.string.billing_purchase_view_text_user_not_paying, product.getPrice());
			// Back and outside touches cannot dismiss the dialog; only the purchase or cancel
			// button closes it.
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.billing_activity_purchase_button_title, (d, i) -> onPurchaseClicked(d, i))
					.setNegativeButton(R.string.episerver_commerce_cart_cancel, DocumentsActivity::cancelDialog);
			Dialog dialog = builder.create();
			try {
				dialog.show();
			} catch(WindowManager.BadTokenException e) {
				/* The activity window is no longer valid; skip the dialog. */
			}
		}
	}

	public final void onPurchaseClicked(DialogInterface dialogInterface, int i)
	{
		SubscriptionManager.instance().launchPurchaseSubscriptionActivity(DocumentsActivity.this);
	}

	/* Returns the parent of the given folder, or null when it lies in the root folder. */
	public final Folder findParentFolder(Folder folder)
	{
		// A folder's parent is the loaded folder whose entityId equals its folderId; a root-level
		// folder matches none, and the null result takes navigation back to the root.
		for(Folder f : folders) {
			if(folder.getFolderId().equals(f.getEntityId())) {
				return f;
			}
		}
		return null;
	}

	public void handleSubscriptionStateChanged(NSNotification n)
	{

	}

	public void handleSignedInChanged(NSNotification n)
	{
		// Closes the list when nobody is signed in or the signed-in user is no longer authorized.
		if(SecurityManager.defaultSecurityManager().getUser() == null || SecurityManager.defaultSecurityManager().getUser().isAuthorized() == false) {
			finish();
		}
	}

	public void handleObjectsStoreUpdated(NSNotification n)
	{
		// Only store updates naming the Folder or Document type trigger a reload; other types and
		// other payloads are ignored.
		if(n.object() != null && n.object() instanceof ObjectsStore.ObjectsStoreNotification) {
			ObjectsStore.ObjectsStoreNotification notification = (ObjectsStore.ObjectsStoreNotification) n.object();
			if(notification.getObjectType() != null && (notification.getObjectType().equals(Folder.class.getSimpleName()) || notification.getObjectType().equals(Document.class.getSimpleName()))) {
				reloadContents(huntAreaGroupId);
			}
		}
	}

	/**
	 * Serves as the cancel button's listener; cancelling a dialog also dismisses it.
	 */
	public static void cancelDialog(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}
}
