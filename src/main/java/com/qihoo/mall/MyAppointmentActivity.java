/*
 * Shows the user's appointments in a pull-to-refresh list loaded page by page through
 * BookListRequest. Pulling down reloads from page 1 and replaces the rows, and reaching the last
 * row requests the next page and appends it, with loadingMore stopping overlapping load-more
 * calls. After each successful load an empty-state layout with a shop button appears whenever the
 * adapter holds no rows.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qihoo.mall.adapter.AppointmentListAdapter;
import com.qihoo.mall.api.BookListRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.model.BookResponse;

import org.json.JSONObject;

/**
 * @brief MyAppointmentActivity.
 * @details
 */
public class MyAppointmentActivity extends NetworkActivity implements
		View.OnClickListener {
	/**
	 * @brief start the activity.
	 * @details
	 * @param context
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, MyAppointmentActivity.class);
		context.startActivity(intent);
	}

	/**
	 * @brief refresh appointments from server.
	 * @details
	 * @param activity
	 * @param refresh
	 */
	static void loadAppointmentsFromRefresh(MyAppointmentActivity activity,
			boolean refresh) {
		// showLoading is always false here, so pull and scroll loads rely on the list's own
		// indicator.
		activity.loadAppointments(false, refresh);
	}

	/**
	 * @brief load appointments.
	 * @details
	 * @param showLoading
	 */
	private void loadAppointments(final boolean showLoading,
			final boolean refresh) {
		// A refresh is never blocked by this guard; only a second load-more is dropped while one
		// is in flight.
		if (!refresh && loadingMore)
			return;
		if (showLoading)
			showLoading();
		// e.g. after page 2 a load-more asks for page 3, while a refresh always asks for page 1.
		page = refresh ? 1 : (page + 1);
		if (!refresh)
			loadingMore = true;
		BookListRequest request = new BookListRequest(this, page);
		request.setListener(new HttpRequestTask.ResultListener() {
			@Override
			public void onResult(HttpRequestTask httpTask, Object result) {
				if (!refresh)
					loadingMore = false;
				hideAll();
				listView.onRefreshComplete();
				// A failed load-more steps page back, so 3 returns to 2 and the next scroll to the
				// end retries page 3.
				if ((httpTask.resultCode != 0 || result == null) && !refresh)
					page--;
				if (httpTask.resultCode != 0)
					showError();
				else {
					if (result == null)
						showError();
					else {
						// Old rows are cleared only after a refresh succeeds, so a failed pull
						// keeps them on screen.
						if (refresh && adapter != null)
							adapter.clear();
						appointments = new BookResponse((JSONObject) result);
						if (result != null) {
							BookResponse.BookItem[] books = appointments.books;
							showItems(books);
						}
						// Checked after the new rows are added, so the empty layout shows only
						// when no rows exist at all.
						emptyLayout
								.setVisibility(adapter.getCount() == 0 ? View.VISIBLE
										: View.GONE);
						emptyText.setText(R.string.my_appointment_empty);
						shopButton.setText(R.string.goto_appointment);
						emptyImage
								.setBackgroundResource(R.drawable.my_appointment_empty_guide);
					}
				}
			}
		});
		request.execute();
	}

	@Override
	public final void onRetry() {
		// Retrying from the error view reloads page 1 with the loading indicator.
		loadAppointments(true, true);
	}

	/**
	 * @brief show appointment items to list view.
	 * @details
	 * @param books
	 */
	protected final void showItems(final BookResponse.BookItem[] books) {
		adapter.addAll(books);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_shopping:
			SingleWebViewActivity.start(MyAppointmentActivity.this,
					"http://mall.example/preorder2/yuyueallwap");
			break;
		default:
			break;
		}
	}

	private final class RefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
		@Override
		public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
			loadAppointmentsFromRefresh(MyAppointmentActivity.this, true);
		}
	}

	private final class LoadMoreListener implements PullToRefreshBase.OnLastItemVisibleListener {
		@Override
		public final void onLastItemVisible() {
			loadAppointmentsFromRefresh(MyAppointmentActivity.this, false);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	private TextView emptyText;
	private Button shopButton;
	private ImageView emptyImage;
	private RelativeLayout emptyLayout;
	private PullToRefreshListView listView;
	private RefreshListener refreshListener = new RefreshListener();
	private LoadMoreListener loadMoreListener = new LoadMoreListener();
	private BookResponse appointments;
	private int page;
	/** True while a load-more request is out; the list reports its last row again whenever a scroll stops there. */
	private boolean loadingMore;
	private AppointmentListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_appointment);
		setTitle(R.string.mine_item_appointment);
		emptyLayout = (RelativeLayout) findViewById(R.id.rlt_empty);
		emptyText = (TextView) findViewById(R.id.txt_empty);
		shopButton = (Button) findViewById(R.id.btn_shopping);
		emptyImage = (ImageView) findViewById(R.id.img_empty);
		listView = (PullToRefreshListView) findViewById(R.id.my_appointment_list);
		shopButton.setOnClickListener(this);
		listView.setOnRefreshListener(refreshListener);
		listView.setOnLastItemVisibleListener(loadMoreListener);
		adapter = new AppointmentListAdapter(this);
		listView.setAdapter(adapter);
		// The first load shows the loading view and starts at page 1.
		loadAppointments(true, true);
	}
}
