/*
 * Lists the media rows of one type (background image, foreground image, video or audio) from the
 * local "media" table, and lets the user add, renumber, replace or delete them. Adding or
 * replacing starts a camera, picker or recorder activity. onActivityResult then copies or crops
 * what comes back into the app's media folders and passes a ContentValues to insertItem or
 * replaceItem. Those methods write the table and mirror the change in mMediaList. mMediaList is
 * the shared state: the adapter draws it, and scroll handling and the background tasks fill its
 * thumbnails. mActionType and mClickedLineNo tell each returning result which action and row it
 * belongs to, and both are saved across recreation.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.audioRecorder.AndroidAudioRecorder;
import com.prinotra.audioRecorder.model.AudioChannel;
import com.prinotra.audioRecorder.model.AudioSampleRate;
import com.prinotra.audioRecorder.model.AudioSource;
import com.prinotra.camera.CropImage;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.db.DBHelper;
import com.prinotra.smart.util.CustomMediaScanner;
import com.prinotra.smart.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Implements OnScrollListener so the list's scroll state can decide whether thumbnails are decoded
 * now or left as placeholders until scrolling stops.
 */
public class MediaListActivity extends AppCompatActivity implements OnScrollListener {

	/**
	 * Assigned at the end of onCreate and used as the host activity when the audio recorder is
	 * launched from a click or from the record dialog.
	 */
	Activity mActivity;

	/**
	 * These strings are written to the "type" column and compared against mMediaType, which
	 * selects the rows that load and the sources the menus offer.
	 */
	public static String MEDIA_TYPE_BG_IMAGE = "bg";
	public static String MEDIA_TYPE_FG_IMAGE = "fg";
	public static String MEDIA_TYPE_VIDEO = "video";
	public static String MEDIA_TYPE_AUDIO = "audio";

	SharedPreferences mPref;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * CROP_FROM_CAMERA is started from within onActivityResult as a second step after a camera,
	 * gallery or file pick of an image.
	 */
	private final int PICK_FROM_GALLERY = 1;
	private final int PICK_FROM_FILE = 5;
	private final int PICK_FROM_CAMERA = 2;
	private final int CROP_FROM_CAMERA = 3;
	private final int PICK_FROM_AUDIO = 4;
	private final int VOICE_RECORD = 6;

	/**
	 * Holds the picked or captured media location until it is handed to the crop activity. It is
	 * saved in onSaveInstanceState so it survives recreation while another activity is in front.
	 */
	private Uri mMediaCaptureUri;
	/**
	 * True while the list is flinging or being dragged; getView then shows stored bitmaps or a
	 * placeholder instead of decoding files on the UI thread.
	 */
	private boolean mBusy = false;

	/**
	 * One model per table row of the current type, kept in the order Collections.sort gives. Every
	 * adapter position and mClickedLineNo index into this list.
	 */
	private ArrayList<MediaRowModel> mMediaList;
	ListView mListView;
	TextView mEmptyView;
	/**
	 * Read by onCreate, initList, the menus and the result handlers, so setMediaType has to be
	 * called before those run for a type other than the background image default.
	 */
	private String mMediaType = MEDIA_TYPE_BG_IMAGE;

	/**
	 * Only the values 1 and 3 change what the result handlers do: 1 inserts a new row and 3
	 * overwrites the row at mClickedLineNo.
	 */
	private int mActionType = 1; // 1 : ADD.. 2 : CHANGE ITEM NO.. 3: REPLACE ITEM.. 4: DELETE ITEM
	/**
	 * A position in mMediaList, set when an item number is tapped, not the item number itself. -1
	 * means no row has been chosen yet.
	 */
	private int mClickedLineNo = -1;

	MediaPlayer mPlayer;
	/**
	 * The time just before the video camera starts; rows in the media store taken at or after it
	 * count as the new recording.
	 */
	private long mCameraActionTime = -1;

	int oldPlayPosition = -1;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * The file name that CameraCaptureActivity returns; it is resolved inside IMAGE_DIR and also
	 * passed on to the crop activity.
	 */
	private String mSavedFilePath;
	/**
	 * The device's total memory. decodeSampledBitmapFromResource compares it with a fixed
	 * threshold to decide whether to shrink decoded images further.
	 */
	private long mMemSize;

