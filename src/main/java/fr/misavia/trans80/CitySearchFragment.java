/*
 * Lists the routes that serve a city and opens a route view on tap. onCreateView reads the city
 * name from the CITY argument, loads the matching routes from DirectionDataSource, and backs the
 * list with RoutesAdapter, which shows each route's search display name above its name. Tapping a
 * row adds a RouteSearchFragment on top, with the route identifier under ROUTE_ID, and records it
 * on the back stack.
 */
package fr.misavia.trans80;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.misavia.trans80.model.DirectionDataSource;
import fr.misavia.trans80.model.Route;

import java.util.List;

public class CitySearchFragment extends BaseFragment {

    /**
     * Reads the fragment's routes field directly and takes its inflater from the activity at
     * construction, so it must be built after routes is loaded while the fragment is attached.
     */
    private class RoutesAdapter extends BaseAdapter{
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
            @Override
        public int getCount() {
            return routes.size();
        }

        @Override
        public Object getItem(int position) {
            return routes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View row = convertView;
            // A recycled row is reused; a new one is inflated only when none is given.
            if(row==null)
            row = inflater.inflate(R.layout.list_two_lines_row, parent, false);
                
            Route rt = routes.get(position);
                
            TextView tv = (TextView) row.findViewById(R.id.text_view);
            tv.setText(rt.getSearchDisplayName());
            
            TextView dv = (TextView) row.findViewById(R.id.detail_view);
            dv.setText(rt.getName());
            
            return row;
        }
        
    }
    
    List<Route>  routes = null;
    RoutesAdapter adapter = null;

    /**
     * Argument key for the city name; getArguments() is read without a null check, so the fragment
     * must be created with it.
     */
    public static final String CITY = "CITY"; 

    
    public CitySearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.city_search_fragment, container, false);
                String city = getArguments().getString(CITY);
            
            // The data source is opened for this single query and closed right after; the returned
            // list is kept in routes.
            DirectionDataSource dirDS = new DirectionDataSource(getActivity());
            dirDS.open();
            
            routes = dirDS.getRoutesWithCity(city);
            
            dirDS.close();
            
            TextView cityView = (TextView) rootView.findViewById(R.id.city_text);
            cityView.setText(city);
            
            adapter = new RoutesAdapter();
            ListView listview = (ListView) rootView.findViewById(R.id.listview);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                  Route r =  routes.get(position);
                  FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                  // add, rather than replace, keeps this list underneath; addToBackStack(null)
                  // lets back remove the route view and show this list again.
                  Fragment fragment = new RouteSearchFragment();
                  Bundle args = new Bundle();
                  args.putSerializable("ROUTE_ID", r.getIdentifier());
                  fragment.setArguments(args);
                  fragmentManager.beginTransaction()
                          .add(R.id.content_frame, fragment)
                          .addToBackStack(null)
                          .commit();
            }
        });
            
            return rootView;
    }    
}
