/*
 * Shows a selectable list of countries inside the login flow. On inflation it fills the list from
 * the JSON cached by CountryRepository. setController fetches the list over RPC when that cache is
 * empty, and onRpcResult parses and caches the reply. setController must come before
 * requestCountryList, because the request reads the controller's auth key and config. The adapter
 * reads the shared countries list directly, so each reload refills it in place and notifies the
 * adapter; tapping a row reports the country to the registered listener and then asks the
 * controller to go back.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.RpcTypes;
import com.qihoo360.accounts.api.rpc.RpcRequest;
import com.qihoo360.accounts.api.rpc.core.result.RpcResponseInfo;
import com.qihoo360.accounts.api.rpc.listener.RpcListener;
import com.qihoo360.accounts.ui.tools.CountryInfo;
import com.qihoo360.accounts.ui.tools.CountryRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountrySelectView extends LinearLayout implements RpcListener {

    private ListView listView;
    private TextView titleView;

    private List<CountryInfo> countries;
    private Context mContext;
    private CountryAdapter adapter;
    private LoginController controller;

    public CountrySelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContext = this.getContext();

        // The list object is kept for the view's lifetime because the adapter reads this same
        // instance; later loads only clear and refill it.
        if (countries == null) {
            countries = new ArrayList<CountryInfo>();
        }
        
        // The adapter is still null here, so loadCountries skips the notify and the adapter
        // created below reads the filled list; a parse failure is only printed and leaves the list
        // empty.
        try {
            loadCountries(CountryRepository.getCountries(getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        titleView = (TextView) findViewById(R.id.qihoo_accounts_top_title);
        titleView.setText(R.string.qihoo_accounts_select_countrys_top_title);

        listView = (ListView) findViewById(R.id.qihoo_accounts_select_country_list);
        adapter = new CountryAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Parses a JSON array of objects with state, zone and pattern strings into CountryInfo
     * entries. Everything goes into a temporary list first, so a missing key or bad element throws
     * before the shared list is touched and the previous contents stay shown.
     */
    private void loadCountries(String json) throws JSONException {
        List<CountryInfo> origin = new ArrayList<CountryInfo>();

        JSONArray ja = new JSONArray(json);
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            CountryInfo countryInfo =
                    new CountryInfo(jo.getString("state"), jo.getString("zone"), jo.getString("pattern"));
            origin.add(countryInfo);
        }

        countries.clear();
        countries.addAll(origin);

        // Null only during the first load in onFinishInflate.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private OnCountrySelectedListener listener;
    static final class ViewHolder {
        TextView countryNameView;
        TextView countryCodeView;
    }

    final class CountryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Object getItem(int position) {
            return countries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                		.inflate(R.layout.qihoo_accounts_country_item_view, parent, false);
                holder = new ViewHolder();
                holder.countryNameView = (TextView) convertView.findViewById(R.id.qihoo_accounts_country_name);
                holder.countryCodeView = (TextView) convertView.findViewById(R.id.qihoo_accounts_country_code);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CountryInfo country = countries.get(position);
            holder.countryNameView.setText(country.getName().trim());
            holder.countryCodeView.setText(country.getCode().trim());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional; going back happens whether or not one is set.
                    if (listener != null) {
                        listener.onCountrySelected(country);
                    }
                    controller.goBack();
                }
            });
            return convertView;
        }
    }

    public final void setListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    public final void setController(LoginController controller) {
        this.controller = controller;
        // Fetches only when nothing is cached; the reply arrives asynchronously in onRpcResult.
        if (TextUtils.isEmpty(CountryRepository.getCountries(getContext()))) {
            requestCountryList();
        }
    }

    public interface OnCountrySelectedListener {
        public void onCountrySelected(CountryInfo countryInfo);
    }

    public final void requestCountryList() {
        RpcRequest requestService = new RpcRequest(mContext.getApplicationContext(),
                controller.getAuthKey(),
                controller.getRequestConfig(),
                this);

        List<BasicNameValuePair> pData = new ArrayList<BasicNameValuePair>();
        pData.add(new BasicNameValuePair("language", getContext().getString(R.string.language)));
        // Asks for the state list in the language given by the app's language string resource, as
        // a plain string taken from the data field.
        requestService.request("CommonAccount.getStateList", pData, RpcTypes.ResponseType.RESPONSE_STRING, "data");
    }

    @Override
    public final void onRpcProgress(int process, int max, String rpcId) {

    }

    @Override
    public final void onRpcResult(RpcResponseInfo rpcResInfo) {
        String info = "rpcResInfo:" + rpcResInfo;
        String loadedJsonString = rpcResInfo.getResult();
        // The reply is cached only after it parses, so a malformed response neither replaces the
        // shown list nor overwrites the cache.
        try {
            loadCountries(loadedJsonString);
            CountryRepository.saveCountries(getContext(), loadedJsonString);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
