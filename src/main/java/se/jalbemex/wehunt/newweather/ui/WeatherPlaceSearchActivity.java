/*
 * Lets the user browse places from a bundled raw resource. The resource is parsed on a background
 * thread and the parsed places are shown in a ListView through a BaseDetailsListAdapter, one
 * PlaceSearchRow per place. Each row shows the place name, with its municipality when there is
 * one, and the county.
 */
package se.jalbemex.wehunt.newweather.ui;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briririx.connect.SearchDataParserException;
import com.briririx.utils.UIUtils;

import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.newweather.data.ForecaPlaceParser;
import se.jalbemex.wehunt.newweather.data.WeatherPlace;

/**
 * Activity for searching and viewing a list of places.
 * 
 */
public class WeatherPlaceSearchActivity extends AbstractWeHuntActivity
{
    public EditText searchField;
    public ListView listView;
    public UIUtils.BaseDetailsListAdapter adapter;
    public List<WeatherPlace> places;

    private void setPlaces(List<WeatherPlace> places)
    {
        this.places = places;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_search_ui);

        // The adapter is created and attached before loading starts, so populateList always has an
        // adapter to fill.
        adapter = new UIUtils.BaseDetailsListAdapter(this);

        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);

        startLoadingPlaces();

        searchField = findViewById(R.id.search);
        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String searchString = s.toString();
            }
        });
    }

    public final void startLoadingPlaces()
    {
        new AsyncTask<Void, Void, Void>()
        {
            // Field of the task that carries the parse result from the background thread to
            // onPostExecute.
            List<WeatherPlace> loadedPlaces = null;

            @Override
            protected Void doInBackground(Void... params)
            {
                ForecaPlaceParser parser = new ForecaPlaceParser();
                try
                {
                    // If the resource is missing or fails to parse, the result is null,
                    // populateList returns early and the list stays empty.
                    loadedPlaces = parser.parse(getResources().openRawResource(R.raw.foreca_places));
                }catch(Resources.NotFoundException | SearchDataParserException e)
                {
                    loadedPlaces = null;
                }
                return null;
            }

            // Runs on the main thread, which is where the adapter and the places field may be
            // changed.
            protected void onPostExecute(Void result)
            {
                setPlaces(loadedPlaces);
                populateList();
            }
        }.execute((Void)null);
    }

    /**
     * Appends one row per place without clearing existing rows, then refreshes the list once.
     */
    public final void populateList()
    {
        if(places==null)
        {
            // Not yet loaded;
            return;
        }

        for(WeatherPlace place : places)
        {
            PlaceSearchRow row = new PlaceSearchRow(place);
            adapter.addRow(row);
        }

        adapter.notifyDataSetChanged();
    }

    public static class PlaceSearchRow implements UIUtils.BaseDetailsRow
    {
        public final WeatherPlace place;

        public PlaceSearchRow(WeatherPlace place)
        {
            this.place = place;
        }

        @Override
        public View createDataView(LayoutInflater inflater, ViewGroup viewGroup)
        {
            return inflater.inflate(R.layout.weather_search_row, viewGroup, false);
        }

        /**
         * A single view type, and isCorrectViewType accepts any view, so the adapter can reuse any
         * recycled row view.
         */
        @Override
        public int getViewType()
        {
            return 0;
        }

        @Override
        public boolean isCorrectViewType(View view)
        {
            return true;
        }

        @Override
        public boolean isSelectable()
        {
            return true;
        }

        @Override
        public void populateDataView(View dataView)
        {
            // Uses the holder stored in the view's tag when there is one; otherwise it builds a
            // new holder from the name and county child views.
            ViewHolder viewHolder = (ViewHolder)dataView.getTag();

            if(viewHolder==null)
            {
                viewHolder = new ViewHolder();
                viewHolder.nameView = dataView.findViewById(R.id.name);
                viewHolder.countyView = dataView.findViewById(R.id.county);
            }

            // Set name
            if(place.getMunicipality()!=null && place.getMunicipality().length()>0)
            {
                viewHolder.nameView.setText(place.getName() + " (" + place.getMunicipality() + ")");
            }else{
                viewHolder.nameView.setText(place.getName());
            }

            // Set county
            viewHolder.countyView.setText(place.getCounty());
        }

        @Override
        public void handleSelection()
        {
        }
    }

    /**
     * Holds the row's looked-up TextViews so they can be filled without searching the view again.
     */
    public static class ViewHolder
    {
        public TextView nameView;
        public TextView countyView;
    }
}
