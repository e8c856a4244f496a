/*
 * Displays one picture from a list in a ScaleView and closes the host activity when that view
 * reports a scale exit. The list and index come only through the constructor and are kept in
 * fields.
 */
package com.qihoo.mall.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.mall.R;
import com.qihoo.mall.ScaleView.ScaleAttacher;
import com.qihoo.mall.ScaleView.ScaleView;
import com.qihoo.mall.util.ImageLoaderUtil;

import java.util.ArrayList;

/**
 * Shows pictures.get(position), both given by the constructor; position must lie inside the list.
 */
@SuppressLint("ValidFragment")
public class PictrueFragment extends Fragment implements ScaleAttacher.ScaleExitListener {
	private ArrayList<String> pictures;
	private int position;

	public PictrueFragment(ArrayList<String> pictures, int position) {
		this.pictures = pictures;
		this.position = position;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without the container and returned as the fragment's view.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.scale_pic_item, null);
		ScaleView scale = (ScaleView) view.findViewById(R.id.scale_pic_item);
		
		// ImageLoaderUtil loads the URL at the given index into the ScaleView.
		ImageLoaderUtil.displayImage(scale, pictures.get(position));
		
		scale.setScaleExitListener(this);
		
		return view;
	}

	/**
	 * The ScaleView calls this through the listener registered in onCreateView. It finishes the
	 * whole host activity, not just this fragment.
	 */
	@Override
	public void close() {
		getActivity().finish();
	}

}
