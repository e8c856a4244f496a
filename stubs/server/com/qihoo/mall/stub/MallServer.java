// Stand-in for the shop's API server (not to be had here): a small in-memory shop on 127.0.0.1
// that answers every path the app's request classes call, in the shapes their parsers read,
// computed from the requests. The app reaches it through the setting "mall.api".
package com.qihoo.mall.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps products, coupons, users, carts, orders and returns in memory for as long as the server
 * runs, starting from the four products and five coupons the constructor adds. Unlike a live shop,
 * nothing in its request handling moves an order from to-pay to to-send or to-receive. mobilePay
 * only returns pay data, so those later states are reached only by setting an Order's public
 * status field.
 */
public final class MallServer {
    /** The feedback signature's key, as the app signs with it. */
    static final String SIGN_KEY = "YOUR_SIGN_KEY";
    public static final int STATUS_TO_PAY = 0;
    public static final int STATUS_TO_SEND = 1;
    public static final int STATUS_TO_RECEIVE = 3;
    public static final int STATUS_DONE = 4;
    public static final int STATUS_CANCELLED = 5;
    private static final String[] STATUS_TEXT = {"待付款", "待发货", "", "待收货", "已完成", "已取消"};
    private static final String[] BILL_TEXT = {"不开发票", "个人", "公司"};
    /** The reasons a return can give, by their ids; 0 is the list's prompt. */
    private static final String[] REASONS = {"请选择", "质量问题", "不想要了"};
    static final byte[] PNG = png();

    /** One product: a sub-item of its group, which shares the group's pictures and texts. */
    public static final class Product {
        public final String id;
        public final String group;
        public final String title;
        public final double price;
        public final double marketPrice;
        public int stock;

        Product(String id, String group, String title, double price, double marketPrice, int stock) {
            this.id = id;
            this.group = group;
            this.title = title;
            this.price = price;
            this.marketPrice = marketPrice;
            this.stock = stock;
        }
    }

    public static final class Order {
        public final String id;
        public final String orderId;
        public final String token;
        public final long time = System.currentTimeMillis() / 1000;
        public final Map<String, Integer> lines;
        public JSONObject address;
        public int status = STATUS_TO_PAY;
        public int billType;
        public String billContent = "";
        public double discount;
        public String saleCode;

        Order(String id, Map<String, Integer> lines) {
            this.id = id;
            this.orderId = "2015" + id;
            this.token = "t" + id;
            this.lines = lines;
        }
    }

    /**
     * A coupon of the shop, or a sale code that is only typed in: it takes minus off an order whose
     * goods it is for (all goods when none are named) come to full or more, between start and end.
     */
    public static final class Coupon {
        public final String code;
        public final String title;
        public final int full;
        public final int minus;
        public final List<String> goods;
        public long start = System.currentTimeMillis() / 1000 - 86400;
        public long end = start + 31 * 86400;
        /** Listed among the user's coupons; a sale code is not. */
        public boolean held = true;
        public boolean used;

        Coupon(String code, String title, int full, int minus, String... goods) {
            this.code = code;
            this.title = title;
            this.full = full;
            this.minus = minus;
            this.goods = java.util.Arrays.asList(goods);
        }

        /** The state the coupon list is asked by: nostart, noused, uesd (the app's spelling) or expired. */
        String state() {
            long now = System.currentTimeMillis() / 1000;
            return used ? "uesd" : now < start ? "nostart" : now > end ? "expired" : "noused";
        }
    }

    /** What one user (known by the Q cookie) has. */
    public static final class User {
        public final Map<String, Integer> cart = new LinkedHashMap<String, Integer>();
        public final List<JSONObject> addresses = new ArrayList<JSONObject>();
        public final List<Order> orders = new ArrayList<Order>();
        public final List<JSONObject> returns = new ArrayList<JSONObject>();
        public boolean redBagClaimed;
    }

    /** What app/update answers: 0 no update, 1 a soft one, 2 a hard one. */
    public int updateType;
    /** The WeChat channel sale/mobilepay answers with: IPAY_WEIXIN or HEEPAY_WEIXIN. */
    public String weixinChannel = "IPAY_WEIXIN";
    final Map<String, Product> products = new LinkedHashMap<String, Product>();
    final Map<String, User> users = new HashMap<String, User>();
    /** The coupons and sale codes by their codes. */
    public final Map<String, Coupon> coupons = new LinkedHashMap<String, Coupon>();
    /** The feedback the app sent: content and contact. */
    public final List<String[]> feedback = new ArrayList<String[]>();
    /** The API calls received, in order: path and parameters. */
    public final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<String>();
    private final HttpServer server;
    private int nextId = 1;

