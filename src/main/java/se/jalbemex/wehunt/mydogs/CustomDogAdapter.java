/*
 * Binds a list of dog profiles to rows built from the list_item_dog layout. Each row shows the
 * dog's name, a round picture and a selection icon. A dog id set through setSelected decides which
 * row is marked. While none is set, the dog matching the GPS device's active dog profile id is
 * marked instead. Pictures start as a placeholder, then come from the local file or an async
 * download. A tag check keeps a recycled row from showing another dog's picture.
 */
package se.jalbemex.wehunt.mydogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.devices.model.GPSDevice;

public class CustomDogAdapter extends BaseAdapter {

    public Context context;
    /**
     * Held by reference, not copied, so changes made by the caller are seen the next time rows are
     * bound.
     */
    public ArrayList<DogProfile> dogs;
    public GPSDevice gpsDevice;
    /**
     * Null means no explicit choice, so getView falls back to the device's active dog.
     */
    public String selectedDogId;

    public CustomDogAdapter(Context context, ArrayList<DogProfile> dogs, GPSDevice gpsDevice) {
        this.context = context;
        this.dogs = dogs;
        this.gpsDevice = gpsDevice;
    }

    @Override
    public int getCount() {
        return dogs.size();
    }

    @Override
    public DogProfile getItem(int position) {
        return dogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DogViewHolder holder;
        // A holder is built once per inflated row and kept in its tag, so recycled rows skip the
        // view lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dog, parent, false);
            holder = new DogViewHolder();
            holder.selectedIconView = convertView.findViewById(R.id.selectedIconView);
            holder.pictureView = convertView.findViewById(R.id.dogProfileImageView);
            holder.nameView = convertView.findViewById(R.id.dogNameTextView);
            convertView.setTag(holder);
        } else {
            holder = (DogViewHolder) convertView.getTag();
        }
        DogProfile dog = dogs.get(position);
        // Example: with no selection and active id "d2", only the "d2" row shows the icon. After
        // setSelected("d1"), only "d1" shows it and the device is ignored.
        if (selectedDogId == null) {
            if (gpsDevice != null && gpsDevice.getActiveDogProfileId() != null && dog != null && gpsDevice.getActiveDogProfileId().equals(dog.getEntityId())) {
                holder.selectedIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.foreground));
                holder.selectedIconView.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIconView.setVisibility(View.GONE);
            }
        } else if (selectedDogId.equals(dog.getEntityId())) {
            holder.selectedIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.foreground));
            holder.selectedIconView.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIconView.setVisibility(View.GONE);
        }
        holder.nameView.setText(dog.getName());
        // Reset to the placeholder first, because a recycled row may still show the previous dog's
        // picture.
        holder.pictureView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.list_dog_placeholder_bg));
        // Records which dog this row currently shows, so the download callback can tell whether
        // the row was reused.
        holder.pictureView.setTag(dog);
        if (dog.getPicture() != null) {
            File imageFile = dog.getPicture().getImageFile(context, null);
            if (imageFile != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (bitmap != null) {
                    Bitmap roundBitmap = ImageUtils.getCircleBitmap(bitmap);
                    holder.pictureView.setImageBitmap(roundBitmap);
                } else {
                    dog.loadImageData(context, new NetworkRequestHandler.NetworkRequestHandlerDelegate()
                    {
                        @Override
                        public void doOnExecutionFinished(final NetworkRequestHandler request, final com.briririx.connect.errorhandling.Error error)
                        {
                            Bitmap roundBitmap = null;
                            Bitmap myBitmap = BitmapFactory.decodeFile(dog.getImageFile().getAbsolutePath());
                            // Reference comparison: if the row was rebound to another dog before
                            // the download finished, the tag differs and the bitmap is dropped.
                            if (myBitmap != null && holder.pictureView.getTag() == dog)
                            {
                                roundBitmap = ImageUtils.getCircleBitmap(myBitmap);
                                holder.pictureView.setImageBitmap(roundBitmap);
                            }
                        }

                        @Override
                        public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... floats) {
                            
                        }
                    });
                }
            }
        }
        return convertView;
    }

    /**
     * Returns only the explicit choice; it stays null even while the device's active dog is the
     * highlighted row.
     */
    public String getSelected() {
        return selectedDogId;
    }

    /**
     * Does not redraw anything; rows show the new selection only when getView binds them again.
     */
    public void setSelected(String id) {
        this.selectedDogId = id;
    }

    public class DogViewHolder {
        public ImageView selectedIconView;
        public ImageView pictureView;
        public TextView nameView;
    }
}
