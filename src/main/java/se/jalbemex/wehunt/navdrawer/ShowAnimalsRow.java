/*
 * Draws a drawer row that opens the huntable-animal browser when the subscription includes that
 * feature, and otherwise starts the subscription purchase flow. The same feature check picks
 * between a locked and an unlocked icon when the row is bound. The check is made afresh on each
 * bind and each selection, so the icon can lag behind the subscription until the row is bound
 * again.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.animals.BrowseHuntableAnimalsActivity;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;

public class ShowAnimalsRow implements UIUtils.BaseDetailsRow{
    public AppCompatActivity activity;

    public ShowAnimalsRow(AppCompatActivity activity){
        this.activity = activity;
    }
    @Override
    public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.navdrawer_show_animals_row, viewGroup, false);
    }

    @Override
    public int getViewType() {
        return 20;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void handleSelection() {
        if(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.browseHuntableAnimals)){
            Intent intent = new Intent(activity, BrowseHuntableAnimalsActivity.class);
            activity.startActivity(intent);
        }else{
            SubscriptionManager.instance().launchPurchaseSubscriptionActivity(activity);
        }
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof AnimalsRowHolder;
    }

    @Override
    public void populateDataView(View view) {
        // The first bind of a view finds no tag, looks up both icons once and stores them in a
        // holder as the tag; later binds of the recycled view reuse it.
        AnimalsRowHolder holder = (AnimalsRowHolder)view.getTag();
        if(holder==null){
            holder = new AnimalsRowHolder();
            holder.lockedIcon = (ImageView)view.findViewById(R.id.ic_locked);
            holder.unlockedIcon = (ImageView)view.findViewById(R.id.ic_unlocked);
            view.setTag(holder);
        }

        boolean subscriptionValid = SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.browseHuntableAnimals);
        // Exactly one icon is shown, and the hidden one is set to GONE rather than INVISIBLE so it
        // takes no space.
        if(!subscriptionValid){
            holder.lockedIcon.setVisibility(View.VISIBLE);
            holder.unlockedIcon.setVisibility(View.GONE);
        }else{
            holder.lockedIcon.setVisibility(View.GONE);
            holder.unlockedIcon.setVisibility(View.VISIBLE);
        }
    }

    public static class AnimalsRowHolder{
        public ImageView lockedIcon;
        public ImageView unlockedIcon;
    }
}
