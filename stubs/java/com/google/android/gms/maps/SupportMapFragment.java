// Stand-in for Google Maps' SupportMapFragment under Robolectric: a blank FrameLayout as the map
// area, and one in-memory GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/** Never null: the map is created on the first call. */
	public GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap(this);
		return map;
	}

}
