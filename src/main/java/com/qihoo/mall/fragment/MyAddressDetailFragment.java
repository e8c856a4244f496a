/*
 * Shows a form for one delivery address and sends it to the server as an add, an edit, an
 * order-address update or a delete. The op argument chooses which of these the save button does.
 * onCreate reads the Bundle built by newInstance, and onCreateView creates a fresh editAddress,
 * copies the passed address's area codes and names into it and fills the form. Choosing an area
 * opens AddressSetActivity, and onActivityResult writes the picked codes, plus names looked up
 * locally, into editAddress. On save, validateInput copies the trimmed fields into editAddress
 * before any request is built, and each request's listener shows a toast and, on success, sets an
 * activity result or posts an event before finishing the activity.
 */
package com.qihoo.mall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.AddressSetActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.address.AddressRepository;
import com.qihoo.mall.api.AddAddressRequest;
import com.qihoo.mall.api.DeleteAddressRequest;
import com.qihoo.mall.api.EditAddressRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.HttpRequestTask.ResultListener;
import com.qihoo.mall.api.UpdateAddressRequest;
import com.qihoo.mall.holder.AddressHolder;
import com.qihoo.mall.model.AddressItem;
import com.qihoo.mall.view.CommonDialog;

import de.greenrobot.event.EventBus;

/**
 * 收货地址详情/编辑页面。
 */
public class MyAddressDetailFragment extends Fragment {

