package fr.misavia.trans80;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.misavia.trans80.model.Price;
import fr.misavia.trans80.model.PricesDataSource;
import fr.misavia.trans80.model.Route;
import fr.misavia.trans80.model.RouteDataSource;
import fr.misavia.trans80.model.Stop;
import fr.misavia.trans80.model.Zone;
import fr.misavia.trans80.model.ZoneDataSource;

import java.util.List;

/**
 * Fragment to display the prices of a trip on a route between two stops,
 * for the selected age category.
 */
public class PricingFragment extends BaseFragment {

	/**
	 * Route ID to check prices for
	 */
	public static final String ROUTE_ID = "ROUTE_ID";

	/**
	 * Start stop object for this trip
	 */
	public static final String FROM_STOP = "FROM_STOP";

	/**
	 * End stop object for this trip
	 */
	public static final String TO_STOP = "TO_STOP";

	/**
	 * Data adapter to connect data with UI views. Handle lv rows
	 */
	PricesAdapter adapter;

	/**
	 * List of prices to display
	 */
	List<Price> prices;

	/**
	 * TextView for young people alert
	 */
	private TextView youngMessage;

	/**
	 * Prices depends of route, departure and arrival points
	 */
	private String routeId;
	private Stop startStop;
	private Stop endStop;

	/**
	 * Spinner view for age selector
	 */
	Spinner spinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.pricing_fragment, container, false);
		// Arguments must hold ROUTE_ID and both stops. The stops arrive as Serializable Stop
		// objects, not identifiers.
		getActivity().setTitle("Tarifs");

		// Retrieve arguments
		Bundle bundle = getArguments();
		routeId = bundle.getString(ROUTE_ID);
		startStop = (Stop) bundle.getSerializable(FROM_STOP);
		endStop = (Stop) bundle.getSerializable(TO_STOP);

		// Get route object associated with the "routeId"
		RouteDataSource dataSource = new RouteDataSource(getActivity());
		dataSource.open();
		Route route = dataSource.getRouteWithIdentifier(routeId);
		dataSource.close();

		// Update title text with the route to follow
		TextView txtView = (TextView) rootView.findViewById(R.id.line_text);
		txtView.setText("Ligne " + routeId);

		txtView = (TextView) rootView.findViewById(R.id.line_name_text);
		txtView.setText(route.getName());

		txtView = (TextView) rootView.findViewById(R.id.from_city_text);
		txtView.setText(startStop.getCityName());

		txtView = (TextView) rootView.findViewById(R.id.from_stop_text);
		txtView.setText(startStop.getName());

		txtView = (TextView) rootView.findViewById(R.id.to_city_text);
		txtView.setText(endStop.getCityName());

		txtView = (TextView) rootView.findViewById(R.id.to_stop_text);
		txtView.setText(endStop.getName());

		youngMessage = (TextView) rootView.findViewById(R.id.young_msg);

		spinner = (Spinner) rootView.findViewById(R.id.ages_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> spinAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.age_types, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(spinAdapter);

		// Selects the default by its label, which must match an entry of R.array.age_types
		// exactly, or getPosition returns -1.
		spinner.setSelection(spinAdapter.getPosition("Adulte de 25 à 65 ans"));

		// The list adapter is assigned at the end of onCreateView. This listener assumes no
		// selection callback arrives before then.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				reloadPrices();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Loads prices before the adapter exists, so its first getCount already sees the list.
		reloadPrices();

		ListView listView = (ListView) rootView.findViewById(R.id.listview);

		adapter = new PricesAdapter();
		listView.setAdapter(adapter);

		return rootView;
	}

	/**
	 * Reload prices using current spinner age value
	 */
	private void reloadPrices() {

		// Show young people alert message only for the young age category
		String age = (String) spinner.getSelectedItem();
		// The young category is recognised only by a label containing both "12" and "25". Renaming
		// the array entries changes when the message shows.
		if (age.indexOf("12") != -1 && age.indexOf("25") != -1) {
			youngMessage.setVisibility(View.VISIBLE);
		} else {
			youngMessage.setVisibility(View.GONE);
		}

		// Get zone associated to the pair routeId, startStop, endStop
		ZoneDataSource zoneDataSource = new ZoneDataSource(getActivity());
		zoneDataSource.open();
		// The zone depends on the route and on both stops, in departure then arrival order.
		Zone zone = zoneDataSource.getZone(routeId, startStop.getIdentifier(), endStop.getIdentifier());
		zoneDataSource.close();

		// If we have a zone update prices list view
		if (zone != null) {
			PricesDataSource priceDataSource = new PricesDataSource(getActivity());
			priceDataSource.open();
			// The selected label itself is the age key of the price query.
			prices = priceDataSource.getPrices(zone, age);
			priceDataSource.close();
		}
	}

	/**
	 * Simple data adapter to hold price objects for the listview of the pricing fragment
	 */
	private class PricesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty until a zone has been found.
			return (prices == null) ? 0 : prices.size();
		}

		@Override
		public Object getItem(int position) {
			return prices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return prices.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.price_item, parent, false);
			}

			Price price = prices.get(position);

			// Set unit text
			TextView txtView = (TextView) row.findViewById(R.id.unit_text);
			txtView.setText(price.getUnit());

			// Set price text
			txtView = (TextView) row.findViewById(R.id.price_text);
			// Exactly zero shows "gratuit". Otherwise two decimals and the euro sign, e.g. 2.5
			// gives "2.50€", with the separator following the default locale.
			if (price.getPrice() == 0d) {
				txtView.setText("gratuit");
			} else {
				txtView.setText(String.format("%.02f€", price.getPrice()));
			}
			return row;
		}

		@Override
		public boolean isEnabled(int position) {
			// Price rows are display only and never react to taps.
			return false;
		}
	}

}
