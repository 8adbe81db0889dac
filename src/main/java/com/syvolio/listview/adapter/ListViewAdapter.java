/*
 * Binds a list of User rows to listitem views. For each row, getView reads the path and shows a
 * decoded thumbnail when the path has a picture extension, or otherwise a folder, music or other
 * icon. It also sets a click listener that starts OpenFile for a folder or PlayMusicActivity for
 * an .mp3, passing the path as the filePath extra.
 */
package com.syvolio.listview.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.models.User;
import com.syvolio.activity.OpenFile;
import com.syvolio.activity.PlayMusicActivity;
import com.syvolio.activity.R;

import java.io.File;
import java.util.List;

/**
 * Shows each User as a listitem row: its text, and an icon chosen by its path. Tapping a folder
 * row opens it in OpenFile, tapping an .mp3 row plays it in PlayMusicActivity.
 */
public class ListViewAdapter extends BaseAdapter {
	private static final int ICON_SIZE = 48;//缩略图边长
	private Context context;
	private List<User> list;

	public ListViewAdapter(Context context, List<User> list) {
		this.context = context;
		// Kept by reference, not copied, so addItem and the caller change the same list.
		this.list = list;
	}

	public void addItem(User u) {
		list.add(u);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and every field below is set again so nothing from its old row
		// stays.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem, parent, false);
		}
		User u = list.get(position);
		final String path = u.getIconUrl();
		final boolean isFolder = new File(path).isDirectory();
		final boolean isMp3 = path.endsWith(".mp3");
		((TextView) convertView.findViewById(R.id.list_item_text)).setText(u.getUserName());

		ImageView icon = convertView.findViewById(R.id.usericon);
		// A folder named like a picture fails to decode, gets null, and falls back to the folder
		// icon.
		Bitmap picture = isImg(path) ? thumbnail(path) : null;
		if (picture != null) {
			icon.setImageBitmap(picture);
		} else {
			icon.setImageResource(isFolder ? R.drawable.folder : isMp3 ? R.drawable.music : R.drawable.other);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A folder wins over .mp3; any other row starts nothing.
				Class<?> target = isFolder ? OpenFile.class : isMp3 ? PlayMusicActivity.class : null;
				if (target != null) {
					Intent intent = new Intent(context, target);
					intent.putExtra("filePath", path);
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	private boolean isImg(String name) {
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp");
	}

	/** Decodes the picture at about ICON_SIZE pixels a side; null when it is no picture. */
	private Bitmap thumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A 300-pixel-wide picture gives 300 / 48 = 6. If the bounds pass fails, both sides are
		// -1, the division gives 0, and max keeps the sample size at 1.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / ICON_SIZE);
		options.inJustDecodeBounds = false;
		// Returns null when the file can't be decoded.
		return BitmapFactory.decodeFile(path, options);
	}
}
