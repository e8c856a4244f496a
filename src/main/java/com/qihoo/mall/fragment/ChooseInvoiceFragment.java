/*
 * Lets the user pick an invoice kind for an order (none, personal or company) and save it.
 * Arguments read in onCreate set the mode before onCreateView builds the view; in mode 2 the view
 * is preset from the passed bill. Each click on a choice button sets selectedType and restyles the
 * buttons through selectButton. Save turns the choice into a code and a text, and checks the
 * company name. Mode 2 sends that pair to the server before closing, and mode 1 posts it on the
 * EventBus and closes.
 */
package com.qihoo.mall.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.qihoo.mall.R;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.UpdateBillRequest;
import com.qihoo.mall.holder.BillHolder;
import com.qihoo.mall.holder.ItemInfo;
import com.qihoo.mall.model.BillInfo;

import de.greenrobot.event.EventBus;

public class ChooseInvoiceFragment extends Fragment implements View.OnClickListener {
    public static ChooseInvoiceFragment newInstance() {
        return new ChooseInvoiceFragment();
    }

    private View rootView;
    private Button noInvoiceButton, personalButton, companyButton, saveButton;
    private EditText companyEdit;
    private String token, orderId;
    private BillInfo billInfo;
    /**
     * type picks the save path (1 posts locally, 2 updates the server) and stays 1 when no
     * arguments are given; selectedType is the code sent on save: 0 none, 1 personal, 2 company.
     */
    private int type = 1, selectedType = 0;

    /**
     * Restyles all three choice buttons so only the one whose id equals selected looks pressed; an
     * id outside the three leaves every button in the normal style. It reads from rootView, so it
     * only works after onCreateView has run.
     */
    private void selectButton(int selected) {

        int[] ids = new int[]{R.id.bthNoInvoice, R.id.bthInvoicePersonal, R.id.bthInvoiceCompany};

        for (int i : ids) {
            Button button = (Button) rootView.findViewById(i);
            if (i == selected) {
                button.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.shape_choose_invoice_btn_pressed));
                button.setTextColor(Color.WHITE);
            } else {
                button.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.shape_choose_invoice_btn_normal));
                button.setTextColor(Color.BLACK);
            }
        }

    }

    @Override
    public void onClick(View view) {

        String content;

        switch (view.getId()) {
            case R.id.bthNoInvoice:
                selectedType = 0;
                selectButton(view.getId());
                companyEdit.setVisibility(View.GONE);
                break;
            case R.id.bthInvoicePersonal:
                selectedType = 1;
                selectButton(view.getId());
                companyEdit.setVisibility(View.GONE);
                break;
            case R.id.bthInvoiceCompany:
                selectedType = 2;
                selectButton(view.getId());
                companyEdit.setVisibility(View.VISIBLE);
                break;
            case R.id.bthSave:
                // The field is read for every choice, but only a company choice keeps the typed
                // text; the branches below replace it for the other two.
                content = companyEdit.getText().toString().trim();

                if (selectedType == 2) {
                    if (content == null || content.length() == 0) {
                        Toast.makeText(getActivity(), "请输入公司名称", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A trimmed name such as "AB" (length 2) is rejected here and the screen stays
                    // open, while a name of three or more characters passes.
                    if (content.length() < 3) {
                        Toast.makeText(getActivity(), "请输入正确的公司名称", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Fixed labels replace the field text, so a company name typed before switching to
                // personal or none is not sent.
                if (selectedType == 1) {
                    content = "个人";
                }

                if (selectedType == 0){
                    content = "无";
                }

                if (type == 2) {
                    // Existing order: send the new invoice to the server
                    BillInfo info = new BillInfo(selectedType, content);

                    // The holder wraps the same BillInfo that is sent, so listeners receive
                    // exactly what the server accepted.
                    final BillHolder billHolder = new BillHolder(info);

                    UpdateBillRequest updateBillRequest = new UpdateBillRequest(this.getActivity(), orderId, token, info);
                    updateBillRequest.setListener(new HttpRequestTask.ResultListener() {
                        @Override
                        public void onResult(HttpRequestTask task, Object data) {

                            // The reply can arrive after the fragment is detached, when there is
                            // no activity to show a toast in or to finish.
                            if (getActivity() == null) {
                                return;
                            }

                            // A non-zero result code and a null payload both count as failure and
                            // leave the screen open so the user can save again.
                            if (task.resultCode != 0) {
                                Toast.makeText(ChooseInvoiceFragment.this.getActivity(), R.string.my_address_detail_toast_edit_fail, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (data == null) {
                                Toast.makeText(ChooseInvoiceFragment.this.getActivity(), R.string.my_address_detail_toast_edit_fail, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ChooseInvoiceFragment.this.getActivity(), R.string.my_address_detail_toast_edit_success, Toast.LENGTH_SHORT).show();
                                // The event is posted before finishing so subscribers receive the
                                // new bill as the screen closes.
                                EventBus.getDefault().post(billHolder);
                                getActivity().finish();
                            }
                        }
                    }).execute();
                } else if (type == 1) {
                    // New order: hand the choice back through the event bus
                    ItemInfo item = new ItemInfo();
                    // setCode returns the item, which is why setName can be chained onto it.
                    item.setCode(selectedType).setName(content);
                    EventBus.getDefault().post(item);
                    getActivity().finish();
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: mode 1, and no token, order id or
        // bill.
        Bundle bundle = getArguments();
        if (bundle != null) {
            token = bundle.getString("token");
            orderId = bundle.getString("order_id");
            billInfo = bundle.getParcelable("bill_info");

            type = bundle.getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_choose_invoice, container, false);

        rootView = view;
        noInvoiceButton = (Button) view.findViewById(R.id.bthNoInvoice);
        personalButton = (Button) view.findViewById(R.id.bthInvoicePersonal);
        companyButton = (Button) view.findViewById(R.id.bthInvoiceCompany);
        saveButton = (Button) view.findViewById(R.id.bthSave);
        companyEdit = (EditText) view.findViewById(R.id.editTextCompany);

        noInvoiceButton.setOnClickListener(this);
        personalButton.setOnClickListener(this);
        companyButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Only mode 2 presets the choice from the passed bill. Bill type 0 sets selectedType but
        // calls no selectButton, so the buttons keep the look the layout gives them.
        if (type == 2) {
            selectedType = billInfo.billType;

            switch (billInfo.billType) {
                case 1:
                    selectButton(R.id.bthInvoicePersonal);
                    break;
                case 2:
                    selectButton(R.id.bthInvoiceCompany);
                    companyEdit.setVisibility(View.VISIBLE);
                    // Prefilling the old company name lets an unchanged save pass the length check
                    // whenever that name has three or more characters.
                    companyEdit.setText(billInfo.billContent);
                    break;
            }
        }

        return view;
    }
}
