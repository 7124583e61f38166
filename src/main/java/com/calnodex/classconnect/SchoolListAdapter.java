/*
 * Builds rows from SchoolItem objects, each with a bold name and an optional icon, and shows one
 * placeholder row when the list is empty. For a row with a non-empty image URL, getView first asks
 * AppSession.loadBitmap for a copy stored under the item's image path. If there is none, it
 * decodes the downloaded file under the public Pictures folder. When that file's bounds decode, it
 * is saved through saveBitmap, and the downloaded file is then deleted. Tapping a real row calls
 * the hosting CC_School's openSchool with that position.
 */
package com.calnodex.classconnect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class SchoolListAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	private ArrayList schools;
	SchoolItem selectedSchool = null;
	AppSession controller;

	private static LayoutInflater inflater = null;

	/*************** Adapter Constructor *****************/
	public SchoolListAdapter(Activity act, ArrayList data, Resources resLocal) {

		/********** Take passed values **********/

		activity = act;
		schools = data;

		/*********** Layout inflator to call external xml layout () ***********/
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The controller supplies the loadBitmap and saveBitmap used for the icon copies in
		// getView.
		controller = AppSession.getInstance();
	}

	// Delete the image
	public boolean deleteImageFile(String imageUrl) {

		// The URL is resolved against the public Pictures folder. The method returns true whether
		// or not the file existed or was deleted, and failures are only logged.
		try {
			File root = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File file = new File(root.getAbsolutePath() + "/" + imageUrl);

			if (file.isFile() || file.exists()) {
				file.delete();
			} else {
				LogConfig.logWarning(LogConfig.Module.MOD_SCHOOL, "CC_School_Adapter", "image file does not exist to be deleted");
			}
		} catch (Exception exp) {
			LogConfig.logError(LogConfig.Module.MOD_SCHOOL, "CC_School", "image delete hit exception");
			exp.printStackTrace();
		}
		return true;
	}

	// Load image locally
	public Bitmap loadImage(String imageUrl) {

		Bitmap bitmap = null;
		try {

			File root = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File file = new File(root.getAbsolutePath() + "/" + imageUrl);

			// File.length() returns 0 for a missing file, so a missing or empty file takes the
			// warning branch whatever the first three checks give.
			if ((file.isFile() || file.exists() || file.canRead())
					&& file.length() > 0) {
				// File exists
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			} else {
				LogConfig.logWarning(LogConfig.Module.MOD_SCHOOL, "CC_School", "image file has not yet been downloaded");
			}
		} catch (Exception exp) {
			LogConfig.logError(LogConfig.Module.MOD_SCHOOL, "CC_School", "imageDownload hit exception");
			exp.printStackTrace();
		}

		// Stays null when the file is missing or empty, when decoding fails, or when an exception
		// is caught.
		return bitmap;
	}

	/******** Size of the passed list; one row for the empty message ************/
	public int getCount() {

		// One row stands in for an empty list so the "No Schools to display" text appears.
		if (schools.size() <= 0)
			return 1;
		return schools.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/********* Create a holder Class to contain inflated xml file elements *********/
	public static class ViewHolder {

		public ImageView iconView;
		public TextView nameView;

	}

	/****** Depends upon data size called for each row , Create each ListView
	 * row *****/
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		if (convertView == null) {

			/****** Inflate cc_school_item.xml file for each row *******/
			vi = inflater.inflate(R.layout.cc_school_item, null);

			/****** View Holder Object to contain cc_school_item.xml file elements ******/

			holder = new ViewHolder();
			holder.nameView = (TextView) vi.findViewById(R.id.school_name);
			holder.iconView = (ImageView) vi.findViewById(R.id.school_icon);
			// The bold face is set once at inflation, since it never changes per row.
			holder.nameView.setTypeface(Typeface.DEFAULT_BOLD);
			/************ Store the holder in the row view ************/
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		if (schools.size() <= 0) {
			holder.nameView.setText("No Schools to display");

		}

		else {

			/**** Get each Model object from Arraylist ********/

			selectedSchool = (SchoolItem) schools.get(position);

			/************ Set Model values in Holder elements ***********/

			holder.nameView.setText(selectedSchool.getName());
			String imageUrl = selectedSchool.getImageUrl();
			// A null or empty URL skips both lookups and hides the icon.
			if ((imageUrl != null) && (!imageUrl.equals(""))) {
				// The stored copy, keyed by the image path rather than the URL, is tried first so
				// the download is decoded only once.
				Bitmap image = controller.loadBitmap(selectedSchool.getImagePath());
								

				if (null == image) {					
					image = loadImage(imageUrl);
					if (null != image) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// With inJustDecodeBounds only dimensions are read. outWidth and outHeight
						// stay -1 when the format cannot be decoded, so only readable files are
						// saved.
						options.inJustDecodeBounds = true;
						// read the bounds from the downloaded file under Pictures
						File root = Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						BitmapFactory.decodeFile(root.getAbsolutePath() + "/" + imageUrl,
								options);
						if ((options.outWidth != -1)
								&& (options.outHeight != -1)) {
							// This is a supported format
							controller.saveBitmap(selectedSchool.getImagePath(),
									image);
						}
					}
					// The downloaded file is removed even when nothing was saved, so a later call
					// finds neither copy for that school.
					deleteImageFile(imageUrl);
				}
				
				if (null != image) {
					holder.iconView.setImageBitmap(image);
					holder.iconView.setVisibility(View.VISIBLE);
				} else {
					// Clearing the bitmap stops a recycled row from showing another school's icon,
					// and INVISIBLE rather than GONE keeps the icon's layout space.
					holder.iconView.setImageBitmap(null);
					holder.iconView.setVisibility(View.INVISIBLE);
				}

			} else {
				holder.iconView.setImageBitmap(null);
				holder.iconView.setVisibility(View.INVISIBLE);
			}

			// Only real items get a click listener, so the placeholder branch attaches none.
			vi.setOnClickListener(new RowClickListener(position));
		}

		return vi;
	}

	@Override
	public void onClick(View v) {

	}

	private class RowClickListener implements View.OnClickListener {

		private int position;

		RowClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {

			// The cast requires the adapter's activity to be CC_School.
			CC_School school = ((CC_School) activity);
			school.openSchool(position);

		}
	}

}
