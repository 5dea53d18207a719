/*
 * Renders each row of the file picker list as an icon, a name and a size label.
 */
package com.welnetia.surootcommand;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ImagesAdapter extends ArrayAdapter<String>{

	private Activity mContext;
	private ArrayList<String> mNames;
	private ArrayList<Drawable> mIcon;
	private ArrayList<String> mSizes;

	/**
	 * The adapter itself holds values, which sets the row count and what getItem returns; names,
	 * icons and sizes are read at the same position, so all four lists must have the same length
	 * and order.
	 */
	public ImagesAdapter(Activity context, ArrayList<String> names, ArrayList<Drawable> icons,  ArrayList<String> sizes, ArrayList<String> values){
		super(context, R.layout.list_images, values);

		this.mContext = context;
		this.mNames = names;
		this.mIcon = icons;
		this.mSizes = sizes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mContext.getLayoutInflater();
		// Every call inflates a new row; convertView is not reused.
		View view = inflater.inflate(R.layout.list_images, null, true);

		ImageView mImg = (ImageView) view.findViewById(R.id.img);
		TextView mTxt = (TextView) view.findViewById(R.id.txt);
		TextView mSubTxt = (TextView) view.findViewById(R.id.subtxt);
		
		mImg.setImageDrawable(mIcon.get(position));
		mTxt.setText(mNames.get(position));
		mSubTxt.setText(mSizes.get(position));

		return view;
	}

}