	/**
	 * Used by CopyTask after each copy to rescan the project folder, so copied files show up in
	 * media queries.
	 */
	CustomMediaScanner       mCustomMediaScanner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the pending action, row and capture location, so a result that arrives after
		// the activity was recreated still goes to the right add or replace path.
		if(savedInstanceState!=null){
			String str = savedInstanceState.getString("mMediaCaptureUri");
			if(str!=null){
				mMediaCaptureUri = Uri.parse(str);
			}
			mActionType = savedInstanceState.getInt("mActionType");
			mClickedLineNo = savedInstanceState.getInt("mClickedLineNo");
		}

		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		setContentView(R.layout.list_view);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
		// Full screen hides the status bar. The available height is therefore measured below from
		// the whole window minus the stored title bar height.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// When playback completes, oldPlayPosition is reset to -1, which marks that no row is
		// playing.
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				oldPlayPosition = -1;
			}
		});

		// The rows are loaded and sorted before the adapter is attached, so the first layout pass
		// already has data. If initList fails, it finishes the activity.
		mMediaList = new ArrayList<MediaRowModel>();
		initList();
		Collections.sort(mMediaList);

		mListView = (ListView) findViewById(R.id.listview);
		mEmptyView = (TextView) findViewById(android.R.id.empty);

		// The adapter reads mMediaList directly, so every later change to the list is followed by
		// notifyDataSetChanged.
		mListView.setAdapter(new MediaViewAdapter(this));
		mListView.setOnScrollListener(this);

		mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// An audio row opens the recorder preview on the existing file with request code
				// 0. No case in onActivityResult handles code 0, so nothing is written back.
				if(mMediaType.equals(MEDIA_TYPE_AUDIO)){
					String audioPath = mMediaList.get(position).path;

					AndroidAudioRecorder.with(mActivity)
						.setFilePath(audioPath)
						.setColor(Color.BLACK)
						.setRequestCode(0)

						.setSource(AudioSource.MIC)
						.setChannel(AudioChannel.STEREO)
						.setSampleRate(AudioSampleRate.HZ_48000)
						.setAutoStart(false)
						.setKeepDisplayOn(true)
						.setPreviewUi(true)

						.record();
				} else {
					// Other types open PreViewActivity with the row's type, path, dpi and etc
					// values as extras.
					Intent i = new Intent(getApplicationContext(), PreViewActivity.class);
					i.putExtra("type", mMediaType);
					i.putExtra("path", mMediaList.get(position).path);
					i.putExtra("dpi", mMediaList.get(position).dpi);
					i.putExtra("etc", mMediaList.get(position).etc);
					startActivity(i);
				}
			}
		});

		// Set here, after the listeners are created. The listeners read it only when they fire,
		// which is later.
		mActivity = this;
		mCustomMediaScanner = new CustomMediaScanner( this.getApplicationContext(), CustomMediaScanner.WAITING_LIMIT_TIME);

		// 동영상 썸네일 만들기
		if(mMediaType.equals(MEDIA_TYPE_VIDEO)){
			// Video rows get no thumbnails from the scroll handling, so all of them are built here
			// in the background. THREAD_POOL_EXECUTOR lets this task run alongside other
			// AsyncTasks instead of waiting for them in the serial queue.
			if (Build.VERSION.SDK_INT >= 11)
				new VideoThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, VideoThumbnailTask.REFRESH_ALL);
			else new VideoThumbnailTask().execute(VideoThumbnailTask.REFRESH_ALL);
		}
		Point windowSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(windowSize);
		mScreenWidth = windowSize.x;
		// The target size for decoding images: the window minus the title bar height saved by
		// HomeActivity, with HomeActivity's fallback value when none is saved.
		mScreenHeight = windowSize.y - PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.PREF_TITLEBAR_HEIGHT, HomeActivity.TITLEBAR_HEIGHT_VALUE);
		mMemSize = getAvailableMemory().totalMem;

		// Runs after initList so the empty label matches the loaded count.
		showEmptyView();
	}

	/**
	 * Fills a MemoryInfo from ActivityManager. Only totalMem is used here.
	 */
	private MemoryInfo getAvailableMemory() {
	    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    MemoryInfo memoryInfo = new MemoryInfo();
	    activityManager.getMemoryInfo(memoryInfo);
	    return memoryInfo;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add_item is added as a disabled submenu, so it shows as a label above the add sources
		// that follow.
		getMenuInflater().inflate(R.menu.item, menu);
		menu.addSubMenu(Menu.NONE, R.string.add_item, Menu.NONE, R.string.add_item);

		menu.findItem(R.string.add_item).setEnabled(false);

		// String resource ids serve as menu item ids, which lets onOptionsItemSelected switch on
		// the same constants. Audio offers internal and external pickers and the recorder; video
		// and images offer camera, gallery and file.
		if(mMediaType.equals(MEDIA_TYPE_AUDIO)){
			menu.add(0, R.string.add_item_from_internal, 1, R.string.add_item_from_internal);
			menu.add(0, R.string.add_item_from_external, 2, R.string.add_item_from_external);
			menu.add(0, R.string.add_item_from_record, 3, R.string.add_item_from_record);

		}else if(mMediaType.equals(MEDIA_TYPE_VIDEO)){
			menu.add(0, R.string.add_item_from_camera_1, 1, R.string.add_item_from_camera_1);
			menu.add(0, R.string.add_item_from_gallery_1, 2, R.string.add_item_from_gallery_1);
			menu.add(0, R.string.add_item_from_file_1, 2, R.string.add_item_from_file_1);

		}else{
			menu.add(0, R.string.add_item_from_camera, 1, R.string.add_item_from_camera);
			menu.add(0, R.string.add_item_from_gallery, 2, R.string.add_item_from_gallery);
			menu.add(0, R.string.add_item_from_file_1, 2, R.string.add_item_from_file_1);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			return true;

		// Every add source first marks the action as an add. It then refuses to go on when the
		// next free item number would be above 199.
		case R.string.add_item_from_camera: case R.string.add_item_from_camera_1: case R.string.add_item_from_external: case R.string.add_item_from_file_1: case R.string.add_item_from_gallery: case R.string.add_item_from_gallery_1: case R.string.add_item_from_internal: case R.string.add_item_from_record:
			mActionType = 1;
			// getItemNo returns 200 only when all numbers from 1 to 199 are taken, so this check
			// stops a 200th row from being added.
			if(getItemNo()>199){ // no more insert
				Toast.makeText(getApplicationContext(), getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();
				return false;
			}
			break;
		default:
			break;
		}

		// A second switch sends the chosen source to its launcher. The result returns later
		// through onActivityResult with the matching request code.
		switch(item.getItemId()){
		case R.string.add_item_from_camera: case R.string.add_item_from_camera_1: // from Cameras

			doTakePhotoAction();
			break;

		case R.string.add_item_from_gallery_1: case R.string.add_item_from_gallery: // from Gallery

			doTakeGalleryAction();
			break;

		case R.string.add_item_from_file_1: // from File

			doTakeFileAction();
			break;

		case R.string.add_item_from_internal: // from Audio
			doTakeAudioAction(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
			break;
		case R.string.add_item_from_external: // from Audio
			doTakeAudioAction(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			break;
		case R.string.add_item_from_record: // record
			showRecordDialog(null);
			break;
		}

		// Returning the superclass result leaves unhandled ids, such as the disabled add_item
		// label, to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for a file name and starts the recorder on a WAV path in AUDIO_DIR. When a name is
	 * given, as on replace, the field starts with that name minus its extension.
	 */
	private void showRecordDialog(String originFileName){
		final EditText editText = new EditText(getApplicationContext());
		editText.setTextColor(Color.BLACK);

		if(originFileName!=null){
			// For "song.mp3", extPos is 4 and the field shows "song". A name whose only dot is at
			// index 0 is left unchanged, because extPos must be above 0.
			int extPos = originFileName.lastIndexOf(".");
			if(extPos>0) originFileName = originFileName.substring(0, extPos);
			editText.setText(originFileName);
			editText.setSelection(originFileName.length());
		}

		new MaterialStyledDialog.Builder(this)
		.setTitle(getTitle())
		.setDescription(R.string.input_new_file_name)
		.setStyle(Style.HEADER_WITH_TITLE)
		.setCancelable(true)
		.setScrollable(true, 15)
		.setCustomView(editText, 10, 20, 10, 0)
		.setNegativeText("Cancel")
		.setPositiveText("OK")
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
				String fileName = editText.getText().toString().trim();
				// An empty or blank name closes the dialog without recording.
				if(fileName.length()>0){

					String audioPath;
					// When the "display in gallery" setting is off, "_hidden" is appended after
					// the extension. The preference key is read from a string resource.
					String nomediaSuffix = mPref.getBoolean(getString(R.string.setting_image_display_in_gallery), false) ? "" : "_hidden";

						// For the name "memo" with the setting off, the first candidate is
						// AUDIO_DIR/memo.wav_hidden.
						audioPath = ((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR + File.separator + fileName + ".wav" + nomediaSuffix;
						//신규로 추가하는 경우 index를 붙인다.
						if(mActionType==1){
							// Only on add: while the candidate exists, memo(1).wav_hidden,
							// memo(2).wav_hidden and so on are tried, up to index 199. On replace,
							// the plain name is used as is.
							for(int index=1; index<=199 && (new File(audioPath)).exists(); index++){
								audioPath = ((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR + File.separator + fileName + "(" + index + ")" + ".wav" + nomediaSuffix;
							}
						}

					// VOICE_RECORD brings the finished recording back to onActivityResult, which
					// reads its "path" extra and passes it to updateAudioItem.
					AndroidAudioRecorder.with(mActivity)
					.setFilePath(audioPath)
					.setColor(Color.BLACK)
					.setRequestCode(VOICE_RECORD)

					.setSource(AudioSource.MIC)
					.setChannel(AudioChannel.STEREO)
					.setSampleRate(AudioSampleRate.HZ_48000)
					.setAutoStart(false)
					.setKeepDisplayOn(true)

					.record();
				}
			}
		}
		)
		.show();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A null capture location is saved as a null string, and onCreate checks for that before
		// parsing.
		outState.putString("mMediaCaptureUri", mMediaCaptureUri!=null?mMediaCaptureUri.toString():null);
		outState.putInt("mActionType", mActionType);
		outState.putInt("mClickedLineNo", mClickedLineNo);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player and recycles every cached thumbnail, because the bitmaps belong to
		// this activity's list and nothing else holds them.
		if(mPlayer!=null) mPlayer.release();

		for(MediaRowModel m : mMediaList){
			if(m.bitmap!=null) {
				m.bitmap.recycle();
				m.bitmap = null;
			}
		}
	}
	/**
	 * Shows the per-row menu for mClickedLineNo. Two parallel arrays are built: the visible
	 * titles, and matching id strings that the click handler compares.
	 */
	private void showItemMenu(){
		ArrayList<String> alertTitle = new ArrayList<String>();
		ArrayList<String> alertId = new ArrayList<String>();

		// Each id string is a resource id in decimal. Replace entries join the replace id, a space
		// and the source id, so every entry has a distinct key.
		alertTitle.add(getString(R.string.change_item_no)); 				alertId.add(""+R.string.change_item_no);
		if(mMediaType.equals(MEDIA_TYPE_AUDIO)){
			alertTitle.add(getString(R.string.replace_item) + " " + getString(R.string.add_item_from_internal));		alertId.add(""+R.string.replace_item+" "+ R.string.add_item_from_internal);
			alertTitle.add(getString(R.string.replace_item) + " " + getString(R.string.add_item_from_external));		alertId.add(""+R.string.replace_item+" "+ R.string.add_item_from_external);
			alertTitle.add(getString(R.string.replace_item) + " " + getString(R.string.add_item_from_record)); 	alertId.add(""+R.string.replace_item+" "+ R.string.add_item_from_record);
		} else if(mMediaType.equals(MEDIA_TYPE_VIDEO)){
			alertTitle.add(getString(R.string.replace_item) + " " + getString(R.string.add_item_from_camera_1)); 	alertId.add(""+R.string.replace_item+" "+ R.string.add_item_from_camera_1);
			alertTitle.add(getString(R.string.replace_item) + " " + getString(R.string.add_item_from_gallery_1));   alertId.add(""+R.string.replace_item+" "+ R.string.add_item_from_gallery_1);
			alertTitle.add(getString(R.string.replace_item) + " " + getString(R.string.add_item_from_file_1));   alertId.add(""+R.string.replace_item+" "+ R.string.add_item_from_file_1);
		} else{
			alertTitle.add(getString(R.string.replace_item) + " " + getString(R.string.add_item_from_camera)); 	alertId.add(""+R.string.replace_item+" "+ R.string.add_item_from_camera);
			alertTitle.add(getString(R.string.replace_item) + " " + getString(R.string.add_item_from_gallery));   alertId.add(""+R.string.replace_item+" "+ R.string.add_item_from_gallery);
			alertTitle.add(getString(R.string.replace_item) + " " + getString(R.string.add_item_from_file_1));   alertId.add(""+R.string.replace_item+" "+ R.string.add_item_from_file_1);
		}
		alertTitle.add(getString(R.string.delete_item)); 					alertId.add(""+R.string.delete_item);


		final String[] alertTitleStr = alertTitle.toArray(new String[0]);
		final String[] alertIdStr = alertId.toArray(new String[0]);

		ListView menuListView = new ListView(getApplicationContext());
		menuListView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item_1, alertTitleStr));
		menuListView.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
		menuListView.setDividerHeight(1);
		Utils.setListViewHeightBasedOnChildren(menuListView);

		// The dialog title shows the row as "[itemNo] fileName", read from the clicked row.
		final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
		.setTitle("["+mMediaList.get(mClickedLineNo).itemNo+"] "+mMediaList.get(mClickedLineNo).fileName)
		.setStyle(Style.HEADER_WITH_TITLE)
		.setCancelable(true)
		.setScrollable(true, 15)
		.setCustomView(menuListView, 10, 20, 10, 0)
		.show();

		menuListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Renumbering offers numbers 1 to 199 minus those held by the other rows. The
				// clicked row keeps its own number in the list so it can be shown as checked.
				if(alertIdStr[position].equals(""+R.string.change_item_no)){
					mActionType = 2;

					ArrayList<String> choiceItems = new ArrayList<String>();
					for(int index=1; index<=199; index++){
						choiceItems.add(Integer.toString(index));
					}

					// Example: the rows hold 1, 2 and 5, and the row with 2 is clicked. Removing 1
					// and 5 leaves 2, 3, 4, 6 and onward to 199.
					for(int index=0; index<mMediaList.size(); index++){
						if(index!=mClickedLineNo){
							int choiceIndex = choiceItems.indexOf(Integer.toString(mMediaList.get(index).itemNo));
							if(choiceIndex>=0) choiceItems.remove(choiceIndex);
						}
					}

					String[] newItems = new String[choiceItems.size()];
					choiceItems.toArray(newItems);

					dialogItemNo(choiceItems, newItems);

				} else if(alertIdStr[position].equals(""+R.string.replace_item+" "+ R.string.add_item_from_internal)){ mActionType = 3;doTakeAudioAction(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
				} else if(alertIdStr[position].equals(""+R.string.replace_item+" "+ R.string.add_item_from_external)){ mActionType = 3;doTakeAudioAction(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				} else if(alertIdStr[position].equals(""+R.string.replace_item+" "+ R.string.add_item_from_record)){   mActionType = 3;showRecordDialog(mMediaList.get(mClickedLineNo).fileName);
				} else if(alertIdStr[position].equals(""+R.string.replace_item+" "+ R.string.add_item_from_camera_1)){ mActionType = 3;doTakePhotoAction(); // from Cameras

				} else if(alertIdStr[position].equals(""+R.string.replace_item+" "+ R.string.add_item_from_gallery_1)){ mActionType = 3;doTakeGalleryAction(); // from Gallery
				} else if(alertIdStr[position].equals(""+R.string.replace_item+" "+ R.string.add_item_from_camera)){ mActionType = 3;doTakePhotoAction(); // from Cameras
				} else if(alertIdStr[position].equals(""+R.string.replace_item+" "+ R.string.add_item_from_gallery)){ mActionType = 3;doTakeGalleryAction(); // from Gallery


				} else if(alertIdStr[position].equals(""+R.string.replace_item+" "+ R.string.add_item_from_file_1)){ mActionType = 3;doTakeFileAction(); // from File
				} else if(alertIdStr[position].equals(""+R.string.delete_item)){ 					  mActionType = 4;deleteItem(mClickedLineNo);
				}

				// The menu closes after any choice. The picker, recorder or number dialog it
				// opened carries on by itself.
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Thumbnails are decoded only once scrolling stops, and only for the rows on screen that
		// have no bitmap yet.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE: // idle
			mBusy = false;
			// Audio rows show no thumbnail, so an idle list has nothing to load.
			if(mMediaType.equals(MEDIA_TYPE_AUDIO)) return;

			// Child i on screen is data row first+i, which maps each visible layout back to its
			// model.
			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			for (int i = 0; i < count; i++) {
				LinearLayout layout = (LinearLayout) view.getChildAt(i);
				// Video thumbnails come from VideoThumbnailTask and are not decoded here.
				if(mMediaType.equals(MEDIA_TYPE_VIDEO)) continue;

				if(mMediaList.get(first+i).bitmap==null) {
					// Obtain source bitmap.
					final Bitmap bitmap = decodeSampledBitmapFromResource(mScreenWidth, mScreenHeight, mMemSize, mMediaList.get(first+i).path);
					if(bitmap!=null) {
						// Shrinks to fit a 48-pixel box with the aspect ratio kept. For a 400x300
						// decode, the height is 48*300/400=36, so the thumbnail is 48x36; a
						// 300x400 decode gives 36x48.
						int rescaleWidth = 48;
						int rescaleHeight = 48;
						if( bitmap.getWidth() > bitmap.getHeight() ) {
							rescaleHeight = (int)(rescaleWidth * ( 1.0 * bitmap.getHeight() / bitmap.getWidth()));
						} else {
							rescaleWidth = (int)(rescaleHeight * ( 1.0 * bitmap.getWidth() / bitmap.getHeight()));
						}
						// Scale.
						final Bitmap newBitmap = ThumbnailUtils.extractThumbnail (bitmap, rescaleWidth, rescaleHeight); // (width, height)
						// Set the bitmap into image view.
						if(newBitmap!=null) {
							((ImageView) layout.findViewById(R.id.thumbnailImage)).setImageBitmap(newBitmap);
							mMediaList.get(first+i).bitmap = newBitmap;
						}
						// Destroy the origin bitmap.
						bitmap.recycle();
					}else{
						((ImageView) layout.findViewById(R.id.thumbnailImage)).setImageResource(R.drawable.ic_no_image);
					}
				}

			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			// Flinging and dragging both set busy, so getView stops decoding until the idle state
			// arrives.
			mBusy = true;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	private void doTakePhotoAction(){ // 카메라 촬영 후 이미지 가져오기
		// Records the start time before launching. The video branch of onActivityResult uses it to
		// pick out recordings newer than this moment.
		mCameraActionTime = Calendar.getInstance().getTimeInMillis();
		Intent intent = null;
		// Video uses the system capture intent. Images use the app's own CameraCaptureActivity,
		// which is told it was started for a result.
		if(mMediaType.equals(MEDIA_TYPE_VIDEO)) {
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		} else {
			intent = new Intent(getApplicationContext(), CameraCaptureActivity.class);
			intent.putExtra("startActivityForResult", true);
		}

		// With no activity to handle the intent, a message is shown and nothing else changes.
		try {
			startActivityForResult(intent, PICK_FROM_CAMERA);
		} catch (ActivityNotFoundException e){
			Toast.makeText(getApplicationContext(), getString(R.string.activity_not_found), Toast.LENGTH_LONG).show();
		}

	}
	private void doTakeGalleryAction(){ // 앨범에서 이미지 가져오기
		Intent intent = new Intent(Intent.ACTION_PICK);
		try{
			if(mMediaType.equals(MEDIA_TYPE_VIDEO)) intent.setType("vnd.android.cursor.dir/video");
			else intent.setType("vnd.android.cursor.dir/image");
			startActivityForResult(intent, PICK_FROM_GALLERY);
		}catch(Exception e){
			try{
				if(mMediaType.equals(MEDIA_TYPE_VIDEO)) intent.setType("video/*");
				else intent.setType("image/*");
				startActivityForResult(intent, PICK_FROM_GALLERY);
			}catch(Exception e2){
				Toast.makeText(getApplicationContext(), getString(R.string.activity_not_found), Toast.LENGTH_LONG).show();
			}
		}
	}
	private void doTakeFileAction(){ // 파일에서 이미지 가져오기
		// The same two-step type fallback as the gallery, but with ACTION_GET_CONTENT and
		// PICK_FROM_FILE.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		try{
			if(mMediaType.equals(MEDIA_TYPE_VIDEO)) intent.setType("vnd.android.cursor.dir/video");
			else intent.setType("vnd.android.cursor.dir/image");
			startActivityForResult(intent, PICK_FROM_FILE);
		}catch(Exception e){
			try{
				if(mMediaType.equals(MEDIA_TYPE_VIDEO)) intent.setType("video/*");
				else intent.setType("image/*");
				startActivityForResult(intent, PICK_FROM_FILE);
			}catch(Exception e2){
				Toast.makeText(getApplicationContext(), getString(R.string.activity_not_found), Toast.LENGTH_LONG).show();
			}
		}
	}
	private void doTakeAudioAction(Uri uri){ // pick an audio file
		// The chosen audio collection, internal or external, goes to ActionPickAudioActivity as a
		// string extra.
		Intent intent = new Intent(getApplicationContext(), ActionPickAudioActivity.class);
		intent.putExtra("uri", uri.toString());
		startActivityForResult(intent, PICK_FROM_AUDIO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The next free item number is taken before any branch runs. Only the add paths use it.
		int no = getItemNo();
		Bundle extras = data!=null?data.getExtras():null;
		Cursor cursor = null;
		Log.i("ROBOATIS", "### onActivityResult : " + requestCode + " / " + resultCode);
		switch(requestCode){
		case CROP_FROM_CAMERA:
			// The crop step is finished, so every plain file in IMAGE_DIR is deleted, whether the
			// crop was accepted or cancelled. Folders are kept.
			File[] listFiles = new File(((ApplicationROBOTIS)getApplicationContext()).IMAGE_DIR).listFiles();
			for(File file : listFiles) if(!file.isDirectory()) file.delete();

			if(resultCode != RESULT_OK) return;
			if(extras!=null){
				final Bundle extra = extras;
				String path = extra.getString("path");
				String filename = extra.getString("filename");
				int dpi = extra.getInt("dpi");
				String etc = extra.getString("etc");
				Log.i("ROBOTIS", "path " + path);

				ContentValues values = new ContentValues();
				values.put("path", path);
				values.put("file_name", filename);
				values.put("type", mMediaType);
				values.put("dpi", dpi);
				values.put("etc", etc);

				// Add stores the precomputed number; replace keeps the row's number and overwrites
				// its path, name, type, dpi and etc.
				if(mActionType == 1){
					values.put("item_no", no);

					insertItem(values);
				} else if(mActionType == 3) replaceItem(mClickedLineNo, values);
			}
			break;

		// File and gallery picks share this case. Video picks are copied and stored here. Audio
		// picks are stored and then fall through. Image picks fall through to the crop step.
		case PICK_FROM_FILE: // FILE
		case PICK_FROM_GALLERY: // GALLERY
			if(resultCode != RESULT_OK) return;
			mMediaCaptureUri = data.getData();

			if(mMediaType.equals(MEDIA_TYPE_VIDEO)) {
				if(mMediaCaptureUri != null) updateVideoItem(no, getPathFromUri(mMediaCaptureUri));
				break;
			} else if(mMediaType.equals(MEDIA_TYPE_AUDIO)){
				updateAudioItem(no, data);
			}
			// picked images continue to the crop step below

		case PICK_FROM_CAMERA:
			// In this block, only a real camera result sets the capture location. A pick arriving
			// by fall through keeps the location taken from data.getData().
			if(resultCode != RESULT_OK) return;
			if(requestCode == PICK_FROM_CAMERA) { // CAMERA
				if(mMediaType.equals(MEDIA_TYPE_VIDEO)) {
					// Lists every external video by date taken, oldest first. Rows taken at or
					// after mCameraActionTime update the location, and the value seen on the final
					// row is stored.
					cursor = getContentResolver().query(
							Media.EXTERNAL_CONTENT_URI,
							new String[] {Media._ID, Media.DATA, Media.DATE_TAKEN}, null, null, Media.DATE_TAKEN + " ASC");

					if(cursor!=null) while(cursor.moveToNext()) {
						if(cursor.getLong(2)>=mCameraActionTime) {
							mMediaCaptureUri = Uri.parse(cursor.getString(1));
							if(mMediaCaptureUri != null && cursor.isLast()) {
								updateVideoItem(no, mMediaCaptureUri.toString());
							}
						}
					}

					// No rows, or no location found, is reported as an unsupported device.
					if(cursor==null || cursor.getCount()<1 || mMediaCaptureUri==null) {
						Toast.makeText(getApplicationContext(), getString(R.string.not_support_the_device), Toast.LENGTH_LONG).show();
					}
				} else {
					 // CameraCaptureActivity returns a file name, which is resolved inside
					 // IMAGE_DIR.
					 mSavedFilePath = data.getStringExtra("savedFilePath");
					 if( mSavedFilePath != null ) {
						 mMediaCaptureUri = data == null ? null : Uri.fromFile(new File(((ApplicationROBOTIS)getApplicationContext()).IMAGE_DIR, mSavedFilePath));
					 }

					 if(mMediaCaptureUri==null) {
						 Toast.makeText(getApplicationContext(), getString(R.string.not_support_the_device), Toast.LENGTH_LONG).show();
					 }
				}

				if(cursor!=null) cursor.close();
			}

			// Only background and foreground images go on to cropping. The crop saves into
			// IMAGE_BG_DIR or IMAGE_FG_DIR and returns with CROP_FROM_CAMERA.
			if(mMediaCaptureUri!=null && (mMediaType.equals(MEDIA_TYPE_BG_IMAGE) || mMediaType.equals(MEDIA_TYPE_FG_IMAGE))){
				Intent intent = new Intent(getApplicationContext(), CropImage.class);
				intent.setData(mMediaCaptureUri);
				intent.putExtra("path", mMediaType.equals(MEDIA_TYPE_BG_IMAGE) ? ((ApplicationROBOTIS)getApplicationContext()).IMAGE_BG_DIR : ((ApplicationROBOTIS)getApplicationContext()).IMAGE_FG_DIR);
				intent.putExtra("savedFilePath", mSavedFilePath);

				startActivityForResult(intent, CROP_FROM_CAMERA);
			}
			break;

		case PICK_FROM_AUDIO: // AUDIO 선택
			if(resultCode != RESULT_OK) return;
			updateAudioItem(no, data);
			break;

		// A recording comes back with its final path, which may carry an index from
		// showRecordDialog.
		case VOICE_RECORD: // VOICE Record
			if(resultCode != RESULT_OK) return;

			if(extras!=null){
				final Bundle extra = extras;
				String path = extra.getString("path");
				Log.i("ROBOATIS", "### onActivityResult path : " + path);

				updateAudioItem(no, path);
			}
			break;
		}
	}

	/**
	 * Loads every row of mMediaList's type from the language-specific database and appends them to
	 * mMediaList. Any exception shows an error and finishes the activity.
	 */
	public void initList(){
		SQLiteDatabase db = null;
		try{
			// A user project opens the database with an empty suffix; otherwise the suffix is "-"
			// plus the language of the database file.
			String lang = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "": "-"+ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
			db = new DBHelper(getApplicationContext(), lang).getReadableDB();

			// The type is inserted straight into the where clause, so mMediaType must be one of
			// the MEDIA_TYPE values.
			String selection = "type" + "='" + mMediaType + "'";

			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
			sqb.setTables("media");

			// An empty projection makes SQLiteQueryBuilder select all columns. Each one is then
			// looked up by name.
			Cursor c = sqb.query(db, new String[]{}, selection, null, null, null, "item_no"+" ASC");
			if(c!=null){
				while (c.moveToNext()) {
					int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
					int itemNo = c.getInt(c.getColumnIndex("item_no"));
					String path = c.getString(c.getColumnIndex("path"));
					String fileName = c.getString(c.getColumnIndex("file_name"));
					String type = c.getString(c.getColumnIndex("type"));
					int dpi = c.getInt(c.getColumnIndex("dpi"));
					String descripton = c.getString(c.getColumnIndex("descripton"));
					String etc = c.getString(c.getColumnIndex("etc"));

					// The stored path is not used. The path is rebuilt from the type's folder and
					// the file name, preferring the "_hidden" variant when that file exists.
					if(MEDIA_TYPE_AUDIO.equals(type)){
							path = ((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR + "/" + fileName + "_hidden";
							if (!new File(path).exists()) path = ((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR + "/" + fileName;
					} else if(MEDIA_TYPE_VIDEO.equals(type)){
						path = ((ApplicationROBOTIS)getApplicationContext()).VIDEO_DIR + "/" + fileName + "_hidden";
						if (!new File(path).exists()) path = ((ApplicationROBOTIS)getApplicationContext()).VIDEO_DIR + "/" + fileName;
					} else if(MEDIA_TYPE_BG_IMAGE.equals(type)){
						path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_BG_DIR + "/" + fileName + "_hidden";
						if (!new File(path).exists()) path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_BG_DIR + "/" + fileName;
					} else if(MEDIA_TYPE_FG_IMAGE.equals(type)){
						path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_FG_DIR + "/" + fileName + "_hidden";
						if (!new File(path).exists()) path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_FG_DIR + "/" + fileName;
					}

					mMediaList.add(new MediaRowModel(id, itemNo, path, fileName, type, dpi, descripton, etc));
				}
				c.close();
			}
			db.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show(); finish();
		}
	}

	/**
	 * Inserts a row and, on success, adds a matching model, re-sorts and refreshes. values must
	 * hold item_no, because it is unboxed without a check.
	 */
	public void insertItem(ContentValues values){
		SQLiteDatabase db;

		try{
			// A missing or non-positive dpi is replaced by the "pref_dpi" preference, or 320. The
			// model gets the same value as the row.
			int dpi = mPref.getInt("pref_dpi", 320);
			Integer vDpi = values.getAsInteger("dpi");
			if(vDpi==null || vDpi<=0) values.put("dpi", dpi);
			else dpi = vDpi;

			int no = values.getAsInteger("item_no");
			String path = values.getAsString("path");
			String filename = values.getAsString("file_name");


			String etc = values.getAsString("etc");

			String lang = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "": "-"+ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
			db = new DBHelper(getApplicationContext(), lang).getWritableDB();

			// Each write is wrapped in a transaction marked successful right after the call, so
			// the single statement commits on endTransaction.
			db.beginTransaction();
			long result = db.insert("media", null, values);

			db.setTransactionSuccessful();
			db.endTransaction();

			// insert returns the new row id, or -1 on failure. The id becomes the model's id,
			// which later updates and deletes match on.
			if(result>=0){
				mMediaList.add(new MediaRowModel((int)result, no, path, filename, mMediaType, dpi, null, etc));
				Collections.sort(mMediaList);
				((MediaViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
				showEmptyView();
				Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
			}else{
				// When the insert fails, the file already copied for it is removed from the media
				// store and from disk.
				File file = new File(path); deleteFromContentResolver(file); file.delete();
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
			}
			db.close();
		}catch(Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show(); finish();
		}
	}

	/**
	 * Writes a new item_no for the row at index. On success, the model is updated and the list is
	 * re-sorted so positions follow the new order.
	 */
	public void changeItemNo(int index, ContentValues values){
		SQLiteDatabase db;
		try{
			String lang = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "": "-"+ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
			db = new DBHelper(getApplicationContext(), lang).getWritableDB();
			db.beginTransaction();
			long result = db.update("media",
									values,
									"_id" + "=" + mMediaList.get(index).id, null);
			db.setTransactionSuccessful();
			db.endTransaction();

			if(result>0){
				// The dialog puts the number in as a string, so it is parsed here. This runs only
				// after the update changed a row.
				mMediaList.get(index).itemNo = Integer.parseInt(values.get("item_no").toString());
				Collections.sort(mMediaList);

				((MediaViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
				showEmptyView();
				Toast.makeText(getApplicationContext(), getString(R.string.item_changed), Toast.LENGTH_SHORT).show();
			}else
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();

			db.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/**
	 * Overwrites the row at index with new media. The old file's path is read before the update so
	 * it can be removed afterwards.
	 */
	public void replaceItem(int index, ContentValues values){
		SQLiteDatabase db;
		try{
			Integer vDpi = values.getAsInteger("dpi");
			if(vDpi==null || vDpi<=0) values.put("dpi", mPref.getInt("pref_dpi", 320));

			File src = new File(mMediaList.get(index).path);

			String lang = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "": "-"+ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
			db = new DBHelper(getApplicationContext(), lang).getWritableDB();
			db.beginTransaction();
			long result = db.update("media",
									values,
									"_id" + "=" + mMediaList.get(index).id, null);
			db.setTransactionSuccessful();
			db.endTransaction();

			if(result>0){
				// The old file is deleted only when the new path differs. A replacement written to
				// the same path keeps its file.
				if(!src.getAbsolutePath().equals(values.getAsString("path"))) {
					deleteFromContentResolver(src);
					src.delete();
				}

				mMediaList.get(index).path = values.getAsString("path");
				mMediaList.get(index).fileName = values.getAsString("file_name");
				mMediaList.get(index).dpi = values.getAsInteger("dpi");
				mMediaList.get(index).etc = values.getAsString("etc");
				// Clearing the bitmap makes getView or the video task build a new thumbnail from
				// the new path.
				mMediaList.get(index).bitmap = null;
				Collections.sort(mMediaList);

				((MediaViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
				showEmptyView();
				Toast.makeText(getApplicationContext(), getString(R.string.item_changed), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
			}

			db.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Deletes the table row first. Only when a row was removed are the file, media store entry and
	 * thumbnail released and the model dropped.
	 */
	public void deleteItem(int index){
		SQLiteDatabase db;
		try{
			String lang = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "": "-"+ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
			db = new DBHelper(getApplicationContext(), lang).getWritableDB();
			db.beginTransaction();
			long result = db.delete("media",
					"_id" + "=" + mMediaList.get(index).id, null);
			db.setTransactionSuccessful();
			db.endTransaction();

			if(result>0){
				// file 정리
				File file = new File(mMediaList.get(index).path);
				deleteFromContentResolver(file);    file.delete();

				// bitmap 정리
				if(mMediaList.get(index).bitmap!=null){ mMediaList.get(index).bitmap.recycle(); mMediaList.get(index).bitmap = null;}

				// list 에서 삭제 후 다시 sort
				mMediaList.remove(index);
				// After removal, the positions of later rows shift down by one, so the list is
				// re-sorted and redrawn before mClickedLineNo can be used again.
				Collections.sort(mMediaList);

				((MediaViewAdapter) mListView.getAdapter()).notifyDataSetChanged();

				showEmptyView();
				Toast.makeText(getApplicationContext(), getString(R.string.item_deleted), Toast.LENGTH_SHORT).show();
			}else Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_deleted), Toast.LENGTH_SHORT).show();
			db.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show(); finish();
		}
	}

	/**
	 * Removes the media store entry whose data column equals the file's absolute path. The
	 * collection is chosen by the current media type, with images as the default.
	 */
	public void deleteFromContentResolver(File file){
		String where = MediaStore.MediaColumns.DATA+"=?";
		Uri contentUri = null;
		if(mMediaType.equals(MEDIA_TYPE_VIDEO)) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		else if(mMediaType.equals(MEDIA_TYPE_AUDIO)) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		else contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if(contentUri!=null) getContentResolver().delete(contentUri, where, new String[]{file.getAbsolutePath()});
	}

	public void setMediaType(String mediaType){
		mMediaType = mediaType;
	}

	/**
	 * Proposes the next item number. Normally this is one past the last row. Example: rows 1, 2, 3
	 * give 4.
	 */
	public int getItemNo(){
		int newNo = 1;
		if(mMediaList.size()>0) newNo = mMediaList.get(mMediaList.size()-1).itemNo+1; // 끝으로 번호 부여.

		// Past 199, with fewer than 199 rows, the count restarts at 1. Each row whose number
		// equals its position plus one pushes the result past it. For rows 1, 2, 5, 199, the steps
		// are 2, then 3, and the result is 3. With all 199 taken, the result stays 200.
		if(newNo>199){ // 끝으로 번호 부여가 199보다 크면,
			if(mMediaList.size()<199) newNo=1;

			for(int index=0; index<mMediaList.size(); index++){
				if(mMediaList.get(index).itemNo==(index+1)){
					newNo = mMediaList.get(index).itemNo+1;
				}
			}

		}

		return newNo;
	}

	/**
	 * Shows the free numbers as a single choice list with the row's current number checked.
	 * Picking one writes it at once through changeItemNo.
	 */
	public void dialogItemNo(final ArrayList<String> choiceList, final String[] items){
		ListView alertListView = new ListView(getApplicationContext());
		alertListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		alertListView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice, items));

		// The current number's index in choiceList matches its index in items, because items was
		// copied from choiceList.
		alertListView.setItemChecked(choiceList.indexOf(Integer.toString(mMediaList.get(mClickedLineNo).itemNo)),true);
		alertListView.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
		alertListView.setDividerHeight(1);
		Utils.setListViewHeightBasedOnChildren(alertListView);

		final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
		.setTitle(getTitle())
		.setDescription(R.string.select_new_item_no)
		.setStyle(Style.HEADER_WITH_TITLE)
		.setCancelable(true)
		.setScrollable(true, 15)
		.setCustomView(alertListView, 10, 20, 10, 0)
		.show();

		alertListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ContentValues values = new ContentValues();
				values.put("item_no", items[position]);
				changeItemNo(mClickedLineNo, values);

				dialog.dismiss();
			}
		});

	}

	// File Copy를 위한 Copy Task 클래스.
	private class CopyTask extends AsyncTask<String, String, Void> {
		/**
		 * Progress dialog shown for the whole copy, created in onPreExecute and closed in
		 * onPostExecute.
		 */
		private AlertDialog dialog;
		/**
		 * Locks the orientation to the current rotation. A rotation during the copy would
		 * otherwise recreate the activity while this task still points at it.
		 */
		@Override
		protected void onPreExecute(){
			// 회전을 막음.
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			switch (rotation) {
				case Surface.ROTATION_0:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Surface.ROTATION_90: //1 - Landscape
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case Surface.ROTATION_270://3 - Landscape Reverse
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
			}

			dialog = new AlertDialog.Builder(MediaListActivity.this).create();
			dialog.setMessage(String.format(getString(R.string.completing_task_percent), 0));
			dialog.setCancelable(false);

			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * The percentage comes from bytes copied over total size. For "512000.0" of "1024000", the
		 * result is 0.5*100 = 50.
		 */
		@Override
		protected void onProgressUpdate(String... copy_size) {
			// Calculating progress percentage
			dialog.setMessage(String.format(getString(R.string.completing_task_percent), (int)((Float.parseFloat(copy_size[0]) / Long.parseLong(copy_size[1]))*100) ));
		}

		/**
		 * The parameters are, in order: the display name, the source path, the target path chosen
		 * by copy() and the target folder.
		 */
		@Override
		protected Void doInBackground(String... param) {
			String file_name = param[0];
			String file_path = param[1];
			File file = new File(file_path);

			String to_file_path = param[2];
			File to_file = new File(to_file_path);

			String to_file_folder_path = param[3];

			String nomediaSuffix = mPref.getBoolean(getString(R.string.setting_image_display_in_gallery), false) ? "" : "_hidden";

			int newNameIndex = 1;
			try{
				// The caller already passed a name that copy() found free. The loop runs only if
				// that file exists by now, using the same "-index" naming as copy().
				while(newNameIndex<=199 && to_file.exists()){
					try{
						to_file_path = to_file_folder_path + "/" + file_name.substring(0, file_name.lastIndexOf(".")) + "-" +newNameIndex + file_name.substring(file_name.lastIndexOf(".")) + nomediaSuffix;
						to_file = new File(to_file_path);
						newNameIndex++;
					}catch(Exception ee){
						to_file_path = to_file_folder_path + "/" + file_name + "-" +newNameIndex + nomediaSuffix;
						to_file = new File(to_file_path); break;
					}
				}

				FileInputStream inputStream = new FileInputStream(file);
				// The target is rebuilt from the folder and the chosen file's name, and the source
				// is streamed into it 1024 bytes at a time.
				to_file_path = to_file_folder_path + "/" + to_file.getName();
				FileOutputStream outputStream = new FileOutputStream(to_file_path);

				byte[] buffer = new byte[1024];
				int len;
				float copy_size = 0f;

				// Progress is published after each block, together with the source length, for
				// onProgressUpdate.
				while((len=inputStream.read(buffer))>0){
					outputStream.write(buffer, 0, len);
					copy_size += len;
					publishProgress(Float.toString(copy_size), Long.toString(file.length()));
				}

				inputStream.close();
				outputStream.close();

				// A rescan of the whole project folder lets the media store see the new file.
				// Exceptions from opening or copying are only printed.
				mCustomMediaScanner.scan(new File(ApplicationROBOTIS.PROJECT_DIR));

			}catch (FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Restores free rotation, then closes the dialog if it is still showing.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			// 회전을 다시 돌려놓음.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			dialog.setMessage(String.format(getString(R.string.completing_task_percent), 100));
			dialog.setCancelable(true);
			if(dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The row was stored before the copy ended. Video then builds only the thumbnails
			// still missing, so the new file's frame is read now that it is complete; other types
			// just redraw.
			if(mMediaType.equals(MEDIA_TYPE_VIDEO)){
				if (Build.VERSION.SDK_INT >= 11)
					new VideoThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, VideoThumbnailTask.REFRESH_NULL_ONLY);
				else new VideoThumbnailTask().execute(VideoThumbnailTask.REFRESH_NULL_ONLY);
			}else{
				((MediaViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
				showEmptyView();
			}

		}
	}

	/**
	 * Reads the data column through managedQuery and keeps the value of the last row. Returns null
	 * when the column is absent or there are no rows.
	 */
	public String getPathFromUri(Uri contentUri){
		String path = null;

		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery( contentUri, proj, null, null,null);
		if(cursor!=null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) while (cursor.moveToNext()) {
			path = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}

		return path;
	}

	/**
	 * Copies a picked video into VIDEO_DIR, then inserts or replaces its row. The stored file name
	 * drops "_hidden", matching how initList rebuilds paths.
	 */
	public void updateVideoItem(int no, String fromPath){
		// A null source path, or a source file that does not exist, gives no copy. A message is
		// shown and nothing is written.
		File copiedFile = fromPath == null ? null : copyVideoFile(fromPath);
		if(copiedFile==null) {
			Toast.makeText(getApplicationContext(), R.string.file_or_folder_not_found_on_sd, Toast.LENGTH_SHORT).show();
			return;
		}
		ContentValues values = new ContentValues();
		values.put("path", ((ApplicationROBOTIS)getApplicationContext()).VIDEO_DIR + File.separator + copiedFile.getName());
		values.put("file_name", copiedFile.getName().replace("_hidden", ""));
		values.put("type", mMediaType);

		if(mActionType == 1){
			values.put("item_no", no);
			insertItem(values);

		} else if(mActionType == 3) replaceItem(mClickedLineNo, values);
	}

	/**
	 * Handles an audio pick: copies the file named in the result and stores the picker's "title"
	 * extra as the row description.
	 */
	private void updateAudioItem(int no, Intent data){
		File copiedFile = copyAudioFile(data);

		ContentValues values = new ContentValues();
		values.put("path", ((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR + File.separator + copiedFile.getName());
		values.put("file_name", copiedFile.getName().replace("_hidden", ""));
		values.put("descripton", data.getStringExtra("title"));
		values.put("type", mMediaType);

		if(mActionType == 1){
			values.put("item_no", no);
			insertItem(values);

		} else if(mActionType == 3) replaceItem(mClickedLineNo, values);
	}

	/**
	 * Handles a finished recording. The file is already in AUDIO_DIR, so nothing is copied and its
	 * name, without "_hidden", becomes both the file name and the description.
	 */
	private void updateAudioItem(int no, String fromPath){
		File copiedFile = new File(fromPath);

		ContentValues values = new ContentValues();
		values.put("path", ((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR + File.separator + copiedFile.getName());
		values.put("file_name", copiedFile.getName().replace("_hidden", ""));
		values.put("descripton", copiedFile.getName().replace("_hidden", ""));
		values.put("type", mMediaType);
		Log.i("ROBOATIS", "### updateAudioItem : " + no + " / " + mActionType);
		if(mActionType == 1){
			values.put("item_no", no);
			insertItem(values);

		} else if(mActionType == 3) replaceItem(mClickedLineNo, values);
	}

	/**
	 * Chooses a free name in VIDEO_DIR, starts the background copy and returns the chosen file at
	 * once, before its bytes are written.
	 */
	public File copyVideoFile(String filePath) {
		File copiedFile = null;

		String nomediaSuffix = mPref.getBoolean(getString(R.string.setting_image_display_in_gallery), false) ? "" : "_hidden";

		File file = new File(filePath);
		if(file.exists()){
			// The suffix goes after the full name, so "clip.mp4" becomes "clip.mp4_hidden" when
			// gallery display is off.
			String newFilePath = ((ApplicationROBOTIS)getApplicationContext()).VIDEO_DIR + "/" + file.getName() + nomediaSuffix;
			File newFile = new File(newFilePath);

			// The name is worked out before the task starts, so the task cannot take it first.
			copiedFile = copy(file.getName(), file, newFile, ((ApplicationROBOTIS)getApplicationContext()).VIDEO_DIR);

			if (Build.VERSION.SDK_INT >= 11)
				new CopyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {file.getName(), file.getAbsolutePath(), copiedFile.getAbsolutePath(), ((ApplicationROBOTIS)getApplicationContext()).VIDEO_DIR});
			else new CopyTask().execute(new String[] {file.getName(), file.getAbsolutePath(), copiedFile.getAbsolutePath(), ((ApplicationROBOTIS)getApplicationContext()).VIDEO_DIR});

			return copiedFile;
		}

		return copiedFile;
	}

	/**
	 * Like copyVideoFile, but for audio: the source path and the display name come from the picker
	 * result extras, and the target is named after the display name in AUDIO_DIR.
	 */
	private File copyAudioFile(Intent data){
		File copiedFile = null;
		String filePath = data.getStringExtra(MediaStore.MediaColumns.DATA);
		String displayName = data.getStringExtra(MediaStore.MediaColumns.DISPLAY_NAME);

		String nomediaSuffix = mPref.getBoolean(getString(R.string.setting_image_display_in_gallery), false) ? "" : "_hidden";

		File file = new File(filePath);
		File newFile = new File(((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR + "/" + displayName + nomediaSuffix);

		// The name is worked out before the task starts, and the task is given it and the display
		// name, so the stored name is the one written.
		copiedFile = copy(displayName, file, newFile, ((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR);

		if (Build.VERSION.SDK_INT >= 11)
		new CopyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {(displayName), (file.getAbsolutePath()), (copiedFile.getAbsolutePath()), (((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR)});
		else new CopyTask().execute(new String[] {(displayName), (file.getAbsolutePath()), (copiedFile.getAbsolutePath()), (((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR)});

		return copiedFile;
	}

	/**
	 * Returns to_file, or, if it exists, the first free "-index" variant in path. Example:
	 * "clip.mp4" becomes "clip-1.mp4", then "clip-2.mp4", each with the suffix. With a null source
	 * file, to_file is returned unchanged.
	 */
	public File copy(String filename, File file, File to_file, String path){
		if(file!=null){
			int newNameIndex = 1;
			String nomediaSuffix = mPref.getBoolean(getString(R.string.setting_image_display_in_gallery), false) ? "" : "_hidden";
			// With no dot in the name, substring(0, -1) throws. The catch then uses "name-index"
			// and stops. After 199 tries, the last candidate is returned whether or not it exists.
			while(newNameIndex<=199 && to_file.exists()){
				try{
					String to_file_path = path + "/" + filename.substring(0, filename.lastIndexOf(".")) + "-" +newNameIndex + filename.substring(filename.lastIndexOf(".")) + nomediaSuffix;
					to_file = new File(to_file_path);
					newNameIndex++;
				}catch(Exception ee){
					String to_file_path = path + "/" + filename + "-" +newNameIndex + nomediaSuffix;
					to_file = new File(to_file_path); break;
				}
			}

			return to_file;
		}

		return to_file;
	}

	/**
	 * Builds video thumbnails off the UI thread by writing straight into the shared models. The
	 * list is redrawn only once all are done.
	 */
	private class VideoThumbnailTask extends AsyncTask<Integer, String, Void>{

		/**
		 * REFRESH_ALL rebuilds every thumbnail and is used on start. REFRESH_NULL_ONLY fills only
		 * missing ones, and is used after a copy or a replace.
		 */
		public static final int REFRESH_ALL = 0;	// 모든 섬네일 새로 갱신
		public static final int REFRESH_NULL_ONLY = 1;	// null 인 썸네일만 갱신

		@Override
		protected void onPreExecute(){

		}
		@Override
		protected void onPostExecute(Void result) {
			((MediaViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
			showEmptyView();
		}
		@Override
		protected void onProgressUpdate(String... copy_size) {

		}
		@Override
		protected Void doInBackground(Integer... param) {

			Bitmap bitmap = null;
			for(int index=0; index<mMediaList.size(); index++){
				MediaRowModel model = mMediaList.get(index);
				// MINI_KIND asks the platform for a small frame thumbnail. A file it cannot read
				// leaves the bitmap null, and getView then shows its placeholder or nothing.
				if(param[0]==VideoThumbnailTask.REFRESH_ALL)
					model.bitmap = ThumbnailUtils.createVideoThumbnail (
							model.path,MediaStore.Images.Thumbnails.MINI_KIND);
				else if(param[0]==VideoThumbnailTask.REFRESH_NULL_ONLY) {
					if(model.bitmap==null) {
						bitmap = ThumbnailUtils.createVideoThumbnail (
								model.path,MediaStore.Images.Thumbnails.MINI_KIND);
						mMediaList.get(index).bitmap = bitmap;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Decodes an image row's file and scales it into the 48-pixel box used by the scroll handler.
	 * It caches the result in the model and shows the no-image icon when decoding fails.
	 */
	public void setImageThumbnail(MediaRowWrapper wrapper, MediaRowModel model) {

		// Obtain source bitmap.
		Bitmap bitmap = decodeSampledBitmapFromResource(mScreenWidth, mScreenHeight, mMemSize, model.path);
		if(bitmap!=null) {
			// Same ratio rule as the idle scroll path: a 300x400 decode gives a width of
			// 48*300/400 = 36, so a 36x48 thumbnail.
			int rescaleWidth = 48;
			int rescaleHeight = 48;
			if( bitmap.getWidth() > bitmap.getHeight() ) {
				rescaleHeight = (int)(rescaleWidth * ( 1.0 * bitmap.getHeight() / bitmap.getWidth()));
			} else {
				rescaleWidth = (int)(rescaleHeight * ( 1.0 * bitmap.getWidth() / bitmap.getHeight()));
			}
			// Scale.
			Bitmap newBitmap = ThumbnailUtils.extractThumbnail (bitmap, rescaleWidth, rescaleHeight); // (width, height)
			// Set the bitmap into image view.
			if(newBitmap!=null) {
				wrapper.getThumbnailImage().setImageBitmap(newBitmap);
				model.bitmap = newBitmap;
			}
			// Destroy the origin bitmap.
			bitmap.recycle();
		}else{
			wrapper.getThumbnailImage().setImageResource(R.drawable.ic_no_image);
		}
	}

	/**
	 * @param reqWidth  The requested width of the resulting bitmap.
	 * @param reqHeight The requested height of the resulting bitmap.
	 * @return A bitmap sampled down from the original with the same aspect ratio
	 */
	public Bitmap decodeSampledBitmapFromResource(int reqWidth, int reqHeight, long maxMemSize, String path) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // On devices whose total memory is at or below this threshold, the sample size doubles.
        // For example, 2 becomes 4, which cuts the decoded pixels to a quarter.
        if( maxMemSize <= 1000848640L )
            options.inSampleSize *= 2;

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, and drops
		// transparency.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Example: a 3000x4000 photo with a 1080x1920 request gives halves of 1500 and 2000. A size of
	 * 1 passes the test, so it becomes 2. At 2, 2000/2 = 1000 is below 1920, so 2 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Draws mMediaList rows. Tapping a row's item number, rather than the row, opens the item menu
	 * for that position.
	 */
	private class MediaViewAdapter extends BaseAdapter implements OnClickListener {
		private LayoutInflater mInflater;

		public MediaViewAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mMediaList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId both return the position. Callers read the model from
			// mMediaList themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaRowWrapper wrapper;
			// Recycled rows reuse the wrapper stored in their tag, so the child views are looked
			// up once per inflated row.
			if (convertView == null) {
				convertView = (LinearLayout) mInflater.inflate( // listview의 한줄 rendering
						R.layout.list_view_media_item, parent, false);

				wrapper = new MediaRowWrapper(convertView);
				convertView.setTag(wrapper);
			} else {
				wrapper = (MediaRowWrapper) convertView.getTag();
			}

			final MediaRowModel model = mMediaList.get(position);

			wrapper.getItemNo().setText(Integer.toString(model.itemNo));
			// The position is stored on the number view, so onClick can recover which row was
			// tapped, even after the row view is recycled.
			wrapper.getItemNo().setTag(position);
			wrapper.getItemNo().setOnClickListener(this);
			wrapper.getFileName().setText(model.fileName);

			if(mMediaType.equals(MEDIA_TYPE_AUDIO)){
				wrapper.getThumbnailImage().setVisibility(View.GONE);
			}else{
				// When idle, image rows without a bitmap are decoded here. Video rows without one
				// wait for VideoThumbnailTask. While scrolling, only cached bitmaps or the
				// placeholder are shown.
				if (!mBusy) {
					if(model.bitmap==null){
						if(!mMediaType.equals(MEDIA_TYPE_VIDEO)) {
							setImageThumbnail(wrapper, model);
						}
					}else {
						wrapper.getThumbnailImage().setImageBitmap(model.bitmap);
					}

				} else {// busy
					if(model.bitmap==null){
						wrapper.getThumbnailImage().setImageResource(R.drawable.ic_no_image);
					}else{
						wrapper.getThumbnailImage().setImageBitmap(model.bitmap);
					}
				}
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The tag holds the position set in getView. It becomes mClickedLineNo, which the
			// menu, the number dialog and the result handlers all read.
			mClickedLineNo = Integer.parseInt(v.getTag().toString());

			showItemMenu();
		}
	}

	/**
	 * The empty label follows the adapter's count, so it is called after every load, insert,
	 * change, replace or delete.
	 */
	private void showEmptyView(){
		if(mListView.getAdapter().getCount()>0) mEmptyView.setVisibility(View.GONE);
		else mEmptyView.setVisibility(View.VISIBLE);
	}
}
