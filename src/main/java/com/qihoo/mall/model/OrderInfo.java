package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单详情
 */
public final class OrderInfo {

    public   String tips;
    public   String orderId;
    public   String id;
    public   int orderStatus;
    public   String statusMsg;
    public   long orderTime;
    public   String realname;//收货人
    public   String mobile;//电话
    public   String address;//地址
    public   String postcode;
    public   String payAt;
    public   String billType;//发票类型
    public   String oriPrice;//原价
    public   String recAmount;//实收款
    public   String priceExpress;//运费
    public   String discountAmount;//折扣
    public   String token;
    /**
     * These flags are ints, 0 when missing; canModify is also copied into addressItem.
     */
    public   int canReturnChange;
    public   int canFinishOrder;
    public   int canModify;
    public   TodoItem[] todos;
    public   String expressCompany;
    public   String expressNo;
    public   SubItem[] subItems;

    public AddressItem addressItem ;    // 收货地址，含新地址
    public BillInfo billInfo;       // 新发票
    public CouponListResponse.CouponDetail couponInfo;    // 优惠券


    public OrderInfo(JSONObject json) {
        tips = json.optString("tips");
        orderId = json.optString("order_id");
        id = json.optString("id");
        orderStatus = json.optInt("order_status");
        statusMsg = json.optString("status_msg");
        orderTime = json.optLong("order_time");
        realname = json.optString("realname");
        mobile = json.optString("mobile");
        address = json.optString("address");
        postcode = json.optString("postcode");
        payAt = json.optString("pay_at");
        billType = json.optString("bill_type");
        oriPrice = json.optString("ori_price");
        recAmount = json.optString("rec_amount");
        priceExpress = json.optString("price_express");
        discountAmount = json.optString("discount_amount");
        token = json.optString("token");
        canReturnChange = json.optInt("can_return_change");
        canFinishOrder = json.optInt("can_finish_order");
        canModify = json.optInt("can_modify");
        JSONArray arr1 = json.optJSONArray("todo");
        todos = new TodoItem[arr1 == null ? 0 : arr1.length()];
        for (int i = 0; i < todos.length; i++) {
            todos[i] = new TodoItem(arr1.optJSONObject(i));
        }
        expressCompany = json.optString("express_company");
        expressNo = json.optString("express_no");
        JSONArray arr3 = json.optJSONArray("sub_item");
        // subItems stays null when "sub_item" is missing or empty.
        if (arr3 != null && arr3.length() > 0) {
            subItems = new SubItem[arr3.length()];
            for (int i = 0; i < subItems.length; i++) {
                subItems[i] = new SubItem(arr3.optJSONObject(i));
            }
        }

        // Built from the top-level fields first; new_address below overwrites province, city,
        // county and address, and marks the area as given by names.
        addressItem = new AddressItem();
        // This is the same top-level "address" text held in the address field, until new_address
        // replaces it.
        addressItem.address = json.optString("address");
        addressItem.canModify = canModify;
        addressItem.name = realname;
        addressItem.mobile = mobile;
        addressItem.postcode = postcode;

        // 字段缺失或不是JSON对象时跳过
        try {
            // getJSONObject throws JSONException when "new_address" is missing or is not an
            // object, and the catch below then leaves addressItem with the top-level values only.
            JSONObject new_address = json.getJSONObject("new_address");
            if (new_address != null) {
                addressItem.provinceName = new_address.optString("province");
                addressItem.cityName = new_address.optString("city");
                addressItem.districtName = new_address.optString("county");
                addressItem.address = new_address.optString("address");
                // Set only on this path, so only orders carrying new_address get addressType 1
                // here.
                addressItem.addressType = 1;
                // The street is what follows the area names in the whole address.
                String area = addressItem.provinceName + " " + addressItem.cityName + " " + addressItem.districtName + " ";
                // Example: province "P", city "C", county "D" and address "P C D 12 Road" give
                // area "P C D " and detail "12 Road"; an address that does not start with area,
                // such as "12 Road", is kept whole.
                addressItem.detail = addressItem.address.startsWith(area) ? addressItem.address.substring(area.length()) : addressItem.address;
            }
        } catch (Exception e) {
            // Printing the stack trace is the only handling; parsing goes on with the next object.
            e.printStackTrace();
        }
        try {
            // Same pattern: a missing "new_bill" throws, is caught, and billInfo stays null.
            JSONObject new_bill = json.getJSONObject("new_bill");
            if (new_bill != null) {
                billInfo = new BillInfo(new_bill);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject coupon_info = json.getJSONObject("coupon_info");
            if (coupon_info != null) {
                // CouponDetail is static, so it is built without a CouponListResponse instance,
                // and its constructor also fills saleRule.
                couponInfo = new CouponListResponse.CouponDetail(coupon_info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 待办操作
     */
    public final class TodoItem {
        public int todo;//编号
        public String msg;//描述
        public int color;//颜色

        public TodoItem(JSONObject json) {
            todo = json.optInt("todo");
            msg = json.optString("msg");
            color = json.optInt("color");
        }
    }

    /**
     * 订单的子项
     */
    public final class SubItem {
        public String itemId;
        public String itemCount;
        public String itemPrice;
        public String itemTotal;
        public String unit;
        public String url;
        public String title;
        public String img;

        /**
         * Every sub-item field, counts and prices included, stays text and is "" when missing.
         */
        public SubItem(JSONObject json) {
            itemId = json.optString("item_id");
            itemCount = json.optString("item_count");
            itemPrice = json.optString("item_price");
            itemTotal = json.optString("item_total");
            unit = json.optString("unit");
            url = json.optString("url");
            title = json.optString("title");
            img = json.optString("img");
        }
    }

}
