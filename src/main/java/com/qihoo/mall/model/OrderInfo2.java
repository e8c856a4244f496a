/*
 * Parses an order's return and exchange data: its items, the reason choices for each request type,
 * and an optional coupon. OrderItem and ReasonOption are inner classes, so they need an OrderInfo2
 * instance and are built here inside the JSON constructor. The no-argument constructor leaves
 * every field at its default, with the arrays null. displayIndex and orderStatus are not read from
 * JSON and are left for callers to fill.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderInfo2 {

    public int           canReturn;         // 是否可申请退货
    public int           canChange;         // 是否可申请换货
    public String        orderId;           // 订单号
    public OrderItem[]   items;
    public ReasonOption[] returnReasons;
    public ReasonOption[] changeReasons;
    public CouponListResponse.CouponDetail coupon;
    public int isErp;                       // 是否走erp接口
    public String trackingCompany;
    public String trackingNo;

    public int displayIndex;
    public int orderStatus;

    public OrderInfo2() {
        super();
    }

    public OrderInfo2(JSONObject json) {
        isErp     = json.optInt("is_erp");
        orderId   = json.optString("order_id");
        canReturn = json.optInt("canreturn");
        canChange = json.optInt("canchange");
        // 订单商品
        JSONArray orderJsonArray = json.optJSONArray("item_info");
        // items stays null, not an empty array, when item_info is missing or empty.
        if (orderJsonArray != null && orderJsonArray.length() > 0) {
            items = new OrderItem[orderJsonArray.length()];
            for (int i = 0; i < orderJsonArray.length(); i++) {
                items[i] = new OrderItem(orderJsonArray.optJSONObject(i));
            }
        }
        // 退货理由及id，跳过第一项
        JSONArray returnReasonArray = json.optJSONArray("return_reason");
        // Needs at least two entries; with four entries, indexes 1 to 3 become returnReasons[0] to
        // [2], and one or zero entries leave the array null.
        if (returnReasonArray != null && returnReasonArray.length() > 1) {
            returnReasons = new ReasonOption[returnReasonArray.length() - 1];
            for (int i = 0; i < returnReasonArray.length() - 1; i++) {
                returnReasons[i] = new ReasonOption(returnReasonArray.optJSONObject(i + 1));
            }
        }
        JSONArray changeReasonArray = json.optJSONArray("change_reason");
         // 换货理由及id，跳过第一项
        if (changeReasonArray != null && changeReasonArray.length() > 1) {
            // Uses the same offset as the return reasons: changeReasons[i] comes from
            // change_reason[i + 1].
            changeReasons = new ReasonOption[changeReasonArray.length() - 1];
            for (int i = 0; i < changeReasonArray.length() - 1; i++) {
                changeReasons[i] = new ReasonOption(changeReasonArray.optJSONObject(i + 1));
            }
        }
        // 优惠券内容
        try {
            // getJSONObject throws when coupon_info is missing or not an object; the catch logs it
            // and coupon stays null.
            JSONObject reasonObject = json.getJSONObject("coupon_info");
            if(reasonObject!=null){
                coupon = new CouponListResponse.CouponDetail(reasonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final class OrderItem {

        public String   itemId;          //商品ID
        public String   title;           //商品标题
        public String   img;             //商品图片
        public String   descs;           //商品属性描述
        public int      itemNum;         //商品数量
        public int      remainNum;
        public int      originalRemainNum;  // remainNum 的初始值
        public boolean  selected;

        public OrderItem(JSONObject json) {
            itemId          = json.optString("item_id");
            title           = json.optString("title");
            itemNum         = json.optInt("item_num");
            remainNum       = json.optInt("remain_num");
            img             = json.optString("img");
            descs           = json.optString("descs");
            // Copied after remainNum is read, so both start equal and later edits to remainNum can
            // be checked against it.
            originalRemainNum = remainNum;
        }

    }

    public final class ReasonOption {

        public int      reasonId;
        public String reasonText;

        public ReasonOption(JSONObject json) {
            reasonId          = json.optInt("id");
            reasonText        = json.optString("v");
        }

        /**
         * Returns only the text, so anything that displays the option through toString shows the
         * reason, not its id.
         */
        @Override
        public final String toString() {
            return reasonText;
        }
    }
}
