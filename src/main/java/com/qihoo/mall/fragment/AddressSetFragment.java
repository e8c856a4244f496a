/*
 * Three-step address picker. The list shows provinces, then the cities of the tapped province,
 * then the districts of the tapped city, and the third tap finishes the host activity with the
 * chosen codes. step tracks the level, and addresses mirrors the adapter's contents so that a
 * tap's position indexes it. breadcrumb collects the tapped names, is shown in the header, and is
 * returned as the address text in an Intent extra "address" with RESULT_OK.
 */
package com.qihoo.mall.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.adapter.AddressAdapter;
import com.qihoo.mall.address.AddressRepository;
import com.qihoo.mall.model.AddressItem;
import com.qihoo.mall.util.AppUtils;

import java.util.List;

public class AddressSetFragment extends Fragment {

    /**
     * 1 lists provinces, 2 lists cities and 3 lists districts.
     */
    private int step;
    private TextView header;
    /**
     * Each tapped name is appended with a trailing space, so three taps give "A B C ".
     */
    private StringBuffer breadcrumb = new StringBuffer();

    private AddressAdapter adapter;
    private AddressRepository repository;

    private ListView listView;
    private AddressItem selected;
    /**
     * Must stay in the same order as the adapter, because onItemClick looks items up by list
     * position.
     */
    private List<AddressItem> addresses;

    public static AddressSetFragment newInstance() {
        return new AddressSetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_set, container, false);

        // Starts at the province level with an empty selection each time the view is created.
        step = 1;
        selected = new AddressItem();
        repository = new AddressRepository(getActivity());
        addresses = repository.getProvinces();

        header = (TextView) view.findViewById(R.id.txt_address_header);

        listView = (ListView) view.findViewById(R.id.list_address);
        adapter = new AddressAdapter(getActivity());
        listView.setAdapter(adapter);
        // Cleared before filling so the adapter holds exactly the contents of addresses.
        adapter.clear();
        adapter.addAll(addresses);

        ItemClickListener ocl = new ItemClickListener();
        listView.setOnItemClickListener(ocl);
        return view;
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Valid only because the adapter was filled from this same list in the same order.
            AddressItem item = addresses.get(position);
            if (item != null) {
                // The name is appended before the switch, so the district tapped last is part of
                // selected.address.
                breadcrumb.append(item.name);
                breadcrumb.append(" ");
                switch (step) {
                    case 1:
                        step = 2;
                        selected.provinceCode = item.provinceCode;
                        addresses = repository.getCities(item.provinceCode);
                        // The header stays hidden on the province list and appears once a province
                        // is chosen.
                        header.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        step = 3;
                        selected.cityCode = item.cityCode;
                        // addresses has not yet been reassigned at this step, so this reads the
                        // same item as item.
                        addresses = repository.getDistricts(addresses.get(position).cityCode);
                        break;
                    case 3:
                        selected.districtCode = item.districtCode;
                        selected.address = breadcrumb.toString();
                        Intent intent = new Intent();
                        intent.putExtra("address", selected);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                        // Returns early because the activity is finishing, skipping the header and
                        // list refresh below.
                        return;
                    default:
                        break;
                }
                // Shows the path so far, then swaps the list to the next level.
                header.setText(breadcrumb.toString());
                adapter.clear();
                adapter.addAll(addresses);
                AppUtils.refreshListView(listView);
            }
        }
    }
}
