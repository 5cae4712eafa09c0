/*
 * Shows the parent NewReservationFragment's map elements as a list with cost estimates, sorted by
 * name until a location arrives and by distance from it afterwards. The parent pushes data through
 * onDataLoaded and locations through onLocationChanged, and item and marker clicks are handed back
 * to it. The parent is looked up again on every call through getParentFragment.
 */
package com.zendavio.inversbookingapp.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.adapter.MapElementAdapter;
import com.zendavio.iwla.entities.EstimateResult;
import com.zendavio.iwla.entities.MapElement;

import java.util.Comparator;

public class MapElementListFragment extends ListFragment {

    private MapElementAdapter adapter;

    /**
     * Returns null while the fragment has no parent, and throws ClassCastException if the parent
     * is some other fragment type.
     */
    public NewReservationFragment getRealParentFragment() {
	return (NewReservationFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	return inflater.inflate(R.layout.location_list, container, false);
    }

    /**
     * Data that arrived before the pager added this page is shown once the page has a parent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	if (getRealParentFragment().getAllMapItems() != null) {
	    onDataLoaded();
	}
    }

    /**
     * The adapter is created once and cleared on later loads. With no location yet, the list is
     * sorted by name. Before the pager added this page it has no parent, and onActivityCreated
     * shows the data.
     */
    public void onDataLoaded() {
	if (getRealParentFragment() == null) {
	    return;
	}
	// One adapter is kept for the fragment's life; its currency symbol and base URL come from the
	// parent's session at first creation.
	if (this.adapter == null) {
	    this.adapter = new MapElementAdapter(this, -1, getRealParentFragment().getSession()
		    .getProviderConfiguration().getCurrencySymbol(), getRealParentFragment().getSession().getBaseURL());
	} else {
	    this.adapter.clear();
	}
	EstimateResult estimateResult = getRealParentFragment().getEstimateResult();
	if (estimateResult == null) {
	    this.adapter.setCostEstimates(null);
	} else {
	    this.adapter.setCostEstimates(estimateResult.getEstimatesPerCategory());
	}
	this.adapter.addAll(getRealParentFragment().getAllMapItems());
	// A null location gives a sort by name, so each reload orders by name again until the next
	// onLocationChanged.
	this.adapter.sort(new MapElementComparator(null));
	setListAdapter(this.adapter);
    }

    public void onLocationChanged(Location l) {
	// Needs onDataLoaded to have created the adapter first; before that the adapter is null and
	// this call throws.
	adapter.setLocation(l);
	adapter.sort(new MapElementComparator(l));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
	onListItemClicked(adapter.getItem(position));
    }

    public void onListItemClicked(MapElement mapElement) {
	getRealParentFragment().onMapElementClicked(mapElement);
    }

    public void onMarkerInListClicked(MapElement mapElement) {
	getRealParentFragment().changeToMapOnMarker(mapElement);
    }

    public void clear() {
	adapter.clear();
    }

    /**
     * Ordering: equal elements first return 0; with no location, or neither element positioned, by
     * lowercase name; otherwise by distance.
     */
    private final class MapElementComparator implements Comparator<MapElement> {

	private Location l;

	private MapElementComparator(Location l) {
	    this.l = l;
	}

	@Override
	public int compare(MapElement lhs, MapElement rhs) {
	    int result = 0;
	    if (lhs.equals(rhs)) {
		result = 0;
	    } else if (this.l == null) {
		result = lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
	    } else if (lhs.getPosition() == null && rhs.getPosition() == null) {
		result = lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
	    } else if (lhs.getPosition() == null) {
		result = -1;
	    } else if (rhs.getPosition() == null) {
		result = 1;
	    } else {
		// Compares distances from Location.distanceTo, e.g. 200 against 500 is negative so the
		// nearer element comes first; equal distances fall back to lowercase name.
		result = Float.compare(this.l.distanceTo(lhs.getPosition().toLocation()),
			this.l.distanceTo(rhs.getPosition().toLocation()));
		if (result == 0) {
		    result = lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	    }
	    return result;
	}
    }
}
