/*
 * Loads the user's saved addresses from the server and shows them in one of two modes chosen by
 * the type argument. Type 0 lists them and opens the detail screen when a row is tapped; type 1
 * uses a chooser adapter, and selection there comes through IntPair events. When a load returns
 * addresses, the array is returned to the activity with result code 222 and, in choose mode,
 * exactly one address is marked default. Results from the detail screen decide which address is
 * selected after the reload, and each selection is posted as an AddressBundle on the default
 * EventBus.
 */
package com.qihoo.mall.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qihoo.mall.MyAddressDetailActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.TopBarActivity;
import com.qihoo.mall.adapter.AddressChooseAdapter;
import com.qihoo.mall.adapter.AddressListAdapter;
import com.qihoo.mall.adapter.BaseListAdapter;
import com.qihoo.mall.api.AddressRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.HttpRequestTask.ResultListener;
import com.qihoo.mall.holder.AddressBundle;
import com.qihoo.mall.holder.IntPair;
import com.qihoo.mall.model.AddressItem;
import com.qihoo.mall.model.AddressList;

import de.greenrobot.event.EventBus;

public class MyAddressListFragment extends NetworkFragment {

    /**
     * Sets no arguments, so type and pos stay 0 and the fragment opens in plain list mode.
     */
    public static MyAddressListFragment initViews() {
        final MyAddressListFragment fragment = new MyAddressListFragment();
        return fragment;
    }

    private ListView listView;
    /**
     * The array from the last non-empty load, in the same order as the adapter rows and the first
     * value of each IntPair.
     */
    private AddressItem[] addresses;

    AddButtonListener addButtonListener = new AddButtonListener();
    /**
     * Taken from the token of the last successful load and passed to every detail screen started
     * here; it is null until a load returns.
     */
    String qtoken;
    /**
     * Index of the address that gets marked default in choose mode. It starts from the pos
     * argument and is moved by selectLast or selectByIndex.
     */
    private int position = 0;
    private int type = 0;
    /**
     * These selection flags are set from the detail screen's result before a reload and read by
     * onAddressesLoaded.
     */
    private boolean selectLast = false;
    private boolean selectByIndex = false;
    private int selectedIndex = -1;

    BaseListAdapter adapter;