    public MallServer() throws IOException {
        products.put("101", new Product("101", "101", "示例T恤 白色", 99, 129, 50));
        products.put("102", new Product("102", "101", "示例T恤 黑色", 99, 129, 1));
        products.put("201", new Product("201", "201", "示例背包", 199, 259, 20));
        products.put("301", new Product("301", "301", "示例水杯", 39, 49, 100));
        coupons.put("CNOUSED", new Coupon("CNOUSED", "T恤满99减10", 99, 10, "101", "102"));
        Coupon later = new Coupon("CNOSTART", "背包满199减30", 199, 30, "201");
        later.start += 2 * 86400;
        coupons.put(later.code, later);
        Coupon used = new Coupon("CUSED", "满99减5", 99, 5);
        used.used = true;
        coupons.put(used.code, used);
        Coupon expired = new Coupon("CEXPIRED", "水杯满39减5", 39, 5, "301");
        expired.end = expired.start + 3600;
        coupons.put(expired.code, expired);
        Coupon saleCode = new Coupon("SALE10", "满99减10", 99, 10);
        saleCode.held = false;
        coupons.put(saleCode.code, saleCode);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as its setting "mall.api". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The user whose Q cookie is q. */
    public synchronized User user(String q) {
        User user = users.get(q);
        if (user == null) {
            user = new User();
            users.put(q, user);
        }
        return user;
    }

    private String url(String path) {
        return baseUrl() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.startsWith("img/") || path.startsWith("resource/img/")) {
            reply(exchange, "image/png", PNG);
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(read(exchange.getRequestBody())));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && !pair[1].isEmpty()) {
                    params.put(pair[0], pair[1]);
                }
            }
        }
        calls.add(path + " " + params);
        JSONObject answer;
        try {
            synchronized (this) {
                answer = answer(path, params);
            }
        } catch (JSONException e) {
            answer = envelope(2, e.getMessage(), null);
        }
        reply(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "app/index":
                return ok(index());
            case "app/indexflash":
                return ok(flash());
            case "app/allproduct":
                return ok(allProducts());
            case "shop/item":
                return item(p.get("item_id"));
            case "app/getChoiedList":
                return ok(alsoBought(p.get("item_id")));
            case "app/canshowcp":
                return canShowRedBag(p);
            case "app/update":
                return ok(new JSONObject().put("status", String.valueOf(updateType)).put("url", updateType == 0 ? "" : url("/app.apk"))
                        .put("ver", updateType == 0 ? 1 : 99).put("msg", updateType == 0 ? "" : "新版本"));
            case "app/feed":
                return feedback(p);
            default:
                break;
        }
        String q = p.get("Q");
        // Any non-empty Q and T count as signed in, and user(q) makes a fresh User for a Q it has
        // not seen. The values are not checked against the account server.
        if (q == null || q.isEmpty() || p.get("T") == null || p.get("T").isEmpty()) {
            return envelope(1, "请先登录", null);
        }
        User user = user(q);
        switch (path) {
            case "shop/addtocart":
                return addToCart(user, p.get("item_id"), Integer.parseInt(p.get("num")));
            case "shop/delfromcart":
                user.cart.remove(p.get("item_id"));
                return ok(null);
            case "shop/shopcart":
                return ok(new JSONObject().put("cart", cart(user)).put("express_free_min", "99"));
            case "app/cartnum":
                return ok(new JSONObject().put("num", String.valueOf(cartCount(user))));
            case "shop/gotoorder":
                return ok(new JSONObject().put("address", new JSONArray(user.addresses)).put("cart", cart(user))
                        .put("coupon", coupons("noused")).put("price_express", expressPrice(cartTotal(user.cart))));
            case "shop/checksalecode":
                return checkSaleCode(user, p.get("salecode"));
            case "shop/saveuserorder":
                return saveOrder(user, p);
            case "app/myorder":
                return ok(orders(user, Integer.parseInt(p.get("status")), Integer.parseInt(p.get("page"))));
            case "app/ordernum":
                return ok(new JSONObject().put("count_topay", String.valueOf(count(user, STATUS_TO_PAY)))
                        .put("count_tosend", String.valueOf(count(user, STATUS_TO_SEND)))
                        .put("count_toreceive", String.valueOf(count(user, STATUS_TO_RECEIVE))));
            case "app/myorderdetail":
                return orderDetail(user, p.get("id"));
            case "app/cancelmyorder":
                return changeStatus(user, p.get("id"), STATUS_TO_PAY, STATUS_CANCELLED);
            case "app/cancelmypayedorder":
                return changeStatus(user, p.get("id"), STATUS_TO_SEND, STATUS_CANCELLED);
            case "user/finishmyorder":
                return finishOrder(user, p.get("id"), p.get("token"));
            case "user/orderhis":
                return orderHistory(user, p.get("id"));
            case "user/updateorderaddr":
                return updateOrderAddress(user, p);
            case "user/updateorderbill":
                return updateOrderBill(user, p);
            case "sale/mobilepay":
                return mobilePay(user, p.get("order_id"), p.get("bank_code"));
            case "user/address":
                return ok(new JSONObject().put("qtoken", "qt" + q).put("address", new JSONArray(user.addresses)));
            case "user/doAddAddr":
                user.addresses.add(address(p).put("id", nextId++));
                return ok(null);
            case "user/doEditAddr":
                return editAddress(user, p);
            case "user/doDelAddr":
                return deleteAddress(user, p.get("addr_id"));
            case "app/mycoupon":
                return ok(new JSONObject().put("coupon", Integer.parseInt(p.get("page")) == 1 ? coupons(p.get("expire")) : new JSONArray()));
            case "app/getcp":
                return claimRedBag(user, p);
            case "app/getbook":
                return bookings(Integer.parseInt(p.get("page")));
            case "user/returnorder":
                return returnOrder(user, p.get("order_id"));
            case "user/addreturnorder":
                return addReturn(user, p);
            case "user/myreturnlist":
                return ok(page(user.returns, Integer.parseInt(p.get("page")) - 1));
            case "user/returnorderdetail":
                return returnDetail(user, p.get("id"));
            case "app/saveexpress":
                return saveExpress(user, p);
            default:
                return envelope(404, "no such path: " + path, null);
        }
    }

    // ---- answers ----

    private static JSONObject envelope(int errno, String errmsg, Object data) {
        try {
            JSONObject json = new JSONObject().put("errno", errno).put("errmsg", errmsg);
            if (data != null) {
                json.put("data", data);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(Object data) {
        return envelope(0, "", data == null ? new JSONObject() : data);
    }

    private JSONObject index() throws JSONException {
        JSONArray loop = new JSONArray();
        JSONArray buy = new JSONArray();
        JSONArray goods = new JSONArray();
        JSONArray sales = new JSONArray();
        for (Product product : groups()) {
            String link = "http://store.example/shop/item?item_id=" + product.id;
            loop.put(new JSONObject().put("loop_img_big", url("/img/loop" + product.id + ".png")).put("loop_url", link));
            sales.put(new JSONObject().put("img", url("/img/sale" + product.id + ".png")).put("url", link));
            goods.put(new JSONObject().put("id", product.id).put("title", product.title)
                    .put("img_content", url("/img/" + product.id + ".png")).put("price_sale", money(product.price))
                    .put("url", link).put("unit", "件"));
        }
        for (int i = 0; i < 7; i++) {
            buy.put(new JSONObject().put("360mx_img", url("/img/buy" + i + ".png")).put("360mx_url", url("/promotion/" + i)));
        }
        return new JSONObject().put("loop", loop).put("buy", buy).put("tuijian", goods).put("xinpin", goods).put("tejia", sales);
    }

    private JSONObject flash() throws JSONException {
        JSONArray tabs = new JSONArray();
        for (int i = 0; i < 4; i++) {
            tabs.put(new JSONObject().put("url", url("/img/tab" + i + ".png")).put("urlsel", url("/img/tab" + i + "sel.png")));
        }
        JSONArray large = new JSONArray();
        for (int i = 0; i < 3; i++) {
            large.put(url("/img/entry" + i + ".png"));
        }
        return new JSONObject().put("img", url("/img/splash.png")).put("tab", tabs).put("middlebt", new JSONObject().put("large", large));
    }

    private List<Product> groups() {
        List<Product> groups = new ArrayList<Product>();
        for (Product product : products.values()) {
            if (product.id.equals(product.group)) {
                groups.add(product);
            }
        }
        return groups;
    }

    private JSONArray allProducts() throws JSONException {
        JSONArray all = new JSONArray();
        for (Product product : groups()) {
            all.put(new JSONObject().put("id", product.id).put("sold_out", product.stock > 0 ? "0" : "1")
                    .put("title", product.title).put("real_id", product.id).put("price_sale", money(product.price))
                    .put("img_content", url("/img/" + product.id + ".png")).put("url", "http://store.example/shop/item?item_id=" + product.id)
                    .put("unit", "件").put("store_num", String.valueOf(product.stock)).put("list_tag", ""));
        }
        return all;
    }

    private JSONObject item(String id) throws JSONException {
        Product product = products.get(id);
        if (product == null) {
            return envelope(13, "商品已下架", new JSONObject().put("url", "http://store.example/shop/item?item_id=" + id));
        }
        JSONArray subItems = new JSONArray();
        for (Product sub : products.values()) {
            if (sub.group.equals(product.group)) {
                subItems.put(new JSONObject().put("item_id", sub.id).put("ctitle", sub.title).put("buyable", sub.stock > 0 ? "1" : "0"));
            }
        }
        JSONObject main = new JSONObject().put("title", product.title).put("summary", product.title)
                .put("img_content", new JSONArray().put(url("/img/" + product.id + ".png")).put(url("/img/" + product.id + "b.png")))
                .put("price_sale", money(product.price)).put("price_market", money(product.marketPrice))
                .put("content", "<p>" + product.title + "</p>").put("h5content", "<p>" + product.title + "</p>")
                .put("service_item", "<p>七天无理由退换</p>")
                .put("qa", new JSONArray().put(new JSONObject().put("q", "几天发货？").put("a", "付款后两天内发货")))
                .put("param", new JSONArray().put(new JSONObject().put("n", "库存").put("v", String.valueOf(product.stock))));
        return ok(new JSONObject().put("url", "http://store.example/shop/item?item_id=" + id).put("main_item", main).put("sub_item", subItems));
    }

    private JSONArray alsoBought(String id) throws JSONException {
        JSONArray items = new JSONArray();
        for (Product product : groups()) {
            if (!product.id.equals(id)) {
                items.put(new JSONObject().put("item_id", product.id).put("title", product.title)
                        .put("price_sale", money(product.price)).put("img_finish", url("/img/" + product.id + ".png"))
                        .put("img_content", url("/img/" + product.id + ".png")).put("color", "").put("color_word", ""));
            }
        }
        return items;
    }

    private JSONObject feedback(Map<String, String> p) {
        String content = p.get("content") == null ? "" : p.get("content");
        String contact = p.get("contact") == null ? "" : p.get("contact");
        if (!md5(SIGN_KEY + p.get("d") + p.get("r") + content + contact).equals(p.get("c"))) {
            return envelope(2, "签名错误", null);
        }
        // Feedback only lands in this list for a caller to read; it is passed on nowhere else.
        feedback.add(new String[]{content, contact});
        return ok(null);
    }

    private JSONObject addToCart(User user, String id, int num) throws JSONException {
        Product product = products.get(id);
        if (product == null) {
            return envelope(2, "商品不存在", null);
        }
        int count = (user.cart.containsKey(id) ? user.cart.get(id) : 0) + num;
        JSONObject data = new JSONObject();
        if (count > product.stock) {
            data.put("errno", 3).put("errmsg", "库存不足");
        } else {
            data.put("errno", 0);
            if (count > 0) {
                user.cart.put(id, count);
            } else {
                user.cart.remove(id);
            }
        }
        return ok(data.put("cart", cart(user)));
    }

    private JSONArray cart(User user) throws JSONException {
        JSONArray lines = new JSONArray();
        for (Map.Entry<String, Integer> line : user.cart.entrySet()) {
            Product product = products.get(line.getKey());
            lines.put(new JSONObject().put("id", product.id).put("title", product.title)
                    .put("img", url("/img/" + product.group + ".png")).put("url", "http://store.example/shop/item?item_id=" + product.id)
                    .put("price_sale", product.price).put("count", line.getValue()));
        }
        return lines;
    }

    private static int cartCount(User user) {
        int count = 0;
        for (int n : user.cart.values()) {
            count += n;
        }
        return count;
    }

    private double cartTotal(Map<String, Integer> lines) {
        double total = 0;
        for (Map.Entry<String, Integer> line : lines.entrySet()) {
            total += products.get(line.getKey()).price * line.getValue();
        }
        return total;
    }

    private static double expressPrice(double total) {
        return total >= 99 ? 0 : 10;
    }

    private JSONObject coupon(Coupon coupon) throws JSONException {
        JSONArray goods = new JSONArray();
        for (String id : coupon.goods) {
            goods.put(new JSONObject().put("item_id", id).put("title", products.get(id).title));
        }
        return new JSONObject().put("id", coupon.code).put("code", coupon.code).put("type", "1")
                .put("create_time", String.valueOf(coupon.start)).put("start_time", String.valueOf(coupon.start))
                .put("end_time", String.valueOf(coupon.end)).put("status", coupon.state()).put("batch_title", coupon.title)
                .put("type_name", "优惠券").put("soon", "0")
                .put("sale_json", new JSONObject().put("full", String.valueOf(coupon.full)).put("minus", String.valueOf(coupon.minus)))
                .put("item_arr", goods);
    }

    /** The coupons the users hold that are in the state. */
    private JSONArray coupons(String state) throws JSONException {
        JSONArray list = new JSONArray();
        for (Coupon coupon : coupons.values()) {
            if (coupon.held && coupon.state().equals(state)) {
                list.put(coupon(coupon));
            }
        }
        return list;
    }

    /** The code's coupon if it takes off from these goods now, else why not. */
    private Object usable(String code, Map<String, Integer> lines) {
        Coupon coupon = coupons.get(code);
        if (coupon == null || !coupon.state().equals("noused")) {
            return "优惠码无效";
        }
        double sum = 0;
        for (Map.Entry<String, Integer> line : lines.entrySet()) {
            if (coupon.goods.isEmpty() || coupon.goods.contains(line.getKey())) {
                sum += products.get(line.getKey()).price * line.getValue();
            }
        }
        return sum >= coupon.full ? coupon : "商品未满" + coupon.full + "元，不能使用此优惠";
    }

    private JSONObject checkSaleCode(User user, String code) throws JSONException {
        Object usable = usable(code, user.cart);
        if (!(usable instanceof Coupon)) {
            return envelope(2, (String) usable, null);
        }
        Coupon coupon = (Coupon) usable;
        return envelope(0, "", new JSONObject()).put("sale_amount", coupon.minus)
                .put("sale_code", new JSONObject().put("batch_title", coupon.title).put("start_time", String.valueOf(coupon.start))
                        .put("end_time", String.valueOf(coupon.end)));
    }

    private JSONObject saveOrder(User user, Map<String, String> p) throws JSONException {
        if (user.cart.isEmpty()) {
            return envelope(2, "购物车是空的", null);
        }
        JSONArray soldOut = new JSONArray();
        for (Map.Entry<String, Integer> line : user.cart.entrySet()) {
            Product product = products.get(line.getKey());
            if (line.getValue() > product.stock) {
                soldOut.put(new JSONObject().put("item_id", product.id).put("num", String.valueOf(product.stock))
                        .put("title", product.title).put("img", url("/img/" + product.group + ".png")));
            }
        }
        if (soldOut.length() > 0) {
            return envelope(40001, "部分商品库存不足", soldOut);
        }
        Coupon coupon = null;
        if (p.get("salecode") != null) {
            Object usable = usable(p.get("salecode"), user.cart);
            if (!(usable instanceof Coupon)) {
                return envelope(2, (String) usable, null);
            }
            coupon = (Coupon) usable;
        }
        Order order = new Order(String.valueOf(nextId++), new LinkedHashMap<String, Integer>(user.cart));
        for (Map.Entry<String, Integer> line : order.lines.entrySet()) {
            products.get(line.getKey()).stock -= line.getValue();
        }
        order.address = address(p);
        order.billType = p.get("bill_type") == null ? 0 : Integer.parseInt(p.get("bill_type"));
        order.billContent = p.get("bill_content") == null ? "" : p.get("bill_content");
        order.saleCode = p.get("salecode");
        if (coupon != null) {
            order.discount = coupon.minus;
            coupon.used = coupon.held;
        }
        user.orders.add(0, order);
        user.cart.clear();
        return ok(new JSONObject().put("id", order.orderId));
    }

    private static JSONObject address(Map<String, String> p) throws JSONException {
        JSONObject address = new JSONObject();
        for (String key : new String[]{"realname", "mobile", "postcode", "detail", "address", "province", "city", "county"}) {
            address.put(key, p.get(key) == null ? "" : p.get(key));
        }
        return address;
    }

    /** The position of the address whose id is given, or -1. */
    private static int addressIndex(User user, String id) {
        for (int i = 0; i < user.addresses.size(); i++) {
            if (String.valueOf(user.addresses.get(i).optInt("id")).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject editAddress(User user, Map<String, String> p) throws JSONException {
        int index = addressIndex(user, p.get("addr_id"));
        if (index < 0 || index >= user.addresses.size()) {
            return envelope(2, "地址不存在", null);
        }
        user.addresses.set(index, address(p).put("id", user.addresses.get(index).optInt("id")));
        return ok(null);
    }

    private JSONObject deleteAddress(User user, String id) {
        int index = addressIndex(user, id);
        if (index < 0 || index >= user.addresses.size()) {
            return envelope(2, "地址不存在", null);
        }
        user.addresses.remove(index);
        return ok(null);
    }

    private Order order(User user, String id) {
        for (Order order : user.orders) {
            if (order.id.equals(id) || order.orderId.equals(id)) {
                return order;
            }
        }
        return null;
    }

    private int count(User user, int status) {
        int count = 0;
        for (Order order : user.orders) {
            if (order.status == status) {
                count++;
            }
        }
        return count;
    }

    private double total(Order order) {
        return cartTotal(order.lines) + expressPrice(cartTotal(order.lines)) - order.discount;
    }

    private JSONObject summary(Order order) throws JSONException {
        Product first = products.get(order.lines.keySet().iterator().next());
        // The express number and company are not taken from any shipment. For status 3 or above
        // the number is made from the order id, so order id 20151 gives SF20151.
        return new JSONObject().put("id", order.id).put("order_id", order.orderId)
                .put("mainimg", url("/img/" + first.group + ".png")).put("title", first.title)
                .put("totalmoney", money(total(order))).put("order_status", String.valueOf(order.status))
                .put("status_msg", STATUS_TEXT[order.status]).put("todo", order.status == STATUS_TO_PAY ? "1" : "0")
                .put("todo_msg", order.status == STATUS_TO_PAY ? "去付款" : "")
                .put("can_view_his", order.status == STATUS_TO_RECEIVE || order.status == STATUS_DONE ? "1" : "0")
                .put("can_finish_order", order.status == STATUS_TO_RECEIVE ? "1" : "0")
                .put("can_return_change", order.status == STATUS_DONE ? "1" : "0")
                .put("express_no", order.status >= STATUS_TO_RECEIVE ? "SF" + order.orderId : "")
                .put("express_company", order.status >= STATUS_TO_RECEIVE ? "顺丰" : "")
                .put("order_time", String.valueOf(order.time)).put("token", order.token);
    }

    private JSONArray orders(User user, int status, int page) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Order order : user.orders) {
            if (status == -1 || order.status == status) {
                list.add(summary(order));
            }
        }
        return page(list, page);
    }

    /** Ten a page, page counted from 0. */
    private static JSONArray page(List<JSONObject> list, int page) {
        JSONArray array = new JSONArray();
        for (int i = page * 10; i >= 0 && i < list.size() && i < page * 10 + 10; i++) {
            array.put(list.get(i));
        }
        return array;
    }

    private JSONObject orderDetail(User user, String id) throws JSONException {
        Order order = order(user, id);
        if (order == null) {
            return envelope(2, "订单不存在", null);
        }
        JSONArray todo = new JSONArray();
        if (order.status == STATUS_TO_PAY) {
            todo.put(new JSONObject().put("todo", 1).put("msg", "去付款").put("color", 1));
            todo.put(new JSONObject().put("todo", 2).put("msg", "取消订单").put("color", 0));
        } else if (order.status == STATUS_TO_SEND) {
            todo.put(new JSONObject().put("todo", 2).put("msg", "取消订单").put("color", 0));
        }
        JSONArray lines = new JSONArray();
        for (Map.Entry<String, Integer> line : order.lines.entrySet()) {
            Product product = products.get(line.getKey());
            lines.put(new JSONObject().put("item_id", product.id).put("item_count", String.valueOf(line.getValue()))
                    .put("item_price", money(product.price)).put("item_total", money(product.price * line.getValue()))
                    .put("unit", "件").put("url", "http://store.example/shop/item?item_id=" + product.id)
                    .put("title", product.title).put("img", url("/img/" + product.group + ".png")));
        }
        JSONObject a = order.address;
        JSONObject data = new JSONObject().put("tips", "").put("order_id", order.orderId).put("id", order.id)
                .put("order_status", order.status).put("status_msg", STATUS_TEXT[order.status])
                .put("order_time", String.valueOf(order.time)).put("realname", a.optString("realname"))
                .put("mobile", a.optString("mobile")).put("address", a.optString("address"))
                .put("postcode", a.optString("postcode")).put("pay_at", "").put("bill_type", BILL_TEXT[order.billType])
                .put("ori_price", money(cartTotal(order.lines))).put("rec_amount", money(total(order)))
                .put("price_express", money(expressPrice(cartTotal(order.lines)))).put("discount_amount", money(order.discount))
                .put("token", order.token).put("can_return_change", order.status == STATUS_DONE ? 1 : 0)
                .put("can_finish_order", order.status == STATUS_TO_RECEIVE ? 1 : 0)
                .put("can_modify", order.status <= STATUS_TO_SEND ? 1 : 0).put("todo", todo)
                .put("express_company", order.status >= STATUS_TO_RECEIVE ? "顺丰" : "")
                .put("express_no", order.status >= STATUS_TO_RECEIVE ? "SF" + order.orderId : "").put("sub_item", lines)
                .put("new_address", new JSONObject().put("province", a.optString("province")).put("city", a.optString("city"))
                        .put("county", a.optString("county")).put("address", a.optString("address")))
                .put("new_bill", new JSONObject().put("bill_type", String.valueOf(order.billType)).put("bill_content", order.billContent));
        if (order.saleCode != null) {
            data.put("coupon_info", coupon(coupons.get(order.saleCode)));
        }
        return ok(data);
    }

    private JSONObject changeStatus(User user, String id, int from, int to) {
        Order order = order(user, id);
        if (order == null || order.status != from) {
            return envelope(2, "订单状态不允许此操作", null);
        }
        order.status = to;
        if (to == STATUS_CANCELLED) {
            for (Map.Entry<String, Integer> line : order.lines.entrySet()) {
                products.get(line.getKey()).stock += line.getValue();
            }
        }
        return ok(null);
    }

    private JSONObject finishOrder(User user, String id, String token) {
        Order order = order(user, id);
        if (order == null || !order.token.equals(token)) {
            return envelope(2, "订单不存在", null);
        }
        return changeStatus(user, id, STATUS_TO_RECEIVE, STATUS_DONE);
    }

    private JSONObject orderHistory(User user, String id) throws JSONException {
        Order order = order(user, id);
        if (order == null) {
            return envelope(2, "订单不存在", null);
        }
        // The latest step first, as the app shows entry 0 as the order's state.
        JSONArray history = new JSONArray();
        // The shipped step is made up as one hour after the order time rather than taken from a
        // carrier. No step is given for payment or completion.
        if (order.status >= STATUS_TO_RECEIVE && order.status != STATUS_CANCELLED) {
            history.put(new JSONObject().put("acceptAddress", "已发货").put("acceptTime", dateTime(order.time + 3600)));
        }
        history.put(new JSONObject().put("acceptAddress", "订单已提交").put("acceptTime", dateTime(order.time)));
        return ok(history);
    }

    private JSONObject updateOrderAddress(User user, Map<String, String> p) throws JSONException {
        Order order = order(user, p.get("id"));
        if (order == null || !order.token.equals(p.get("token")) || order.status > STATUS_TO_SEND) {
            return envelope(2, "订单地址不能修改", null);
        }
        order.address = address(p);
        return ok(null);
    }

    private JSONObject updateOrderBill(User user, Map<String, String> p) {
        Order order = order(user, p.get("id"));
        if (order == null || !order.token.equals(p.get("token"))) {
            return envelope(2, "订单不存在", null);
        }
        order.billType = Integer.parseInt(p.get("bill_type"));
        order.billContent = p.get("bill_content");
        return ok(null);
    }

    /** Gives the pay data for the chosen channel; whether the payment happens is the pay SDK's matter. */
    private JSONObject mobilePay(User user, String orderId, String bankCode) throws JSONException {
        Order order = order(user, orderId);
        if (order == null || order.status != STATUS_TO_PAY) {
            return envelope(2, "订单不能支付", null);
        }
        Object payData;
        // For MOBILE_ZFB the pay data is only the order number and total as a quoted form string.
        // For any other bank code it is a JSON object whose trade codes are made from the order
        // id. Neither case moves the order out of to-pay here.
        if ("MOBILE_ZFB".equals(bankCode)) {
            payData = "out_trade_no=\"" + order.orderId + "\"&total_fee=\"" + money(total(order)) + "\"";
        } else {
            payData = new JSONObject().put("bank_trade_code", "B" + order.orderId).put("inner_trade_code", "I" + order.orderId)
                    .put("channel_type", weixinChannel);
        }
        return ok(null).put("paydata", payData);
    }

    private JSONObject canShowRedBag(Map<String, String> p) throws JSONException {
        String q = p.get("Q");
        if (q != null && !q.isEmpty() && user(q).redBagClaimed) {
            return envelope(13, "您已领取过红包", null);
        }
        return ok(new JSONObject().put("full", 99).put("minus", 5).put("pic", url("/img/redbag.png")).put("mtoken", "m1"));
    }

    private JSONObject claimRedBag(User user, Map<String, String> p) throws JSONException {
        if (user.redBagClaimed) {
            return envelope(13, "您已领取过红包", null);
        }
        if (!"m1".equals(p.get("mtoken"))) {
            return envelope(2, "红包已失效", null);
        }
        user.redBagClaimed = true;
        long now = System.currentTimeMillis() / 1000;
        return ok(new JSONObject().put("create_time", now).put("start_time", now).put("end_time", now + 30 * 86400)
                .put("full", 99).put("minus", 5).put("batch_title", "新人红包"));
    }

    /**
     * No bookings are stored. Page 1 lists one entry per product group, with times set around the
     * moment of the call: buying opens now and closes a day later. Every other page is empty.
     */
    private JSONObject bookings(int page) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONArray books = new JSONArray();
        if (page == 1) {
            for (Product product : groups()) {
                books.put(new JSONObject().put("logo", url("/img/" + product.id + ".png")).put("title", product.title)
                        .put("price_sale", money(product.price)).put("buyStartTime", dateTime(now))
                        .put("buyEndTime", dateTime(now + 86400)).put("yuyueStartTime", dateTime(now - 86400))
                        .put("yuyueEndTime", dateTime(now)).put("creattime", dateTime(now - 86400))
                        .put("buyStatus", "start").put("buyUrl", "http://store.example/shop/item?item_id=" + product.id));
            }
        }
        return ok(new JSONObject().put("page", new JSONObject().put("count", String.valueOf(groups().size()))
                .put("limit", "10").put("page", String.valueOf(page)).put("pnum", "1")).put("book", books));
    }

    private JSONObject returnOrder(User user, String orderId) throws JSONException {
        Order order = order(user, orderId);
        if (order == null || order.status != STATUS_DONE) {
            return envelope(2, "该订单不能退换货", null);
        }
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Integer> line : order.lines.entrySet()) {
            Product product = products.get(line.getKey());
            items.put(new JSONObject().put("item_id", product.id).put("title", product.title)
                    .put("item_num", String.valueOf(line.getValue())).put("remain_num", String.valueOf(line.getValue()))
                    .put("img", url("/img/" + product.group + ".png")).put("descs", ""));
        }
        JSONArray reasons = new JSONArray();
        for (int i = 0; i < REASONS.length; i++) {
            reasons.put(new JSONObject().put("id", String.valueOf(i)).put("v", REASONS[i]));
        }
        return ok(new JSONObject().put("is_erp", "0").put("order_id", order.orderId).put("canreturn", "1")
                .put("canchange", "1").put("item_info", items).put("return_reason", reasons).put("change_reason", reasons));
    }

    private JSONObject addReturn(User user, Map<String, String> p) throws JSONException {
        Order order = order(user, p.get("order_id"));
        if (order == null || order.status != STATUS_DONE) {
            return envelope(2, "该订单不能退换货", null);
        }
        JSONObject counts = new JSONObject(p.get("item_info"));
        JSONArray items = new JSONArray();
        for (java.util.Iterator<String> it = counts.keys(); it.hasNext(); ) {
            Product product = products.get(it.next());
            items.put(new JSONObject().put("item_id", product.id).put("num", counts.optString(product.id))
                    .put("title", product.title).put("img", url("/img/" + product.group + ".png")));
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject a = order.address;
        user.returns.add(0, new JSONObject().put("id", String.valueOf(nextId++)).put("qid", "")
                .put("type", p.get("type")).put("pre_order_id", order.orderId).put("next_order_id", "")
                .put("status", "1").put("status_txt", "待寄回").put("create_time", String.valueOf(now))
                .put("check_time", "").put("return_time", "").put("finish_time", "").put("return_type", p.get("type"))
                .put("return_desc", p.get("return_desc")).put("return_price", money(total(order)))
                .put("user_address", a.optString("address")).put("user_province", a.optString("province"))
                .put("user_city", a.optString("city")).put("user_county", a.optString("county"))
                .put("postcode", a.optString("postcode")).put("realname", a.optString("realname"))
                .put("mobile", a.optString("mobile")).put("order_type", "0").put("seller_qid", "")
                .put("return_reason", p.get("return_reason")).put("items", items)
                .put("express_company", "").put("express_no", ""));
        return ok(null);
    }

    private JSONObject findReturn(User user, String id) {
        for (JSONObject item : user.returns) {
            if (item.optString("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    private JSONObject returnDetail(User user, String id) throws JSONException {
        JSONObject item = findReturn(user, id);
        if (item == null) {
            return envelope(2, "退换货单不存在", null);
        }
        // The detail prints the type, the reason and the steps' times as they come: in words.
        JSONObject detail = new JSONObject(item.toString()).put("return_address", "示例市示例路1号 售后部")
                .put("memo", "").put("_HSTR", "h" + id)
                .put("return_type", "1".equals(item.optString("return_type")) ? "退货" : "换货")
                .put("return_reason", REASONS[item.optInt("return_reason")])
                .put("statuslist", new JSONArray().put(new JSONObject().put("time", dateTime(item.optLong("create_time"))).put("msg", "申请已提交")))
                .put("can_modify_express", item.optString("express_no").isEmpty() ? "1" : "0")
                .put("express_company_list", new JSONArray().put("顺丰").put("圆通").put("中通"))
                .put("user_address", item.optString("user_address"));
        return ok(detail);
    }

    private JSONObject saveExpress(User user, Map<String, String> p) throws JSONException {
        JSONObject item = findReturn(user, p.get("return_id"));
        if (item == null || !("h" + p.get("return_id")).equals(p.get("_HSTR"))) {
            return envelope(2, "退换货单不存在", null);
        }
        if (!item.optString("express_no").isEmpty()) {
            return envelope(2, "快递信息已填写", null);
        }
        // Status 2 is the last state a return reaches here; nothing in this class moves a return
        // past it.
        item.put("express_company", p.get("express_company")).put("express_no", p.get("express_no"))
                .put("status", "2").put("status_txt", "已寄回");
        return ok(null);
    }

    // ---- plumbing ----

    /** A one-pixel grey PNG, the picture of every image address. */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(new byte[]{0, (byte) 0x9e, (byte) 0x9e, (byte) 0x9e});
        deflater.finish();
        byte[] data = new byte[64];
        chunk(out, "IDAT", java.util.Arrays.copyOf(data, deflater.deflate(data)));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        byte[] length = java.nio.ByteBuffer.allocate(4).putInt(data.length).array();
        out.write(length, 0, 4);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(data, 0, data.length);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    private static String dateTime(long seconds) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA).format(new java.util.Date(seconds * 1000));
    }

    private static String money(double value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /** The bytes of the multipart body's part whose headers hold the marker. */
    static byte[] filePart(byte[] body, String marker) {
        // ISO-8859-1 keeps each byte as one char, so the offsets are the bytes' own.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(marker)) + 4;
        return java.util.Arrays.copyOfRange(body, start, text.indexOf("\r\n--", start));
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
