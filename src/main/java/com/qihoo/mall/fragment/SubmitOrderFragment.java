/*
 * Order confirmation screen: it loads addresses, cart items, coupons and the delivery fee from the
 * server, shows them with totals, and submits the order. Address, invoice and coupon choices are
 * made in other activities. They come back as EventBus events (AddressBundle, ItemInfo,
 * OrderEntry), or for the address list through onActivityResult, and each handler updates its
 * fields and views. refreshPrices derives every displayed amount from cartItems, expressPrice and
 * couponDiscount, so it has to run after any of them change. EventBus registration lasts from
 * onCreate to onDestroy.
 */
package com.qihoo.mall.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.ChooseInvoiceActivity;
import com.qihoo.mall.MyAddressListActivity;
import com.qihoo.mall.OrderSuccessActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.UseCouponActivity;
import com.qihoo.mall.adapter.OrderProductAdapter;
import com.qihoo.mall.address.AddressRepository;
import com.qihoo.mall.api.GotoOrderRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.HttpRequestTask.ResultListener;
import com.qihoo.mall.api.SaveOrderRequest;
import com.qihoo.mall.holder.AddressBundle;
import com.qihoo.mall.holder.ItemInfo;
import com.qihoo.mall.holder.CartRefreshHolder;
import com.qihoo.mall.holder.OrderEntry;
import com.qihoo.mall.holder.RefreshEvent;
import com.qihoo.mall.model.AddressItem;
import com.qihoo.mall.model.CartItem;
import com.qihoo.mall.model.CartItem2;
import com.qihoo.mall.model.CouponListResponse;
import com.qihoo.mall.model.CouponListResponse.CouponDetail;
import com.qihoo.mall.view.CommonDialog;
import com.qihoo.mall.view.ScrollContainerListView;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;

/**
 * 订单提交页面
 * */
public class SubmitOrderFragment extends NetworkFragment implements android.view.View.OnClickListener{
		/**
		 * The delivery fee comes from the server's price_express and the discount from the coupon
		 * screen's event; both feed refreshPrices.
		 */
		private double expressPrice = 0 ,couponDiscount;
		/**
		 * Index into addresses, used for the pay request and as the preselection handed to the
		 * address list; only the AddressBundle event changes it.
		 */
		int selectedAddressIndex = 0;
		private TextView nameView, addressView, phoneView, noAddressView, deliveryModeView,
		payment1View, payment2View, invoiceTypeView, invoiceInfoView,
		couponInfoView,couponNumView;
		private ListView productList;
		private CouponListResponse coupons;
		private OrderProductAdapter productAdapter;
		/**
		 * -1 until an invoice choice arrives; the values 0, 1 and 2 correspond to the cases in the
		 * ItemInfo handler.
		 */
		private int invoiceType = -1;

		private String invoiceTitle = "";
		private CouponDetail selectedCoupon;

		/**
		 * Last total computed by refreshPrices; after a successful save it is formatted for the
		 * success screen.
		 */
		double payPrice = 0;

		private TextView originalPriceView, discountView, expressPriceView;

		private Button payButton;
		private AddressRepository addressChecker;
		private CartItem2[] cartItems;
		private AddressItem[] addresses;
		private double productTotal=0;
		/**
		 * -1 until an OrderEntry sets it; set to 2 whenever the coupon list is empty as the coupon
		 * screen opens.
		 */
		int couponType = -1;