    /**
     * The arguments go in a Bundle so they come back if the fragment is recreated. op selects what
     * the save button does: 0 adds, 1 and 2 edit, 3 updates an order's address. index is the
     * address position handed back in the result.
     */
    public static MyAddressDetailFragment newInstance(
            final String orderId, final String qtoken, final int op, final Parcelable address, final int index) {
        final MyAddressDetailFragment fragment = new MyAddressDetailFragment();
        final Bundle args = new Bundle();
        args.putString("qtoken", qtoken);
        args.putInt("op", op);
        args.putParcelable("address", address);
        args.putInt("index", index);
        // Only the op 3 request reads orderId, but it is always stored so every op gets the same
        // argument set.
        args.putString("order_id", orderId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read once in onCreate. It decides both which request the save button sends and whether
     * onCreateView shows the delete row.
     */
    private int op;
    private String qtoken;
    /**
     * Passed back unchanged with a successful edit, so the list can select that row again after it
     * reloads.
     */
    int index;
    private String orderId;

    /**
     * These hold the trimmed form values from the last validateInput call and are overwritten on
     * every save attempt.
     */
    private String name;
    private String area;
    private String detailAddress;
    private String phone;
    private String postCode;
    /**
     * The address from the arguments, or null when the form opens empty; its id keys the edit and
     * delete requests.
     */
    private AddressItem addressItem;
    private TextView pcdText;
    private EditText nameEdit;
    private EditText addressEdit;
    private EditText phoneEdit;
    private EditText postEdit;
    private LinearLayout pcdLayout;
    private LinearLayout deleteLayout;

    /**
     * Made in onCreateView and used there to turn the passed address's area codes into display
     * names.
     */
    private AddressRepository areaDao;// 地区
    /**
     * The object every add, edit and update request sends. Its area fields are set in onCreateView
     * and onActivityResult, and the rest are set by validateInput just before sending.
     */
    AddressItem editAddress;

    /**
     * It is public, and onCreateView attaches it only to the area row and the delete row. The
     * txt_right_btn save case runs when it is attached to that view from outside this fragment.
     */
    public ButtonClickListener clickListener = new ButtonClickListener();

    public final class ButtonClickListener implements View.OnClickListener {

        @Override
        public final void onClick(final View v) {
            switch (v.getId()) {
                case R.id.txt_right_btn:
                    switch (op) {
                        case 0: // add a new address
                            // validateInput shows its own toast when it fails, so a false result
                            // ends the click with nothing sent.
                            if (validateInput()) {
                                final AddAddressRequest request = new AddAddressRequest(
                                        getActivity(), qtoken, editAddress);
                                request.setListener(new ResultListener() {
                                    @Override
                                    public final void onResult(final HttpRequestTask task, final Object result) {
                                        // The reply can arrive after the fragment is detached;
                                        // getActivity() then returns null and the reply is
                                        // ignored.
                                        if (getActivity() != null) {
                                            // A nonzero result code and a null body both count as
                                            // failure and get the same toast.
                                            if (task.resultCode != 0) {
                                                Toast.makeText(getActivity(), R.string.my_address_detail_toast_add_fail,
                                                        Toast.LENGTH_SHORT).show();
                                            } else if (result == null) {
                                                Toast.makeText(getActivity(), R.string.my_address_detail_toast_add_fail,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                // Result code 3 tells the list that an address was
                                                // added; in choose mode the list then selects the
                                                // last entry after reloading.
                                                Toast.makeText(getActivity(),
                                                        R.string.my_address_detail_toast_add_success,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                // 返回到收货地址列表
                                                getActivity().setResult(3);
                                                getActivity().finish();
                                            }
                                        }
                                    }
                                });
                                request.execute();
                            }
                            break;
                        case 1: // edit an existing address
                        case 2:
                            if (validateInput()) {
                                // The edit is keyed by the server id of the passed address, not by
                                // index, which is only echoed back in the result.
                                final EditAddressRequest request = new EditAddressRequest(
                                        getActivity(), qtoken, editAddress, addressItem.id);
                                request.setListener(new ResultListener() {
                                    @Override
                                    public final void onResult(final HttpRequestTask task, final Object result) {
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        if (task.resultCode != 0) {
                                            Toast.makeText(
                                                    getActivity(), R.string.my_address_detail_toast_edit_fail,
                                                    Toast.LENGTH_SHORT).show();
                                        } else if (result == null) {
                                            Toast.makeText(getActivity(), R.string.my_address_detail_toast_edit_fail,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.my_address_detail_toast_edit_success,
                                                    Toast.LENGTH_SHORT).show();
                                            // Any result code other than 3 or RESULT_CANCELED
                                            // makes the list in choose mode read this index and
                                            // select that row after reloading.
                                            getActivity().setResult(4, new Intent().putExtra("index", index));
                                            getActivity().finish();
                                        }
                                    }
                                });
                                request.execute();

                            }
                            break;
                        case 3: // update the address of an order
                            if (validateInput()) {
                                // Only orderId, the token and the form data are sent; this request
                                // carries no address id.
                                final UpdateAddressRequest request = new UpdateAddressRequest(
                                        getActivity(), orderId, qtoken, editAddress);
                                request.setListener(new ResultListener() {
                                    @Override
                                    public void onResult(final HttpRequestTask task, final Object result) {
                                        if (getActivity() != null) {
                                            if (task.resultCode != 0) {
                                                Toast.makeText(
                                                        getActivity(), R.string.my_address_detail_toast_edit_fail,
                                                        Toast.LENGTH_SHORT).show();
                                            } else if (result == null) {
                                                Toast.makeText(getActivity(),
                                                        R.string.my_address_detail_toast_edit_fail,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getActivity(),
                                                        R.string.my_address_detail_toast_edit_success,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                // No activity result is set on this path; the edited
                                                // address reaches subscribers as an AddressHolder
                                                // event on the default EventBus.
                                                EventBus.getDefault().post(
                                                        new AddressHolder(editAddress));
                                                getActivity().finish();
                                            }
                                        }
                                    }
                                });
                                request.execute();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.llt_pcd:
                    // Opens the area picker, whose chosen area comes back through
                    // onActivityResult.
                    AddressSetActivity.start(MyAddressDetailFragment.this);
                    break;
                case R.id.llt_delete:
                    // Asks for confirmation first: only the positive button calls deleteAddress,
                    // and the negative button's handler does nothing.
                    new CommonDialog.CommonDialogBuilder(getActivity()).setTitle(
                            R.string.my_address_detail_delete_dialog_title).setMessage(R.string.my_address_detail_delete_dialog_message)
                            .setPositiveButton(R.string.my_address_detail_delete_dialog_positive_btn,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(final DialogInterface dialog, final int which) {
                                            deleteAddress();
                                        }
                                    })
                                    .setNegativeButton(R.string.my_address_detail_delete_dialog_negative_btn,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(final DialogInterface dialog,
                                                        final int which) {
                                                }
                                            }).show();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Shows a long, centred toast when a record from the local area database has an empty name.
     * Each area level found for the address is checked separately, so one address can raise up to
     * three toasts.
     */
    private void warnIfNotCompat(final AddressItem item) {
        if (TextUtils.isEmpty(item.name)) {
            final Context context = getActivity();
            final Toast toast = Toast.makeText(context, context
                    .getString(R.string.my_address_toast_not_compat), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Checks the fields in the order name, area, detail, phone, then phone length, and shows a
     * toast for the first one that fails. Only when every check passes does it copy the values
     * into editAddress and return true. For example, phone "1380013" (7 characters) fails the
     * 11-character check, while an empty postcode is accepted.
     */
    private boolean validateInput() {
        // Values are trimmed first, so a field holding only spaces counts as empty.
        name = nameEdit.getText().toString().trim();
        area = pcdText.getText().toString().trim();
        detailAddress = addressEdit.getText().toString().trim();
        phone = phoneEdit.getText().toString().trim();
        postCode = postEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), R.string.my_address_detail_toast_name_empty, Toast.LENGTH_SHORT)
                    .show();
        } else if (TextUtils.isEmpty(area)) {
            Toast.makeText(getActivity(), R.string.my_address_detail_toast_address_empty, Toast.LENGTH_SHORT)
                    .show();
        } else if (TextUtils.isEmpty(detailAddress)) {
            Toast.makeText(getActivity(), R.string.my_address_detail_toast_address_detail_empty,
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), R.string.my_address_detail_toast_phone_empty, Toast.LENGTH_SHORT)
                    .show();
        } else if (phone.length() < 11) {
            Toast.makeText(getActivity(), R.string.my_address_detail_toast_phone_illegal,
                    Toast.LENGTH_SHORT).show();
        } else {
            editAddress.name = name;
            editAddress.detail = detailAddress;
            // The area part is the displayed text, so it comes from the picker or from the name
            // lookup in onCreateView. For example, area "P C D" and detail "No. 5" give "P C D No.
            // 5".
            editAddress.address = area + " " + detailAddress;
            editAddress.mobile = phone;
            editAddress.postcode = postCode;
            return true;
        }
        return false;
    }

    /**
     * Deletes by the address's own id. On success, result 5 returns to the list.
     */
    public final void deleteAddress() {
        // Called from the delete dialog's positive button, and it uses the server id of the passed
        // address.
        final DeleteAddressRequest request = new DeleteAddressRequest(
                getActivity(), qtoken, addressItem.id);
        request.setListener(new ResultListener() {
            @Override
            public void onResult(final HttpRequestTask task, final Object result) {
                if (getActivity() == null) {
                    return;
                }
                if (task.resultCode != 0) {
                    Toast.makeText(getActivity(),
                            R.string.my_address_detail_toast_delete_fail, Toast.LENGTH_SHORT)
                            .show();
                } else if (result == null) {
                    Toast.makeText(getActivity(), R.string.my_address_detail_toast_delete_fail,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.my_address_detail_toast_delete_success, Toast.LENGTH_SHORT)
                            .show();
                    // Result code 5 marks a deletion for the calling list, which reloads
                    // afterwards.
                    getActivity().setResult(5);
                    getActivity().finish();
                }

            }
        });
        request.execute();

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves editAddress and the area text as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: // area picked in AddressSetActivity
                    final AddressItem item = data.getParcelableExtra("address");
                    new StringBuilder().append(item.provinceCode).append(" ").append(item.cityCode).append(" ")
                    .append(item.districtCode).append(" ").append(item.detail).append(item.address).
                    toString();
                    // Only the three codes are taken from the picked item, and the names are read
                    // again from the local area repository by those codes.
                    editAddress.provinceCode = item.provinceCode;
                    editAddress.cityCode = item.cityCode;
                    editAddress.districtCode = item.districtCode;
                    final AddressRepository repository = new AddressRepository(getActivity());
                    editAddress.provinceName = repository.getProvince(editAddress.provinceCode)
                            .name;
                    editAddress.cityName = repository.getCity(editAddress.cityCode).name;
                    editAddress.districtName = repository
                            .getDistrict(editAddress.districtCode).name;
                    // This text is what validateInput later checks and joins into address.
                    pcdText.setText(item.address);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // All arguments are read here, before onCreateView needs op and addressItem. With no
        // arguments, op stays 0 and addressItem stays null, so the form opens empty in add mode.
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            qtoken = args.getString("qtoken");
            op = args.getInt("op");
            addressItem = args.getParcelable("address");
            index = args.getInt("index");
            orderId = args.getString("order_id");
            if (addressItem != null) {
                final String dbgString = new StringBuffer().append("qtoken:").append(qtoken).append(", op:").append(op).
                        append(", addressItem:").append(addressItem).append(", index:").append(index).append(", ").
                        append("province:").append(addressItem.provinceCode).append(
                                ", city:").append(addressItem.cityCode).append(", country:").append(
                                        addressItem.districtCode).toString();

            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_my_address_detail, container, false);
        areaDao = new AddressRepository(getActivity());
        // A new editAddress is made each time the view is created. Only the area codes and names
        // are copied from the passed address; the other fields are filled from the form later by
        // validateInput.
        editAddress = new AddressItem();

        if (addressItem != null) {
            editAddress.provinceCode = addressItem.provinceCode;
            editAddress.cityCode = addressItem.cityCode;
            editAddress.districtCode = addressItem.districtCode;
            editAddress.provinceName = addressItem.provinceName;
            editAddress.cityName = addressItem.cityName;
            editAddress.districtName = addressItem.districtName;
        }

        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        pcdLayout = (LinearLayout) view.findViewById(R.id.llt_pcd);
        pcdText = (TextView) view.findViewById(R.id.txt_pcd);
        addressEdit = (EditText) view.findViewById(R.id.edt_address);
        phoneEdit = (EditText) view.findViewById(R.id.edt_phone);
        postEdit = (EditText) view.findViewById(R.id.edt_post);
        deleteLayout = (LinearLayout) view.findViewById(R.id.llt_delete);

        pcdLayout.setOnClickListener(clickListener);
        deleteLayout.setOnClickListener(clickListener);

        // op 1 shows the delete row, and ops 0, 2 and 3 hide it; any other op keeps the layout's
        // own visibility.
        if (op == 1) {
            deleteLayout.setVisibility(View.VISIBLE);
        }
        if (op == 0 || op == 2 ||
                op == 3) {
            deleteLayout.setVisibility(View.GONE);
        }

        if (addressItem != null) {
            nameEdit.setText(addressItem.name);
            final StringBuffer local = new StringBuffer();
            AddressItem sub = null;
            // Type 0 builds the area text from codes in the local database and skips any level
            // that is not found; type 1 uses the names stored on the address. Three found levels
            // give "P C D" with no trailing space, while type 1 gives "P C D " with one. Any other
            // type leaves the area text empty until an area is picked.
            if (addressItem.addressType == 0) {
                // area names resolved from the local area database
                sub = areaDao.getProvince(addressItem.provinceCode);
                if (sub != null) {
                    warnIfNotCompat(sub);
                    local.append(sub.name).append(" ");
                }
                sub = areaDao.getCity(addressItem.cityCode);
                if (sub != null) {
                    warnIfNotCompat(sub);
                    local.append(sub.name).append(" ");
                }
                sub = areaDao.getDistrict(addressItem.districtCode);
                if (sub != null) {
                    warnIfNotCompat(sub);
                    local.append(sub.name);
                }
            } else if (addressItem.addressType == 1) {
                local.append(addressItem.provinceName).append(" ");
                local.append(addressItem.cityName).append(" ");
                local.append(addressItem.districtName).append(" ");
            }
            pcdText.setText(local.toString());
            addressEdit.setText(addressItem.detail);
            phoneEdit.setText(addressItem.mobile);
            postEdit.setText(addressItem.postcode);
        } else {
            // With no address passed, every field starts blank.
            nameEdit.setText("");
            pcdText.setText("");
            addressEdit.setText("");
            phoneEdit.setText("");
            postEdit.setText("");
        }

        return view;
    }
}
