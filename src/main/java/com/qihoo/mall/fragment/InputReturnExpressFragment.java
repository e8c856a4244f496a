/*
 * Collects a courier company and tracking number for a return and submits them to the server.
 * onCreate reads the request keys and the company list from the arguments. onCreateView builds a
 * drop-down popup listing those companies, and a pick fills the company text. Save checks both
 * fields, sends a SaveExpressRequest, and on a zero status posts the pair on the EventBus, shows
 * the server's message and closes the host activity. The popup list and the adapter both read
 * expressCompanies, so the arguments must be set before the view is created.
 */
package com.qihoo.mall.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.R;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.SaveExpressRequest;
import com.qihoo.mall.holder.StringPair;
import com.qihoo.mall.util.AppUtils;

import de.greenrobot.event.EventBus;

public class InputReturnExpressFragment extends Fragment implements View.OnClickListener {
    /**
     * Key passed as-is to SaveExpressRequest together with the return and pre-order ids below, all
     * read from the arguments in onCreate.
     */
    private String hstr;
    private String returnId;
    private String preOrderId;

    private RelativeLayout companyLayout;
    private TextView companyLabel;
    private Button saveButton;
    private EditText expressNoInput;

    TextView companyNameView;

    /**
     * Names shown in the popup; a list position indexes straight into this array, so the adapter
     * and the click listener must see the same array.
     */
    String[] expressCompanies;
    PopupWindow companyPopup;

    public static InputReturnExpressFragment newInstance() {
        InputReturnExpressFragment fragment = new InputReturnExpressFragment();
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bthSave:
                // The company is only ever set by picking from the popup, so an empty text means
                // nothing was chosen yet. The tracking number is trimmed, so input made only of
                // spaces counts as empty.
                String companyName = companyNameView.getText().toString();
                String expressNo = expressNoInput.getText().toString().trim();
                if (TextUtils.isEmpty(companyName)) {
                    Toast.makeText(getActivity(), "请输入快递公司名称", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(expressNo)) {
                    Toast.makeText(getActivity(), "请输入快递单号", Toast.LENGTH_SHORT).show();
                } else {
                    // The listener runs after the request finishes. By then the fragment may be
                    // detached, so each use of the activity below is guarded.
                    new SaveExpressRequest(getActivity(), hstr, returnId, preOrderId, companyName, expressNo)
                            .setListener(new HttpRequestTask.ResultListener() {
                                @Override
                                public void onResult(HttpRequestTask request, Object result) {
                                    // A null result, or a pair whose first value is non-zero, is
                                    // dropped without any message, and the user stays on this
                                    // screen.
                                    if (result != null) {
                                        Pair<Integer, Object> pair = (Pair<Integer, Object>) result;
                                        if (pair.first == 0) {
                                            // The event is posted before the activity check, so
                                            // subscribers get the saved company and number even if
                                            // the fragment is no longer attached.
                                            EventBus.getDefault().post(new StringPair(companyName, expressNo));
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), (CharSequence) pair.second, Toast.LENGTH_SHORT).show();
                                                getActivity().finish();
                                            }
                                        }
                                    }
                                }
                            }).execute();
                }
                break;
            case R.id.expressCompany:
                // Anchoring to the company text makes the list open just below it, to the right of
                // the label, which matches the width set in onCreateView.
                companyPopup.showAsDropDown(companyNameView);
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays null, including the company list the adapter reads.
        Bundle bd = getArguments();
        if (bd != null) {
            hstr = bd.getString("_HSTR");
            returnId = bd.getString("return_id");
            preOrderId = bd.getString("pre_order_id");
            expressCompanies = bd.getStringArray("express_company_list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_input_return_express, container, false);
        companyLayout = (RelativeLayout) view.findViewById(R.id.expressCompany);
        companyLabel = (TextView) view.findViewById(R.id.textViewCompanyLable);
        companyNameView = (TextView) view.findViewById(R.id.textViewCompany);
        saveButton = (Button) view.findViewById(R.id.bthSave);
        expressNoInput = (EditText) view.findViewById(R.id.editTextExpressNo);

        companyLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // The label has not been laid out yet. Measuring it with UNSPECIFIED specs gives its
        // natural width, where getMeasuredWidth would otherwise report 0.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        companyLabel.measure(w, h);

        View popupView = getActivity().getLayoutInflater().inflate(R.layout.choose_express_company, null, false);
        // The popup fills the space right of the label; for example, a 1080 px wide screen and a
        // 200 px label give an 880 px popup.
        companyPopup = new PopupWindow(popupView, AppUtils.getScreenWidth(getActivity()) - companyLabel.getMeasuredWidth() , ViewGroup.LayoutParams.WRAP_CONTENT, true);
        companyPopup.setOutsideTouchable(true);
        companyPopup.setFocusable(true);
        // A non-null background lets touches outside the popup, and the back key, dismiss it on
        // older platform versions.
        companyPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ListView listView = (ListView) popupView.findViewById(R.id.listExpressCompay);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (companyPopup != null && companyPopup.isShowing()) {
                    companyPopup.dismiss();
                }
                // The position maps directly to the array index because the adapter lists the
                // array in order with no headers.
                companyNameView.setText(expressCompanies[position]);
            }
        });
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return expressCompanies.length;
            }

            @Override
            public Object getItem(int position) {
                return expressCompanies[position];
            }

            @Override
            public long getItemId(int position) {
                // Ids are not used; the click listener works from the position only.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row keeps its holder in the view tag, so findViewById runs only when
                // a row is first inflated.
                ViewHolder holder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_address_set, null);
                    holder = new ViewHolder();
                    holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // A null entry leaves the row's text unchanged, so a recycled row would still show
                // the name it held before.
                String s = (String) getItem(position);
                if (s != null) {
                    holder.nameText.setText(s);
                }

                return convertView;
            }

            final class ViewHolder {
                TextView nameText;
            }
        });

        return view;
    }
}
