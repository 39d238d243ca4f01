package se.jalbemex.wehunt.navdrawer;

import AccessChecks.StringUtils;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.briririx.connect.security.SecurityManager;
import com.briririx.utils.UIUtils;

import org.json.JSONException;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.devices.AddDevicesActivity;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.LocalGPSDevice;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;

import timber.log.Timber;

public class ShowMyDevicesRow implements UIUtils.BaseDetailsRow
{
   /**
    * Stored in the view's tag by populateDataView; isCorrectViewType relies on that tag.
    */
   public static class MyDevicesRowHolder
   {
      public ImageView iconView;
      public ImageView badgeView;
      public TextView titleView;
      public TextView countView;
   }

   /**
    * Supplies drawables, colours and strings, and starts AddDevicesActivity.
    */
   public final AppCompatActivity activity;

   public ShowMyDevicesRow(AppCompatActivity activity)
   {
      this.activity = activity;
   }

   /**
    * Writes to the holder only inside the subscription callback, so the count appears after the
    * lookup completes, not during populateDataView.
    */
   public final void updateDeviceCount(MyDevicesRowHolder holder)
   {
      SubscriptionManager.instance().getCurrentSubscription(new SubscriptionManager.SubscriptionCallback() {
         @Override
         public void onSubscriptionLoaded(Subscription subscription)
         {
            if(subscription!=null)
            {
               // Plans whose type starts with premium, gps or trial, an empty device list, or a
               // GPS trial lead into the activation count; any other plan shows the plain total
               // device count.
               if(subscription.getSubscriptionType().startsWith("premium") ||
                  subscription.getSubscriptionType().startsWith("gps") ||
                  subscription.getSubscriptionType().startsWith("trial") ||
                  DevicesManager.instance().getDevices().size()<=0 ||
                  subscription.hasGPSTrial())
               {
                  // Counting runs only for those three prefixes with a non-null new subscription.
                  // For example, a GPS trial on another plan sets no count here.
                  if((subscription.getSubscriptionType().startsWith("premium") || subscription.getSubscriptionType().startsWith("gps") || subscription.getSubscriptionType().startsWith("trial")) && subscription.getNewSubscription()!=null)
                  {
                     int unlinkedAndNotActivatedDeviceCount=0;
                     // Count the GPS devices that are not skipped by the checks below.
                     for(GPSDevice device : DevicesManager.instance().getDevices())
                     {
                        // Local devices are never counted.
                        if(device instanceof LocalGPSDevice)
                           continue;

                        // On a premium plan, a device with a creator is counted unless the current
                        // user is among its admins; a JSONException while reading admin ids skips
                        // the device.
                        if(!StringUtils.isEmpty(device.getCreatedBy()) && (subscription.getSubscriptionType().startsWith("premium")))
                        {
                           // Devices administered by the current user are not counted.
                           try
                           {
                              if (device.getAdminUserIds().contains(SecurityManager.defaultSecurityManager().getUser().getEntityId()))
                              {
                                 continue;
                              }
                           }
                           catch(JSONException e)
                           {
                              Timber.e(Log.getStackTraceString(e));
                              continue;
                           }
                        }
                        else if((!StringUtils.isEmpty(device.getCreatedBy()) ||
                           subscription.getNewSubscription().gpsSubscriptionState==null ||
                           subscription.getNewSubscription().gpsSubscriptionState.activatedIMEIs.contains(device.getImei())) &&
                           subscription.getNewSubscription().gpsSubscriptionState!=null)
                        {
                           // Otherwise, when a GPS subscription state exists, devices with a
                           // creator or an already activated IMEI are skipped. With a null state
                           // the condition is false and the device counts. Example: a gps plan
                           // with a state, an empty creator and an IMEI not in activatedIMEIs is
                           // counted.
                           continue;
                        }

                        unlinkedAndNotActivatedDeviceCount++;
                     }
                     int devicesWaitingForActivation = unlinkedAndNotActivatedDeviceCount;
                     // A count of zero leaves the count view unchanged.
                     if (devicesWaitingForActivation > 0)
                     {
                        holder.countView.setText(String.valueOf(devicesWaitingForActivation));
                        holder.countView.setVisibility(View.VISIBLE);
                     }
                  }
               }
               else
               {
                  holder.countView.setText(String.valueOf(DevicesManager.instance().getDevices().size()));
                  holder.countView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if((SecurityManager.defaultSecurityManager().userIsSignedIn()|| !SecurityManager.defaultSecurityManager().userIsAutoGenerated()) && !DevicesManager.instance().getDevices().isEmpty())
               {
                  holder.countView.setText(String.valueOf(DevicesManager.instance().getDevices().size()));
                  holder.countView.setVisibility(View.VISIBLE);
               }
            }
         }
      });

   }

   @Override
   public View createDataView(LayoutInflater inflater, ViewGroup container)
   {
      // Only inflates; the holder is created lazily on the first populateDataView.
      return inflater.inflate(R.layout.weh_devices_row, container, false);
   }

   @Override
   public int getViewType()
   {
      return 56;
   }

   @Override
   public boolean isSelectable()
   {
      return true;
   }

   @Override
   public void handleSelection()
   {
      if (SecurityManager.defaultSecurityManager().userIsSignedIn() && !SecurityManager.defaultSecurityManager().userIsAutoGenerated())
      {
         EventLoggerManager.getInstance().logScreenShown(ScreenEvent.MyDevices);
         Intent intent = new Intent(activity, AddDevicesActivity.class);
         activity.startActivity(intent);
      }
      else
      {
         WeHuntActivity.displayRegistrationDialogIfUserisAutoGenerated(activity);
      }
   }

   @Override
   public boolean isCorrectViewType(View view)
   {
      return (view != null) && view.getTag() instanceof MyDevicesRowHolder;
   }

   @Override
   public void populateDataView(View view)
   {
      MyDevicesRowHolder holder = (MyDevicesRowHolder) view.getTag();

      if (holder == null)
      {
         holder = new MyDevicesRowHolder();
         holder.iconView = view.findViewById(R.id.tv_item_icon);
         holder.titleView = view.findViewById(R.id.tv_item_title);
         holder.countView = view.findViewById(R.id.count);
         holder.badgeView = view.findViewById(R.id.tv_badge_icon);

         // Store holder in tag of view for faster access.
         view.setTag(holder);
      }

      // The badge is chosen on every bind, so a reused view shows the current sign-in state.
      if (!SecurityManager.defaultSecurityManager().userIsSignedIn() || SecurityManager.defaultSecurityManager().userIsAutoGenerated())
      {
         holder.badgeView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.weh_roundedlock));
         holder.badgeView.setColorFilter(ContextCompat.getColor(activity, R.color.weh_premium_color));
      }
      else
      {
         holder.badgeView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.weh_checkmark_round));
         // Clears the tint that a previous bind of a reused view may have left.
         holder.badgeView.clearColorFilter();
      }

      holder.titleView.setText(activity.getString(R.string.my_external_devices));

      // Runs on every bind, so each rebind starts a new subscription lookup.
      updateDeviceCount(holder);
   }
}