		/**
		 * Returns a new fragment with an empty argument bundle; views are built later in
		 * onCreateView.
		 */
		public static SubmitOrderFragment initViews() {
			SubmitOrderFragment fragment = new SubmitOrderFragment();

			Bundle args = new Bundle();
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Shows the address at index, or the no-address text when the array is null or empty;
		 * index is not range-checked, so callers must pass one inside items. If the repository
		 * reports the shown address incomplete, a dialog offers to open the address list at the
		 * current selection.
		 */
		private void showAddress(AddressItem[] items , int index){
			if (items!=null&&items.length>0) {
				AddressItem item = items[index];
				nameView.setVisibility(View.VISIBLE);
				phoneView.setVisibility(View.VISIBLE);
				addressView.setVisibility(View.VISIBLE);
				noAddressView.setVisibility(View.GONE);

				nameView.setText(item.name);
				phoneView.setText(item.mobile);
				addressView.setText(item.address);

				if(item !=null && addressChecker!=null){
					if(addressChecker.isIncomplete(item)){
						CommonDialog dialog = new CommonDialog.CommonDialogBuilder(getActivity())
						.setTitle("提示")
						.setMessage(R.string.my_address_toast_not_compat)
						.setPositiveButton(R.string.cart_del_dialog_positive_btn, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								MyAddressListActivity.startForResult(getActivity(), selectedAddressIndex);
							}
						}).create();
						dialog.show();

					}
				}

			}else{
				nameView.setVisibility(View.GONE);
				phoneView.setVisibility(View.GONE);
				addressView.setVisibility(View.GONE);
				noAddressView.setVisibility(View.VISIBLE);
			}
		}

		private void loadOrderData() {
			// The loading state lasts until the callback, which switches to content first, even
			// when the result is null.
			showLoading();
			new GotoOrderRequest(getActivity()).setListener(new ResultListener() {
					@Override
					public void onResult(HttpRequestTask task, Object result) {
						showContent();
						if (result != null) {
							JSONArray addressArray=((JSONObject) result).optJSONArray("address");
							// The array is replaced only when the response holds at least one
							// address; a missing or empty list keeps any earlier array.
							if (addressArray!=null&&addressArray.length()>0) {
								addresses = new AddressItem[addressArray.length()];
								for (int i = 0; i < addresses.length; i++) {
									JSONObject object = addressArray.optJSONObject(i);
									AddressItem item = new AddressItem(object);
									addresses[i] = item;
								}
							}
							JSONArray array=((JSONObject) result).optJSONArray("cart");
							if (array!=null&&array.length()>0) {
								cartItems = new CartItem2[array.length()];
								for (int i = 0; i < array.length(); i++) {
									JSONObject object = array.optJSONObject(i);
									// A null JSON entry leaves its slot in cartItems null.
									if (object!=null) {
										CartItem2 item = new CartItem2(object);
										cartItems[i] = item;
									}
								}
							}
							JSONArray couponsarray=((JSONObject) result).optJSONArray("coupon");
							if(couponsarray!=null){
								try {
										// A parse failure is only printed, and coupons keeps its
										// earlier value.
										coupons = new CouponListResponse(couponsarray);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// A 3-element array shows "3" followed by the available-count suffix;
							// a missing or empty one hides the count but keeps its space
							// (INVISIBLE).
							if(couponsarray!=null && couponsarray.length()>0){
								couponNumView.setText(new StringBuilder( String.valueOf( couponsarray.length())).append("张可用").toString());
							}else{
								couponNumView.setVisibility(View.INVISIBLE);
							}

							// optDouble gives NaN when price_express is absent, and that NaN then
							// carries into every total.
							expressPrice = ((JSONObject) result).optDouble("price_express");
							// Always shows the first address here and leaves selectedAddressIndex
							// as it is.
							showAddress(addresses, 0);
							if (cartItems!=null&&cartItems.length>0) {
								productAdapter.clear();
								productAdapter.addAll(cartItems);
								productAdapter.notifyDataSetChanged();
							}
							refreshPrices();
						}
					}
				}).execute();
		}

		/**
		 * 展示各种金额，包括商品总金额，实付金额等
		 * */
		private void refreshPrices() {
			// Example: items at 10.00 x2 and 5.50 x1 give productTotal 25.50; with expressPrice 8
			// and couponDiscount 5, payPrice is 28.50. The result is not clamped at zero.
			double totalPrice = 0;
			payPrice = 0;
			productTotal = 0;

			if (cartItems!=null) {
				for (CartItem2 item : cartItems) {
					productTotal += item.priceSale * item.count;
				}
			}

			totalPrice = productTotal + expressPrice;

			payPrice =  totalPrice - couponDiscount;

			originalPriceView.setText(String.format("总商品金额：%.2f 元", productTotal));
			discountView.setText(String.format("优惠折扣：-%.2f 元", couponDiscount));
			expressPriceView.setText(String.format("配送费：%.2f 元", expressPrice));
			payment1View.setText(String.format("%.2f 元", payPrice));
			payment2View.setText(String.format("%.2f 元", payPrice));


			// A negative or NaN fee matches neither branch and leaves the delivery label as it
			// was.
			if(this.expressPrice == 0){
				deliveryModeView.setText("免配送费");
			}
			else if(this.expressPrice > 0) {
				deliveryModeView.setText(String.format("加配送费%.2f元",this.expressPrice));
			}

		}

		@Override
		public final void retry() {
			loadOrderData();
		}

		public void onActivityResult(int requestCode, int resultCode, Intent data){
			// Reacts only to request code 12 together with result code 222; each parcelable in the
			// "address" extra is cast to AddressItem, and the kept selection index is shown.
			if (resultCode==222 && requestCode==12) {
				Parcelable[] addrs = data.getParcelableArrayExtra("address");
				addresses = new AddressItem[addrs.length];
				for (int i = 0; i < addresses.length; i++) {
					addresses[i]=(AddressItem) addrs[i];
				}
				showAddress(addresses, selectedAddressIndex);
				return;
			}
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.layoutAdress:
					MyAddressListActivity.startForResult(getActivity(), selectedAddressIndex);
					break;

				case R.id.layoutInvoice:
					ChooseInvoiceActivity.start(getActivity());
					break;

				case R.id.layoutCoupon:
					// Counts as empty unless coupons and its array both exist with at least one
					// element; otherwise the last type from an OrderEntry is passed on unchanged.
					boolean isEmpty = true;
					if (coupons!=null) {
						CouponDetail[] couponDetails=coupons.coupons;
						if (couponDetails!=null) {
							if (couponDetails.length==0) {
								isEmpty=true;
							}else{
								isEmpty=false;
							}
						}
					}
					if (isEmpty) {
						couponType = 2;
					}
					UseCouponActivity.start(getActivity(),coupons,couponType,selectedCoupon);
					break;

				case R.id.btnPayNow:
					// With no address the order is not sent; a long toast (duration 1) asks for
					// one.
					if (addresses!=null&&addresses.length>0) {
						AddressItem item = addresses[selectedAddressIndex];
						// An empty code is sent when no coupon has been chosen.
						new SaveOrderRequest(getActivity(), item,selectedCoupon==null?"":selectedCoupon.code,invoiceType, invoiceTitle).setListener(new ResultListener() {
							@Override
							public void onResult(HttpRequestTask task, Object result) {
								if (result!=null) {
									JSONObject resultObj = (JSONObject)result;
									int errorno = resultObj.optInt("errno");
									// On errno 0 it reads data.id and formats payPrice to two
									// decimals (28.5 becomes "28.50") for the success screen. It
									// then posts the cart and refresh events and closes this
									// activity; a JSON error is only printed.
									if (errorno==0) {
										try {
											String orderId = resultObj.getJSONObject("data").optString("id");

											DecimalFormat df = new DecimalFormat("0.00");
											String price = df.format(payPrice);
											OrderSuccessActivity.start(getActivity(), orderId, price);
											EventBus.getDefault().post(new CartRefreshHolder());
											EventBus.getDefault().post(new RefreshEvent());
											getActivity().finish();
										} catch (Exception e) {
											e.printStackTrace();
										}

									}else if (errorno==40001) {//已售完通知
										try {
											JSONArray array = resultObj.getJSONArray("data");
											if (array!=null&&array.length()!=0) {
												String title = "购物车中的商品:";
												for (int i = 0;  i < array.length(); i++) {
													JSONObject object=array.getJSONObject(i);
													CartItem item = new CartItem(object);
													title+=item.title +(i==array.length()-1?"":",");
												}
												title+="已售完,请修改后继续下单。";

												CommonDialog dialog = new CommonDialog.CommonDialogBuilder(getActivity())
												.setTitle("提示")
												.setMessage(title)
												.setPositiveButton(R.string.cart_del_dialog_positive_btn, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														getActivity().finish();
													}
												}).create();
												dialog.show();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

								}
							}
						}).execute();
					}else{
						Toast.makeText(getActivity(), "请填写收货地址", 1).show();
					}
					break;
				default:
					break;
			}


		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Lets the onEventMainThread handlers below receive choices posted by the address,
			// invoice and coupon screens.
			EventBus.getDefault().register(this);
			// showAddress skips its completeness check while this is null.
			addressChecker = new AddressRepository(getActivity());
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			EventBus.getDefault().unregister(this);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_submit_order, container, false);
			nameView = (TextView) view.findViewById(R.id.txtName);
			phoneView = (TextView) view.findViewById(R.id.txtPhone);
			addressView = (TextView) view.findViewById(R.id.txtAddress);
			noAddressView = (TextView) view.findViewById(R.id.txtNoAddress);
			deliveryModeView = (TextView) view.findViewById(R.id.txtDeliveryMode);

			payment1View = (TextView) view.findViewById(R.id.txtPayment1);
			payment2View = (TextView) view.findViewById(R.id.txtPayment2);

			invoiceTypeView = (TextView) view.findViewById(R.id.txtInvoiceType);
			invoiceInfoView = (TextView) view.findViewById(R.id.txtInvoiceInfo);
			
			couponInfoView = (TextView)view.findViewById(R.id.txtCouponInfo);
			couponNumView = (TextView)view.findViewById(R.id.txtCouponNum);

			productList = (ScrollContainerListView) view.findViewById(R.id.list_products);
			productAdapter = new OrderProductAdapter(getActivity());
			productList.setAdapter(productAdapter);

			originalPriceView = (TextView)view.findViewById(R.id.txt_original_price);
			discountView = (TextView)view.findViewById(R.id.txt_discount);
			expressPriceView = (TextView)view.findViewById(R.id.txt_express_price);

			payButton = (Button)view.findViewById(R.id.btnPayNow);
			payButton.setOnClickListener(this);


			// Keeps the product list from taking focus when the view is built.
			productList.setFocusable(false);

			view.findViewById(R.id.layoutAdress).setOnClickListener(this);
			view.findViewById(R.id.layoutInvoice).setOnClickListener(this);
			view.findViewById(R.id.layoutCoupon).setOnClickListener(this);
			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Loading starts only once the views exist, because the callback writes to them.
			loadOrderData();
		}

		/*
		 *
		 * 事件通知
		 * */
		/**
		 * 地址选择变化通知
		 * */
		public void onEventMainThread(AddressBundle lists){
			addresses = lists.getItems();
			selectedAddressIndex = lists.getIndex();
			showAddress(addresses, lists.getIndex());
		}

		/**
		 * 发票选择变化通知
		 * */
		public void onEventMainThread(ItemInfo iteminfo){

			// invoiceTitle takes the name for every code, though only the company case shows it;
			// codes outside 0–2 still set both fields but leave the labels unchanged.
			invoiceType = iteminfo.getCode();
			invoiceTitle = iteminfo.getName();

			switch(iteminfo.getCode()){

				case 0:
					invoiceTypeView.setText("不开发票");
					invoiceInfoView.setVisibility(View.GONE);
					break;
				case 1:
					invoiceTypeView.setText("个人发票");
					invoiceInfoView.setVisibility(View.GONE);
					break;
				case 2:
					invoiceTypeView.setText("公司发票");
					invoiceInfoView.setVisibility(View.VISIBLE);
					invoiceInfoView.setText(iteminfo.getName());
					break;
			}
		}

		/**
		 * 优惠选择变化通知
		 * */
		public void onEventMainThread(OrderEntry entry){
			
			// The coupon screen sends a null coupon with amount 0 when nothing is checked, which
			// shows the unused label; prices are then recomputed with the new discount.
			selectedCoupon = entry.getMethod();
			couponDiscount = entry.getAmount();
			couponInfoView.setVisibility(View.VISIBLE);
			couponInfoView.setText("已优惠¥"+couponDiscount);
			if (couponDiscount==0) {
				couponInfoView.setText("未使用");
			}
			couponType = entry.getType();
			refreshPrices();
		}

}