    private final class AddButtonListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            switch (v.getId()) {
                case R.id.txt_right_btn:
                    // op 0 with no address and index -1 opens the empty add form.
                    MyAddressDetailActivity.startForResult(MyAddressListFragment.this.getActivity(), qtoken,
                            0, null, -1);
                    break;
                default:
                    break;
            }
        }

    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view, final int position,
                final long id) {

            // Only type 0 attaches this listener; op 1 edits the tapped address with the delete
            // row shown.
            MyAddressDetailActivity.startForResult(MyAddressListFragment.this.getActivity(), qtoken,
                    1, addresses[position], position);

        }

    }

    RelativeLayout emptyLayout;

    private void loadAddresses() {
        showLoading();
        final AddressRequest request = new AddressRequest(getActivity());
        request.setListener(new ResultListener() {
            @Override
            public final void onResult(final HttpRequestTask task, final Object result) {
                // The loading view is replaced before the outcome is checked, so a failure
                // switches from content to the error view.
                showContent();
                if (task.resultCode != 0) {
                    showError();
                } else {
                    if (true) {
                        // Old rows are cleared on every successful reply before new ones are
                        // added, so a reload does not duplicate entries.
                        if (adapter != null) {
                            adapter.clear();
                        }
                    }
                    if (result != null) {
                        final AddressList list = (AddressList) result;
                        onAddressesLoaded(list);
                        // The reply's token replaces qtoken, and the add button appears in the top
                        // bar only after a successful load while the fragment is attached.
                        qtoken = list.token;
                        if (isAdded()) {
                            final TopBarActivity activity = (TopBarActivity) getActivity();
                            activity.setRightIcon(R.drawable.my_address_add);
                            activity.setRightClickListener(addButtonListener);
                        }

                    }
                    // The empty view shows whenever no rows were added, including when the reply
                    // body was null.
                    emptyLayout.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
        request.execute();
    }

    @Override
    public final void retry() {
        loadAddresses();
    }

    /**
     * Returns early when the fragment is detached. A null or empty array leaves the adapter empty
     * and sets no activity result.
     */
    protected final void onAddressesLoaded(final AddressList list) {
        if (!isAdded() || list == null) {
            return;
        }
        addresses = list.addresses;
        if ((addresses != null) && (addresses.length != 0)) {
            // Both selections post an AddressBundle and move position. For example, with three
            // addresses and selectLast set, index 2 is posted and position becomes 2.
            if (selectLast) {
                final int index = addresses.length - 1;
                EventBus.getDefault().post(
                        new AddressBundle().setItems(addresses).setIndex(index));
                position = index;
            }
            if (selectByIndex) {
                final int index = selectedIndex;
                EventBus.getDefault().post(
                        new AddressBundle().setItems(addresses).setIndex(index));
                position = selectedIndex;
            }
            // Clears every default flag and then sets one: the only address, or the one at
            // position. For example, position 1 with three addresses marks only addresses[1].
            if (type == 1) {// 下单选择地址后
                for (int i = 0; i < addresses.length; i++) {
                    addresses[i].isDefault = false;
                }
                if (addresses.length == 1) {
                    addresses[0].isDefault = true;
                } else {
                    addresses[position].isDefault = true;
                }
            }
            final Intent intent = new Intent();
            intent.putExtra("address", addresses);
            getActivity().setResult(222, intent);
            adapter.addAll(addresses);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final String dbg = new StringBuilder().append("onActivityResult: requestCode=").append(requestCode).append(
                ", resultCode=")
                .append(resultCode).append(", data=").append(data).toString();
        // For request code 1 the list always reloads. In choose mode the result code first picks
        // the selection: 3 selects the last entry, RESULT_CANCELED keeps the current position, and
        // any other code selects the returned index.
        switch (requestCode) {
            case 1:
                if (type == 1) {
                    if (resultCode == 3) {
                        // a new address was added
                        selectLast = true;
                        selectByIndex = false;
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        selectLast = false;
                        selectByIndex = false;
                    } else {
                        selectLast = false;
                        selectByIndex = true;
                        selectedIndex = data.getIntExtra("index", -1);
                    }
                }
                loadAddresses();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            type = args.getInt("type");
            position = args.getInt("pos");
        }
        // Stays registered until onDestroy, so IntPair events are delivered even while the view is
        // not present.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_my_address, container, false);
        listView = (ListView) view.findViewById(R.id.list_my_address);
        // Type 1 sets no item click listener, and selection in that mode is handled by
        // onEventMainThread.
        if (type == 0) {
            adapter = new AddressListAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ItemClickListener());
        } else if (type == 1) {
            adapter = new AddressChooseAdapter(getActivity());
            listView.setAdapter(adapter);
        }
        emptyLayout = (RelativeLayout) view.findViewById(R.id.rlt_empty);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A second value of 0 opens the address at the first value for editing with op 2, which hides
     * the delete row. A second value of 1 marks that address as the only default, posts it as the
     * selection and closes the screen. For example, (2, 1) with four addresses leaves only
     * addresses[2] marked default.
     */
    public void onEventMainThread(final IntPair msg) {
        if (msg.getSecond() == 0) {
            MyAddressDetailActivity.startForResult(MyAddressListFragment.this.getActivity(), qtoken,
                    2, addresses[msg.getFirst()], msg.getFirst());
        }
        if (msg.getSecond() == 1) {
            for (int i = 0; i < addresses.length; i++) {
                if (i == msg.getFirst()) {
                    addresses[i].isDefault = true;
                } else {
                    addresses[i].isDefault = false;
                }
            }
            EventBus.getDefault().post(new AddressBundle().setItems(addresses).setIndex(
                    msg.getFirst()));
            getActivity().finish();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts once the views exist, because the reply fills the adapter and toggles
        // emptyLayout.
        loadAddresses();
    }
}
