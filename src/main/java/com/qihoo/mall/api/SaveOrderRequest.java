/*
 * Places the order through "shop/saveuserorder" with the shipping address, an optional sale code
 * and the invoice fields. Unlike most requests, it parses the reply itself: errno 0 and errno
 * 40001 both return the JSON object, with errno still inside for the caller to read. Other codes
 * show a toast. errno 1 gets no logout handling here.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.mall.address.AddressRepository;
import com.qihoo.mall.application.QihooMallApplication;
import com.qihoo.mall.model.AddressItem;
import com.qihoo.mall.util.MainHandler;

import java.util.Map;

import org.json.JSONObject;

public final class SaveOrderRequest extends ApiRequest {
    private int billType;
    private String billContent;
    private String saleCode;
    /**
     * Kept as its own field so that getParams can build an AddressRepository.
     */
    private Context context;
    private AddressItem address;

    public SaveOrderRequest(Context context, AddressItem address, String saleCode, int billType,
            String billContent) {
        super(context, "请求中", "请稍后");

        this.context = context;
        this.saleCode = saleCode;
        this.address = address;
        this.billType = billType;
        this.billContent = billContent;
    }

    @Override
    public final String requestGet() {
        return "shop/saveuserorder";
    }

    @Override
    public final Object parseResponse(final String content) {
        // Only a null body returns early; an empty string fails in the JSONObject constructor, is
        // caught, and gives null.
        if (content == null) {
            return null;
        }
        JSONObject json = null;
        try {
            JSONObject jsonObj = new JSONObject(content);
            int errno = jsonObj.optInt("errno");
            if (errno == 0 || errno == 40001) {
                json = jsonObj;
            } else {
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String errmsg = jsonObj.optString("errmsg");
                        Toast.makeText(QihooMallApplication.getInstance(), errmsg,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // Province, city and county are sent as names looked up by code, unlike the address
        // requests, which send codes. The address and each lookup result must be non-null, because
        // they are dereferenced directly.
        AddressRepository repository = new AddressRepository(this.context);
        params.put("province", repository.getProvince(address.provinceCode).name);
        params.put("city", repository.getCity(address.cityCode).name);
        params.put("county", repository.getDistrict(address.districtCode).name);
        params.put("address", address.address);
        params.put("postcode", address.postcode);
        params.put("realname", address.name);
        params.put("mobile", address.mobile);
        if (!TextUtils.isEmpty(saleCode)) { // 促销号
            params.put("salecode", saleCode);
        }
        // The invoice type is sent as decimal text, and the invoice content is sent as given.
        params.put("bill_type", billType + "");
        params.put("bill_content", billContent);
        return params;
    }

}
