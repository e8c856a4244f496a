/*
 * Shows cart lines, each with a select checkbox, picture, title, price, quantity stepper and
 * delete button. Ticking the checkbox writes CartItem2.selected and asks the bottom bar to
 * recompute its summary. The stepper sends AddToCartRequest with a change of -1 or +1, then copies
 * the server's count for the matching item id back into the item and the row. Delete asks for
 * confirmation and then sends RemoveFromCartRequest. Each successful change posts CartNumHolder
 * and CartRefreshHolder on EventBus so other screens can update.
 */
package com.qihoo.mall.adapter;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.api.AddToCartRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.RemoveFromCartRequest;
import com.qihoo.mall.fragment.CartFragment;
import com.qihoo.mall.holder.CartNumHolder;
import com.qihoo.mall.holder.CartRefreshHolder;
import com.qihoo.mall.model.CartItem2;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.util.ImageLoaderUtil;
import com.qihoo.mall.view.CartBottomBar;
import com.qihoo.mall.view.CommonDialog;

public final class CartAdapter extends BaseListAdapter {

	private CartFragment fragment;
	
	/**
	 * Receives an updateSummary call whenever a row's checkbox changes.
	 */
	private CartBottomBar bottomBar;
	
	public CartAdapter(CartFragment fragment, CartBottomBar bottomBar) {
		super(fragment.getActivity());
		this.fragment = fragment;
		this.context2 = fragment.getActivity();
		this.bottomBar = bottomBar;
	}
	
	/**
	 * The fragment's activity, used for inflation, requests, toasts and dialogs; it is the same
	 * object as the inherited context.
	 */
	Context context2;
	
	/**
	 * Unlike the inherited clear, this does not call notifyDataSetChanged, so the list keeps
	 * showing its old rows until the caller notifies it.
	 */
	public final void clearItems() {
		this.items.clear();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(context2).inflate(R.layout.item_cart, null);
			holder = new ViewHolder();
			
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.cbx_select_product);
			holder.picture = (ImageView) convertView.findViewById(R.id.img_pic);
			holder.title = (TextView) convertView.findViewById(R.id.txt_title);
			holder.price = (TextView) convertView.findViewById(R.id.txt_price);
			
