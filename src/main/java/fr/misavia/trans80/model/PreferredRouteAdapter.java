package fr.misavia.trans80.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.misavia.trans80.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter showing the preferred routes, stops and school lines, each group under a
 * non-clickable section header, rebuilt on every preference change.
 */
public class PreferredRouteAdapter extends BaseAdapter implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /** Text view to display when no preference is present */
    public TextView noPrefText;

    Context context;
    LayoutInflater inflater;

    /** Items to be displayed */
    List<Item> items;

    /**
     * Separated elements in the list.
     */
    private abstract class Item {
        /** Each item has a title (can be empty) */
        public String title;

        /** Each item has a subtitle (can be empty) */
        public String subtitle;

        /** Each item can have a data object attached */
        public Object userInfo;

        /**
         * @return {@code true} if the item is about a section (and cannot be
         *         clicked by user) and {@code false} if it is just a data item
         */
        public abstract boolean isSection();
    }

    private class SectionItem extends Item {
        public SectionItem(String title) {
            this.title = title;
        }

        @Override
        public boolean isSection() {
            return true;
        }

    }

    private class EntryItem extends Item {

        public EntryItem(String title, String subtitle, Object userInfo) {
            this.title = title;
            this.subtitle = subtitle;
            this.userInfo = userInfo;
        }

        @Override
        public boolean isSection() {
            return false;
        }
    }

    /**
     * Creates an adapter featuring preferred items stored in the settings.
     * 
     * @param context
     *            the context.
     * @param settings
     *            the preference data.
     */
    public PreferredRouteAdapter(Context context, SharedPreferences settings) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The list must exist before updateData, which clears and refills it in place.
        items = new ArrayList<Item>();
        // Entries come from the Preferences singleton, not from the settings argument, which only
        // serves to register the listener.
        updateData();

        settings.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the attached Route, Stop or Pair; section rows never set userInfo, so their
        // position yields null.
        return items.get(position).userInfo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row may have been either kind, so both branches below reset background,
        // padding and detail visibility.
        if (row == null) {
            row = inflater.inflate(R.layout.list_two_lines_row, parent, false);
        }

        TextView textView = (TextView) row.findViewById(R.id.text_view);
        TextView detailView = (TextView) row.findViewById(R.id.detail_view);

        Item current = items.get(position);
        if (current.isSection()) {
            row.setBackgroundColor(Color.rgb(230, 230, 230));
            detailView.setVisibility(View.GONE);
            row.setPadding(10, 0, 10, 0);
            textView.setText(current.title);
        } else {
            row.setBackgroundColor(Color.TRANSPARENT);
            detailView.setVisibility(View.VISIBLE);
            row.setPadding(10, 10, 10, 10);
            textView.setText(current.title);
            detailView.setText(current.subtitle);
        }

        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers cannot be clicked.
        return !items.get(position).isSection();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Any key change triggers a full rebuild, not only changes to the preferred items.
        updateData();

        // noPrefText is dereferenced without a check, so it must be assigned before the first
        // preference change arrives.
        if (getCount() == 0) {
            noPrefText.setVisibility(View.VISIBLE);
        } else {
            noPrefText.setVisibility(View.GONE);
        }

        notifyDataSetChanged();
    }

    /**
     * Rebuilds the displayed items from the preferred routes, stops and
     * school lines, each group preceded by its section title.
     */
    private void updateData() {
        items.clear();

        List<Route> routes = Preferences.getInstance().getPreferredRoutes();
        // A group with no entries gets no header, so empty preferences leave the list with zero
        // rows.
        if (routes.size() > 0) {
            items.add(new SectionItem("Vos lignes favorites :"));
            for (Route route : routes) {
                items.add(new EntryItem(route.getSearchDisplayName(),
                        route.getSearchDisplayDetail(), route));
            }
        }

        List<Stop> stops = Preferences.getInstance().getPreferredStops();
        if (stops.size() > 0) {
            items.add(new SectionItem("Vos arrêts favoris :"));
            for (Stop stop : stops) {
                items.add(new EntryItem(stop.getCityName(), stop.getName(),
                        stop));
            }
        }

        List<Pair<String, String>> schools = Preferences.getInstance()
                .getPreferredSchools();
        if (schools.size() > 0) {
            items.add(new SectionItem("Vos lignes de transport scolaire :"));
            for (Pair<String, String> school : schools) {
                // The subtitle keeps only the text before the first "|", e.g. "abc|def" shows
                // "abc"; with no bar, or a bar at index 0, the whole string is shown.
                int index = school.second.indexOf("|");
                if (index > 0) {
                    items.add(new EntryItem(school.first, school.second
                            .substring(0, index), school));
                } else {
                    items.add(new EntryItem(school.first, school.second, school));
                }
            }
        }
    }

}
