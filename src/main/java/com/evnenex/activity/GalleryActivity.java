/*
 * Shows the photos or videos saved in an app-named folder on external storage as a grid. Tapping
 * an item opens it in a viewer app, and a long press toggles it into a selection that can be
 * shared or deleted. `entities` backs the grid's adapter, `selectedPositions` holds grid indices
 * into that list, and each entity's `selected` flag mirrors membership in it. `onTabClicked`
 * switches between photo and video mode and rebuilds the list. `insideApp` decides whether
 * `onStop` releases the camera: only `onBackPressed` sets it, and `onResume` resets it.
 */
package com.evnenex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.evnenex.R;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.gallery.GalleryEntity;
import com.evnenex.gallery.ThumbnailAdapter;
import com.evnenex.view.RecorderView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GalleryActivity extends Activity {

	private GridView gridView;
	private List<GalleryEntity> entities = new ArrayList<GalleryEntity>();
	/**
	 * Indices into `entities`, valid only until that list changes; `clearSelections` resets these
	 * together with the entities' `selected` flags.
	 */
	private List<Integer> selectedPositions = new ArrayList<Integer>();
	/**
	 * True lists files ending in "jpeg" or "jpg", false lists those ending in "mp4"; starts true
	 * and is flipped only by `onTabClicked`.
	 */
	private boolean imageMode = true;
	private boolean insideApp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);
		gridView = (GridView) findViewById(R.id.gridView);

		// `onTabClicked` flips `imageMode` to false and already calls `initializeGallery`, so in
		// video mode the grid is built twice.
		if (EvnenexApplication.MODE_VIDEO) {
			onTabClicked(null);
		}

		initializeGallery();
	}

	private void initializeGallery() {
		// Selections are cleared first because their indices would not match the rebuilt list.
		clearSelections();
		entities.clear();
		String path = Environment.getExternalStorageDirectory().toString()
				+ "/" + getString(R.string.app_name);
		File directory = new File(path);
		// `listFiles` returns null when the folder is missing or unreadable, which leaves the
		// gallery empty.
		File[] files = directory.listFiles();

		if (files != null) {
			// Reverse natural `File` order compares path strings descending, so "b.jpg" is listed
			// before "a.jpg".
			Arrays.sort(files, Collections.reverseOrder());

			for (File f : files) {
				String extension = "mp4";
				if (imageMode) {
					extension = "jpeg";
					// The suffix test is case-sensitive on the name: "x.jpeg" and "x.jpg" match,
					// but "x.JPG" does not.
					if (f.getName().endsWith(extension)
							|| f.getName().endsWith("jpg")) {
						entities.add(new GalleryEntity(f, imageMode));
					}
				} else {
					if (f.getName().endsWith(extension)) {
						entities.add(new GalleryEntity(f, imageMode));
					}
				}
			}
		}
		// The adapter receives this same list object, so later removals from `entities` appear
		// after `notifyDataSetChanged`.
		ThumbnailAdapter adapter = new ThumbnailAdapter(this,
				R.layout.list_item_thumbnail, R.id.label, entities);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap opens the item only when nothing is selected; while a selection exists, a
				// tap just cancels it.
				if (selectedPositions.isEmpty()) {
					onPlayClick(view);
				} else {
					clearSelections();
				}

			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageView box = (ImageView) view.findViewById(R.id.itemCheckBox);
				if (selectedPositions.contains(position)) {
					box.setVisibility(View.INVISIBLE);
					// The cast makes this call `remove(Object)`, dropping the value rather than
					// the element at index `position`.
					selectedPositions.remove((Integer) position);
					entities.get(position).selected = false;
				} else {
					box.setVisibility(View.VISIBLE);
					selectedPositions.add(position);
					entities.get(position).selected = true;
				}

				if (selectedPositions.isEmpty()) {
					findViewById(R.id.delete_button).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.share_button).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.gallery_hint)
							.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.delete_button).setVisibility(
							View.VISIBLE);
					findViewById(R.id.share_button).setVisibility(View.VISIBLE);
					findViewById(R.id.gallery_hint).setVisibility(
							View.INVISIBLE);
				}

				// Returning true consumes the long press, so no click is also delivered for it.
				return true;
			}
		});
	}

	private void clearSelections() {
		findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.share_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.gallery_hint).setVisibility(View.VISIBLE);

		// Flags are reset before the list is cleared, since the list supplies which entities to
		// reset.
		for (int selectedPosition : selectedPositions) {
			entities.get(selectedPosition).selected = false;
		}

		selectedPositions.clear();

		// Redraws the rows so their checkboxes reflect the cleared flags.
		gridView.invalidateViews();
	}

	private Context getContext() {
		return this;
	}

	public void onShareClick(View v) {
		if (!selectedPositions.isEmpty()) {
			List<Uri> uris = new ArrayList<Uri>();

			for (int position : selectedPositions) {
				GalleryEntity selectedEntity = (GalleryEntity) gridView
						.getItemAtPosition(position);
				// Collects one file Uri per selected entry; this runs before `clearSelections`
				// empties the index list.
				uris.add(Uri.fromFile(selectedEntity.file));
			}

			clearSelections();

			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
			// Two or more files use `ACTION_SEND_MULTIPLE` with a Uri list; the cast holds because
			// `uris` was created as an `ArrayList`.
			if (uris.size() > 1) {
				share.setAction(Intent.ACTION_SEND_MULTIPLE);
				share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						(ArrayList<Uri>) uris);
			} else {
				share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			}

			if (imageMode) {
				share.setType("image/*");
			} else {
				share.setType("video/*");
			}
			try {
				// Leaving through the chooser counts as leaving the app, so `onStop` releases the
				// camera.
				insideApp = false;
				startActivity(Intent.createChooser(share,
						getString(R.string.share)));
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(getContext(), getString(R.string.app_not_found),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onPlayClick(View v) {
		// Position comes from the clicked row view. The extension is read from the file Uri, e.g.
		// ".../a.mp4" gives "mp4" and so "video/mp4". A missing viewer app lands in the catch
		// below.
		int position = gridView.getPositionForView(v);
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File file = entities.get(position).file;
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri
					.fromFile(file).toString());
			String mimetype = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);
			intent.setDataAndType(Uri.fromFile(file), mimetype);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getContext(), getString(R.string.app_not_found),
					Toast.LENGTH_LONG).show();
		}
	}

	public void onDeleteClick(View v) {
		if (!selectedPositions.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			// The confirmation text is the delete label followed by the selection count, e.g.
			// three selected files give the label plus " 3".
			String messageToShow = getString(R.string.delete) + " "
					+ selectedPositions.size();
			builder.setMessage(messageToShow)
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// Entities are collected first and removed only after the
									// loop, so removals do not shift the positions
									// `getItemAtPosition` still reads.
									ArrayList<GalleryEntity> deletedEntities = new ArrayList<GalleryEntity>();
									for (int position : selectedPositions) {
										GalleryEntity selectedEntity = (GalleryEntity) gridView
												.getItemAtPosition(position);
										Uri currentURI = Uri
												.fromFile(selectedEntity.file);
										selectedEntity.file.delete();
										// The media-scanner broadcast lets the system media index
										// notice the deleted file.
										sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
												currentURI));
										deletedEntities.add(selectedEntity);
									}

									for (GalleryEntity entity : deletedEntities) {
										entities.remove(entity);
										sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
												Uri.fromFile(entity.file)));
									}

									// Cleared directly rather than through `clearSelections`,
									// because the indices no longer match the shortened `entities`
									// list.
									selectedPositions.clear();
									findViewById(R.id.delete_button)
											.setVisibility(View.INVISIBLE);
									findViewById(R.id.share_button)
											.setVisibility(View.INVISIBLE);
									findViewById(R.id.gallery_hint)
											.setVisibility(View.VISIBLE);
									((BaseAdapter) gridView.getAdapter())
											.notifyDataSetChanged();
									gridView.invalidateViews();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create().show();
		}
	}

	public void onHomeClicked(View v) {
		onBackPressed();
	}

	/**
	 * The tab of the mode being entered is disabled and the other is enabled. Rebuilding the
	 * gallery also clears any selection.
	 */
	public void onTabClicked(View v) {
		Button tabPhoto = (Button) findViewById(R.id.tabPhoto);
		Button tabVideo = (Button) findViewById(R.id.tabVideo);

		if (imageMode) {
			imageMode = false;

			tabPhoto.setEnabled(true);
			tabVideo.setEnabled(false);

			findViewById(R.id.selectedPhoto).setBackgroundColor(
					getResources().getColor(R.color.background_color));
			findViewById(R.id.selectedVideo).setBackgroundColor(
					getResources().getColor(R.color.white));
		} else {
			imageMode = true;

			tabPhoto.setEnabled(false);
			tabVideo.setEnabled(true);

			findViewById(R.id.selectedPhoto).setBackgroundColor(
					getResources().getColor(R.color.white));
			findViewById(R.id.selectedVideo).setBackgroundColor(
					getResources().getColor(R.color.background_color));
		}
		initializeGallery();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back navigation sets this to true, so resetting it here makes a later departure by other
		// means release the camera.
		insideApp = false;
	}

	@Override
	public void onBackPressed() {
		insideApp = true;
		if (!selectedPositions.isEmpty()) {
			clearSelections();
		}
		finish();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// A `RuntimeException` from releasing the camera is swallowed.
		if (!insideApp) {
			try {
				RecorderView.releaseCamera();
			} catch (RuntimeException e) {

			}

		}
	}

}
