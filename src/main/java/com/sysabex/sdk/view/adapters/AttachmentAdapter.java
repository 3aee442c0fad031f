package com.sysabex.sdk.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysabex.sdk.tools.ImageFileHelper;
import com.sysabex.sdk.view.Size;

import java.io.File;
import java.util.List;

/**
 * Views of attachment files: an image shows the picture, any other file its name. size is the size
 * the pictures are decoded for (through ImageFileHelper's cache); null decodes them at full size.
 */
public class AttachmentAdapter extends BaseAdapter {
	private final Context _context;
	private final List<String> _paths;
	private final Size _size;

	public AttachmentAdapter(Context context, List<String> paths, Size size) {
		_context = context;
		_paths = paths;
		_size = size;
	}

	@Override
	public int getCount() {
		return _paths.size();
	}

	@Override
	public Object getItem(int position) {
		return _paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String path = _paths.get(position);
		if (ImageFileHelper.isImage(path)) {
			ImageView image = new ImageView(_context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Bitmap bitmap = ImageFileHelper.getBitmap(path, _size);
			if (bitmap != null)
				image.setImageBitmap(bitmap);
			return image;
		}

		TextView name = new TextView(_context);
		name.setText(new File(path).getName());
		name.setTextColor(Color.GRAY);
		name.setGravity(Gravity.CENTER);
		return name;
	}
}
