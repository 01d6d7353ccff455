/*
 * Queries the media store for music, shows each song's title and artist in a two-line list, and on
 * a tap returns that song's DATA path as the result before finishing. The songs list is filled
 * once in onCreate, and both the adapter and the click handler index into it by position. The
 * insideApp flag is set on the two ways of leaving back into the app and cleared on each resume,
 * and it decides whether onStop releases the shared camera.
 */
package com.evnenex.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnenex.R;
import com.evnenex.music.Music;
import com.evnenex.view.RecorderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's music; a tap returns the chosen song's path as "SELECTED_MUSIC_DATA".
 */
public class ListMusicActivity extends Activity {

	/**
	 * The order here fixes the cursor indexes read in loadSongs, from 0 for _ID through 6 for
	 * DURATION.
	 */
	private static final String[] COLUMNS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION };

	private List<Music> songs = new ArrayList<Music>();

	/**
	 * onStop releases the camera only while this is false.
	 */
	private boolean insideApp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_music);
		// Must run before the adapter is built, since the adapter wraps this same list and no
		// change is signalled to it afterwards.
		loadSongs();
		ListView list = (ListView) findViewById(R.id.musicList);
		// The noMusic view shows instead of the list when the query found nothing or returned no
		// cursor.
		list.setEmptyView(findViewById(R.id.noMusic));
		list.setAdapter(new ArrayAdapter<Music>(this, android.R.layout.simple_list_item_2, android.R.id.text1, songs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView first fills text1 with the song's toString; both lines are then
				// overwritten with title and artist.
				View row = super.getView(position, convertView, parent);
				Music music = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(music.title);
				((TextView) row.findViewById(android.R.id.text2)).setText(music.artist);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// The position indexes songs directly because the adapter shows that list in the
				// same order.
				result.putExtra("SELECTED_MUSIC_DATA", songs.get(position).data);
				setResult(RESULT_OK, result);
				// Marks this exit as one back into the app, so the onStop that follows finish
				// leaves the camera open.
				insideApp = true;
				finish();
			}
		});
	}

	/**
	 * Reads the music of the media store, every column as a string.
	 */
	private void loadSongs() {
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS,
				MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[] { "0" }, MediaStore.Audio.Media.TITLE);
		// A null cursor leaves songs empty, so the empty view is shown.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			Music music = new Music();
			music.id = cursor.getString(0);
			music.album_id = cursor.getString(1);
			music.data = cursor.getString(2);
			music.display_name = cursor.getString(3);
			music.title = cursor.getString(4);
			music.artist = cursor.getString(5);
			music.duration = cursor.getString(6);
			songs.add(music);
		}
		cursor.close();
	}

	@Override
	public void onBackPressed() {
		insideApp = true;
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every return to the screen, so a later stop without a pick or back press
		// counts as leaving.
		insideApp = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Reached when the screen stops without a back press or pick, such as when the user
		// switches to another app; a RuntimeException from releasing is dropped so onStop still
		// completes.
		if (!insideApp) {
			try {
				RecorderView.releaseCamera();
			} catch (RuntimeException e) {
			}
		}
	}
}
