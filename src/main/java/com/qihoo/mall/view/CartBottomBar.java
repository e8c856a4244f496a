/*
 * Bottom bar for a cart list, with a select-all checkbox, a total price and a go-to-order action.
 * The owner passes in the adapter and the item array, then calls updateSummary to set the checkbox
 * and the total from the items. Toggling the checkbox writes the selected flag into every item and
 * asks the adapter to redraw. Tapping the order text starts the submit-order screen with the
 * stored context.
 */
package com.qihoo.mall.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.SubmitOrderActivity;
import com.qihoo.mall.adapter.CartAdapter;
import com.qihoo.mall.model.CartItem2;
import com.qihoo.mall.util.AppUtils;

public class CartBottomBar extends LinearLayout {
	
    private Context context;
	private CartAdapter adapter;

	private CartItem2[] items;
	private TextView totalPriceView;
	private TextView gotoOrderView;
	private CheckBox selectAllBox;

	private SelectAllListener selectAllListener = new SelectAllListener();
	private GotoOrderListener gotoOrderListener = new GotoOrderListener();

    public CartBottomBar(Context context) {
        super(context);
        initViews(context);
    }

    public CartBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CartBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.bar_cart_bottom, this);
        
        selectAllBox = (CheckBox)findViewById(R.id.cbx_select_all);
        totalPriceView = (TextView)findViewById(R.id.txt_total_price);
        gotoOrderView = (TextView)findViewById(R.id.txt_goto_order);

        selectAllBox.setOnCheckedChangeListener(selectAllListener);
        gotoOrderView.setOnClickListener(gotoOrderListener);
    }

    /**
     * The adapter must be set before the select-all box is toggled while items are present,
     * because the listener calls notifyDataSetChanged on it.
     */
    public final void setAdapter(CartAdapter adapter) {
        this.adapter = adapter;
    }

    public final void setItems(CartItem2[] items) {
        this.items = items;
    }
    
    public final void updateSummary() {
        // With null or empty items the method returns early, so the checkbox and the total keep
        // whatever they showed before.
        if (items == null || items.length == 0) {
            return;
        }

        boolean all = true;
        for (CartItem2 item : items) {
            if (!item.selected) {
                all = false;
                break;
            }
        }

        // The listener is detached while the box is checked from code; otherwise setChecked would
        // fire SelectAllListener and overwrite every item's selected flag with the computed value.
        selectAllBox.setOnCheckedChangeListener(null);
        selectAllBox.setChecked(all);
        selectAllBox.setOnCheckedChangeListener(selectAllListener);

        // The total adds up every item, selected or not: counts 2 and 1 at prices 10.0 and 5.5
        // give 25.5, which AppUtils then formats for display.
        float total = 0;
        for (CartItem2 item : items) {
			total += item.originalCount * item.priceSale;
        }
        totalPriceView.setText(AppUtils.formatPrice(total));
    }
    
    private final class SelectAllListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public final void onCheckedChanged(CompoundButton btn, boolean checked) {
            if (items == null || items.length <= 0) {
            	return;
            }
            for (CartItem2 item : items) {
                item.selected = checked;
            }
            adapter.notifyDataSetChanged();
        }

    }

    private final class GotoOrderListener implements OnClickListener {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.txt_goto_order:
                	SubmitOrderActivity.start(context);
                    break;
                default:
                    break;
            }
        }

    }
}
