package com.mitenia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.activity.ChatActivity;
import com.mitenia.activity.ShowCameraActivity;
import com.mitenia.activity.ShowPhotoActivity;
import com.mitenia.activity.ValuationActivity;
import com.mitenia.chat.ChatController;
import com.mitenia.chat.ChatManager;
import com.mitenia.model.Range;
import com.mitenia.res.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a grid of chat function buttons from a list of Range items. Range.start is the button
 * background, label is the caption, and end picks what a tap does. Taps open the photo, camera or
 * rating screens, or set ChatManager.retryCount and reload ChatController. clickCount is shared by
 * all items in this adapter, and cameraOpened is shared across all instances.
 */
public final class MessageFunctionAdapter extends BaseAdapter {
	Context context;
	List<Range> items = new ArrayList<Range>();
	LayoutInflater inflater;
	
	int clickCount = 0;

	public MessageFunctionAdapter(Context context,List<Range> ranges) {
		this.context = context;
		this.items = ranges;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Range range = items.get(position);
		ViewHolder holder = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.xn_message_function_layout, null);
			holder = new ViewHolder();
			holder.button = (ImageView) convertView.findViewById(R.id.messageFunctionBtn);
			holder.nameText = (TextView)convertView.findViewById(R.id.messageFunctionName);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.button.setBackgroundResource(range.start);
		holder.nameText.setText(range.label);
		holder.button.setTag(position);
		// The listener is set on every bind, so a recycled view always acts on the Range for its
		// current position.
		holder.button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(range.end == 0){
					Intent photoIntent = new Intent(context,ShowPhotoActivity.class);
					context.startActivity(photoIntent);
				}else if(range.end == 1){
					// The camera screen opens only while the static cameraOpened is 0. The first
					// tap sets it to 1, so later taps do nothing unless something else resets it.
					if(cameraOpened==0){
						Intent cameraIntent = new Intent(context,ShowCameraActivity.class);
						context.startActivity(cameraIntent);
						cameraOpened = 1;
					}
				}else if (range.end == 2) {
					// If rating is not allowed, a toast appears only on clicks 1, 6, 11 and so on,
					// because clickCount is checked before it is incremented (0, 5, 10). The toast
					// text depends on ChatActivity.evaluated.
					if (ChatActivity.evaluable == 1) {
						Intent evalIntent = new Intent(context, ValuationActivity.class);
						context.startActivity(evalIntent);
					} else {
						if (clickCount % 5 == 0) {
							if (ChatActivity.evaluated) {
								Toast.makeText(context, R.string.xn_evaluated, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, R.string.xn_noevaluat, Toast.LENGTH_SHORT).show();
							}
						}
						clickCount++;
					}
				}else if (range.end == 3) {
					// Codes 3, 4 and 5 set retryCount to 0, 1 and 2 and then ask ChatController to
					// reload.
					ChatManager.retryCount = 0;
					ChatController.getInstance().reload();
				}else if (range.end == 4) {
					ChatManager.retryCount = 1;
					ChatController.getInstance().reload();
				}else if (range.end == 5) {
					ChatManager.retryCount = 2;
					ChatController.getInstance().reload();
				}
			} 
		});
		return convertView;
	}
	/**
	 * Static, so the camera-open guard holds across adapter instances and screens.
	 */
	public static int cameraOpened=0;
	final class ViewHolder{  
		//功能Button
        ImageView button;
        //功能名字
        TextView nameText;
    }
	
	
}