			holder.decreaseButton = (ImageView) convertView.findViewById(R.id.img_decrease);
			holder.countView = (TextView) convertView.findViewById(R.id.txt_count);
			holder.increaseButton = (ImageView) convertView.findViewById(R.id.img_increase);
			holder.deleteButton = (ImageView) convertView.findViewById(R.id.img_delete);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final ViewHolder viewHolder = holder;
		final CartItem2 item = (CartItem2) this.getItem(position);
		if(item != null) {
			// The listener is removed before setChecked so that the old listener of a recycled row
			// does not write this item's state into the previous item or trigger an extra summary
			// update.
			holder.selectBox.setOnCheckedChangeListener(null);
			holder.selectBox.setChecked(item.selected);
			holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					item.selected = isChecked;
					bottomBar.updateSummary();
				}
			});
			
			ImageLoaderUtil.displayImage(holder.picture, item.img);
			holder.title.setText(item.title);
			// The sale price goes through AppUtils.formatPrice and is then placed into the
			// cart_price string resource.
			holder.price.setText(String.format(context2.getString(R.string.cart_price), AppUtils.formatPrice(item.priceSale)));
			holder.countView.setText(item.originalCount + "");
			holder.decreaseButton.setBackgroundResource(R.color.grey17);
			holder.decreaseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String message = "click decrease button, currentCount:" + item.originalCount;
					// The decrease step runs only while the count is above 1, so this button
					// cannot take the quantity below 1.
					if (item.originalCount > 1) {
						if (item == null) {
							
						} else {
							// A change of -1 goes to the same add-to-cart request that the
							// increase button uses.
							AddToCartRequest request = new AddToCartRequest(context2, item.itemId, -1);
							request.setListener(new HttpRequestTask.ResultListener() {

								@Override
								public void onResult(
										HttpRequestTask baseApiRequest,
										Object result) {
									// A non-zero resultCode means the request failed; the
									// add-failure toast appears for both decrease and increase.
									if (baseApiRequest.resultCode != 0) {
										Toast.makeText(context2, R.string.cart_add_toast_add_fail, Toast.LENGTH_SHORT).show();
									} else {
										if (result == null) {

										} else {
											// The result is read as a Pair whose second value is
											// the server's array of cart items; the first value is
											// not used here.
											Pair<?, ?> pair = (Pair<?, ?>) result;
											CartItem2[] items = (CartItem2[]) pair.second;
											if (items == null || items.length == 0) {

											} else {
												// The server's count replaces the local count for
												// the first item with the same itemId. For example,
												// if the local count is 3 and the server returns 2,
												// the row shows 2.
												for (CartItem2 cartItem : items) {
													if (item.itemId.equals(cartItem.itemId)) {
														item.originalCount = cartItem.count;
														viewHolder.countView.setText(cartItem.count + "");
														break;
													}
												}
												
												// Posted only when the server returned at least one
												// item, followed by a redraw of this list.
												EventBus.getDefault().post(new CartNumHolder());
												EventBus.getDefault().post(new CartRefreshHolder());
												CartAdapter.this.notifyDataSetChanged();
											}
										}
									}
								}
							});
							request.execute();
						}
					}
				}
			});
			holder.increaseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String message = "click increase button, currentCount:" + item.originalCount;
					if(item == null) {
						
					}
					else {
						// The client checks no upper bound here, so the new count is whatever the
						// server's reply holds.
						AddToCartRequest request = new AddToCartRequest(context2, item.itemId, 1);
						request.setListener(new HttpRequestTask.ResultListener() {
							
							@Override
							public void onResult(HttpRequestTask baseApiRequest,
									Object result) {
								if (baseApiRequest.resultCode != 0) {
									Toast.makeText(context2, R.string.cart_add_toast_add_fail, Toast.LENGTH_SHORT).show();
								} else {
									if (result == null) {

									} else {
										Pair<?, ?> pair = (Pair<?, ?>) result;
										CartItem2[] items = (CartItem2[]) pair.second;
										if (items == null || items.length == 0) {

										} else {
											for (CartItem2 cartItem : items) {
												if (item.itemId.equals(cartItem.itemId)) {
													item.originalCount = cartItem.count;
													viewHolder.countView.setText(cartItem.count + "");
													break;
												}
											}
											
											// 任何一项变化都要更新
											EventBus.getDefault().post(new CartNumHolder());
											EventBus.getDefault().post(new CartRefreshHolder());
											CartAdapter.this.notifyDataSetChanged();
										}
									}
								}
							}
						});
						request.execute();
					}
				}
			});
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The removal request is sent only after the user confirms in the dialog.
					new CommonDialog.CommonDialogBuilder(context2)
					.setTitle(R.string.cart_del_dialog_title)
					.setMessage(R.string.cart_del_dialog_message)
					.setPositiveButton(R.string.cart_del_dialog_positive_btn, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// 通知服务端
							RemoveFromCartRequest request = new RemoveFromCartRequest(context2, item.itemId);
							request.setListener(new HttpRequestTask.ResultListener() {

								@Override
								public void onResult(
										HttpRequestTask baseApiRequest,
										Object result) {
									// A non-zero resultCode and a null result both show the
									// delete-failure toast.
									if (baseApiRequest.resultCode != 0) {
										Toast.makeText(context2, R.string.cart_del_toast_delete_fail, Toast.LENGTH_SHORT).show();
									} else {
										if (result == null) {
											Toast.makeText(context2, R.string.cart_del_toast_delete_fail, Toast.LENGTH_SHORT).show();
										} else {
											// On success only events are posted; the item is not
											// removed from this adapter's list here.
											EventBus.getDefault().post(new CartNumHolder());
											EventBus.getDefault().post(new CartRefreshHolder());
										}
									}
								}
							});
							request.execute();
						}
					})
					.setNegativeButton(R.string.cart_del_dialog_negative_btn, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					})
					.show();
				}
			});
			// One listener serves both the picture and the title, and opens the product detail
			// page for this item's id.
			View.OnClickListener openDetailListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ProductDetailHotActivity.start(context, item.itemId);
				}
			};
			holder.picture.setOnClickListener(openDetailListener);
			holder.title.setOnClickListener(openDetailListener);
		}
		
		return convertView;
	}
	
	final class ViewHolder {
		CheckBox  selectBox;
		ImageView picture;
		TextView title;
		TextView price;
		
		ImageView decreaseButton;
		TextView countView;
		ImageView increaseButton;
		ImageView deleteButton;
	}
}
