package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zendavio.inversbookingapp.R;
import com.zendavio.iwla.entities.Customer;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.requests.GetCustomers;
import com.zendavio.iwla.session.VolleySingleton;

import java.util.ArrayList;

/**
 * Lets the user pick one of the profile's customers, for profiles with more customers than the
 * drawer's spinner lists. The list is searched on the server while the user types. A pick becomes
 * the session's selected customer before onCustomerSelected runs; subclasses dismiss the dialog.
 */
public abstract class CustomerSelectionDialogFragment extends StyledDialogFragment {

	/**
	 * Most customers asked for per search.
	 */
	private static final int LIMIT = 50;

	private ArrayAdapter<Customer> adapter;
	private View progressBar;
	private TextView emptyView;
	private String lastQuery;

	public CustomerSelectionDialogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_customer_selection, null);
		setTitle(R.string.customer);

		progressBar = view.findViewById(R.id.customer_selection_progressBar);
		emptyView = (TextView) view.findViewById(R.id.customer_selection_textViewEmpty);

		adapter = new ArrayAdapter<Customer>(getActivity(), android.R.layout.simple_list_item_1) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getName());
				return row;
			}
		};
		ListView listView = (ListView) view.findViewById(R.id.customer_selection_listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Customer customer = adapter.getItem(position);
				getSession().getCache().setSelectedCustomer(customer);
				onCustomerSelected(customer);
			}
		});

		EditText searchView = (EditText) view.findViewById(R.id.customer_selection_editTextSearch);
		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				loadCustomers(s.toString().trim());
			}
		});

		loadCustomers("");
		return view;
	}

	/**
	 * An empty query lists all customers. Answers to an older query than the last one are
	 * dropped, so a slow answer cannot replace a newer list.
	 */
	private void loadCustomers(final String query) {
		if (query.equals(lastQuery))
			return;
		lastQuery = query;
		progressBar.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		GetCustomers getCustomers = new GetCustomers(getSession(), query.length() > 0 ? query : null, LIMIT, 0,
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {

			@Override
			protected void deliverResponse(ListResponse<Customer> response) {
				if (query.equals(lastQuery))
					onCustomersLoaded(response.getListData());
			}

			@Override
			public void deliverError(RestResponse response) {
				if (query.equals(lastQuery))
					progressBar.setVisibility(View.GONE);
				onError(response);
			}
		};
		VolleySingleton.getInstance().addRequestToQueue(getCustomers, this);
	}

	private void onCustomersLoaded(ArrayList<Customer> customers) {
		progressBar.setVisibility(View.GONE);
		adapter.clear();
		if (customers != null)
			adapter.addAll(customers);
		emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Answers arriving after the dialog has gone would touch its views. A new view loads again.
		VolleySingleton.getInstance().cancelRequests(this);
		lastQuery = null;
	}

	public abstract void onCustomerSelected(Customer customer);
}
