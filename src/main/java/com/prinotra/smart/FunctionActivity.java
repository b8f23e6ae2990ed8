/*
 * Shows a grid of function entries read from a string-array resource and starts the activity
 * matched to the tapped entry. The task and motion entries instead list files from the
 * application's directories in a dialog. Requests to create, open or delete those files go as
 * Messages to one Handler, which opens another app by component name, copies a sample file into a
 * new file, or deletes a file after confirmation. The options menu switches a saved filter for
 * entries that can be added, and renames, copies or deletes the current project. The copy runs in
 * a background AsyncTask, which switches preferences to the new project when it finishes.
 * mMsgCurrent carries the kind of the last request into dialog callbacks that run after the
 * Handler has returned.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.util.CustomMediaScanner;
import com.prinotra.smart.util.Dir;
import com.prinotra.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity is its own grid click listener; onItemClick turns a grid position into a target
 * activity through getFunctionActivity.
 */
public class FunctionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
	/**
	 * Created in onCreate; after a rename or a finished copy, scan is called on the project
	 * directory.
	 */
	CustomMediaScanner mCustomMediaScanner;

	private GridView mGridView;
	/**
	 * Backs the grid and is indexed by grid position in getFunctionActivity; the filter toggle
	 * clears and refills this same list, then calls notifyDataSetChanged on the adapter.
	 */
	private List<FunctionRowModel> mGridViewItemList;
	private StickyGridHeadersSimpleArrayAdapter<?> mGridViewAdapter;
	SharedPreferences mPref;
	/**
	 * Kept so CopyTask.onPostExecute can show the rename and delete items once the current project
	 * has become a copied custom one.
	 */
	private Menu mMenu;
	/**
	 * Codes travel in Message.arg1; task codes are 0 to 2 and motion codes 10 to 12, and each task
	 * code shares a case with its motion code in handleMessage.
	 */
	private final int MSG_SHOW_TASK = 0;
	private final int MSG_NEW_TASK = 1;
	private final int MSG_DELETE_TASK = 2;
	private final int MSG_SHOW_MOTION = 10;
	private final int MSG_NEW_MOTION = 11;
	private final int MSG_DELETE_MOTION = 12;
	/**
	 * The filter is stored as the string "true" or "false" and read with Boolean.parseBoolean;
	 * with no stored value the default "false" shows every entry.
	 */
	private final String PREF_SHOW_FUNCTION_CAN_ADD = "pref_show_function_can_add";
	/**
	 * Set before each message is sent; the new-file and delete dialog callbacks read it to choose
	 * between task and motion, because they run later than handleMessage.
	 */
	private int mMsgCurrent = MSG_SHOW_TASK;
	/**
	 * The Callback constructor binds to the looper of the thread that builds the activity, so each
	 * request runs on the main thread, where dialogs and toasts may be shown.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// arg1 picks the action, arg2 equal to 1 marks a file that was just created, and obj
			// holds the path as a String or a File, read through toString.
			switch (msg.arg1) {
				case MSG_SHOW_TASK:
				case MSG_SHOW_MOTION:
					try {
						// Opens the file in a separate app by an explicit component; if that app
						// is absent, startActivity throws and the catch below takes over.
						Intent intent = new Intent("android.intent.action.VIEW");
						intent.addCategory("android.intent.category.DEFAULT");
						if(msg.arg1 == MSG_SHOW_TASK){
							intent.setComponent(new ComponentName("com.prinotra.task2", "com.prinotra.task2.DirectlyLoadActivity"));
						}else{
							intent.setComponent(new ComponentName("com.prinotra.motion", "com.prinotra.motion.DirectlyLoadActivity"));
						}
						intent.putExtra("packageName", getPackageName());
						// Only a message sent after a new file was copied carries arg2 = 1, so
						// only then is the "new" extra added.
						if(msg.arg2 == 1){
							intent.putExtra("new", true);
						}
						// A String path and a File both give the plain path from toString, which
						// becomes the intent data.
						intent.setData(Uri.parse(msg.obj.toString()));
						intent.putExtra("fixOpenPath", true);
						// FLAG_ACTIVITY_NEW_TASK is required because the start goes through the
						// application context, not through an activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
					} catch (Exception e) {
						// Any exception in the block above leads here: the store listing for the
						// matching package is opened and a toast explains the link.
						Uri uri;
						if(msg.arg1 == MSG_SHOW_TASK){
							uri = Uri.parse("market://details?id=com.prinotra.task2");
						}else{
							uri = Uri.parse("market://details?id=com.prinotra.motion");
						}

						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
						if(msg.arg1 == MSG_SHOW_TASK){
							Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.m_task_link_message), Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.m_motion_link_message), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case MSG_NEW_TASK:
				case MSG_NEW_MOTION:
					// The edit field is built on the application context, and its text colour is
					// set to black explicitly.
					final EditText editTaskName = new EditText(getApplicationContext());
					editTaskName.setTextColor(Color.BLACK);
					String strHeader;
					String strDesc;
					if(msg.arg1 == MSG_NEW_TASK){
						strHeader = getString(R.string.m_task);
						strDesc = getString(R.string.input_new_task_name);
					}else{
						strHeader = getString(R.string.m_motion);
						strDesc = getString(R.string.input_new_motion_name);
					}
					new MaterialStyledDialog.Builder(FunctionActivity.this)
							.setTitle(strHeader)
							.setStyle(Style.HEADER_WITH_TITLE)
							.setCancelable(true)
							.setDescription(strDesc)
							.setScrollable(true, 15)
							.setCustomView(editTaskName, 10, 20, 10, 0)
							.setNegativeText("Cancel")
							.setPositiveText("Ok")
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									try {
										// Names made only of spaces are ignored; other spaces are
										// kept in the file name, so "my task" becomes "my
										// task.tsk3" in the task directory.
										if(editTaskName.getText().toString().replaceAll(" ", "").length() > 0){
											File fileTmp = null;
											FileOutputStream out = null;
											FileInputStream in = null;
											try {
												// mMsgCurrent, not msg.arg1, picks the folder here,
												// since this callback runs after the message is
												// handled; new files always get the .tsk3 or .mtn3
												// extension.
												if(mMsgCurrent == MSG_NEW_TASK){
													fileTmp = new File(((ApplicationROBOTIS)getApplicationContext()).TASK_DIR + "/" + editTaskName.getText().toString() + ".tsk3");
												}else{
													fileTmp = new File(((ApplicationROBOTIS)getApplicationContext()).MOTION_DIR + "/" + editTaskName.getText().toString() + ".mtn3");
												}
												// An existing file is never overwritten: a toast is
												// shown and the callback returns before anything is
												// opened.
												if(fileTmp.exists()){
													Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.file_exist), Toast.LENGTH_LONG).show();
													return;
												}

												// The template is the first one present of the
												// .tsk3, .tskx and .tsk sample in SYSTEM_DIR; the
												// last is opened without a check, so if none exists
												// FileNotFoundException is caught and no target file
												// is made.
												if(mMsgCurrent == MSG_NEW_TASK){
													if(new File(ApplicationROBOTIS.SYSTEM_DIR + "/sample_task.tsk3").exists()) {
														in = new FileInputStream(ApplicationROBOTIS.SYSTEM_DIR + "/sample_task.tsk3");
													} else if(new File(ApplicationROBOTIS.SYSTEM_DIR + "/sample_task.tskx").exists()) {
														in = new FileInputStream(ApplicationROBOTIS.SYSTEM_DIR + "/sample_task.tskx");
													} else {
														in = new FileInputStream(ApplicationROBOTIS.SYSTEM_DIR + "/sample_task.tsk");
													}
												}else{
													// The motion template follows the same order: .mtn3,
													// then .mtnx, then .mtn.
													if(new File(ApplicationROBOTIS.SYSTEM_DIR + "/sample_motion.mtn3").exists()) {
														in = new FileInputStream(ApplicationROBOTIS.SYSTEM_DIR + "/sample_motion.mtn3");
													} else if(new File(ApplicationROBOTIS.SYSTEM_DIR + "/sample_motion.mtnx").exists()) {
														in = new FileInputStream(ApplicationROBOTIS.SYSTEM_DIR + "/sample_motion.mtnx");
													} else {
														in = new FileInputStream(ApplicationROBOTIS.SYSTEM_DIR + "/sample_motion.mtn");
													}
												}
												out = new FileOutputStream(fileTmp);
												// The loop copies 1024-byte chunks and ends when
												// read returns -1 at end of stream.
												byte[] buffer = new byte[1024];
												int read;
												while((read = in.read(buffer)) > 0){
													out.write(buffer, 0, read);
												}
											} catch(Resources.NotFoundException e) {
											} catch(FileNotFoundException e) {
											} catch(IOException e) {
												fileTmp.delete();
											} finally {
												// Each stream is closed in its own try, so a failure
												// closing the input still lets the output be closed.
												try {
													if(in != null) {
														in.close();
													}
												} catch(Exception e) {
												}
												try {
													if(out != null) {
														out.close();
													}
												} catch(Exception e) {
												}
											}
											// Existence of the target is the only success test. A
											// copy cut short by an IOException is deleted, so it
											// is reported as an error.
											if(fileTmp.exists()){
												// On success the file is opened at once: a show
												// message with arg2 = 1 goes back through the same
												// Handler, and obj is the File, whose toString gives
												// its path.
												Message m = new Message();
												if(mMsgCurrent == MSG_NEW_TASK){
													m.arg1 = MSG_SHOW_TASK;
													m.arg2 = 1;
												}else{
													m.arg1 = MSG_SHOW_MOTION;
													m.arg2 = 1;
												}
												// mMsgCurrent moves to the show code, so it now
												// names the open request, not the create request.
												mMsgCurrent = m.arg1;
												m.obj = fileTmp.getAbsoluteFile();
												mHandler.sendMessage(m);
											}else{
												if(mMsgCurrent == MSG_NEW_TASK){
													Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.error_new_task_name), Toast.LENGTH_LONG).show();
												}else{
													Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.error_new_motion_name), Toast.LENGTH_LONG).show();
												}
											}
										}
									}finally {
									}
								}
							})
							.show();
					break;
				case MSG_DELETE_TASK:
				case MSG_DELETE_MOTION:
					// obj holds the absolute path set by a long click in the task or motion list,
					// and the file name becomes the dialog title.
					final File file = new File(msg.obj.toString());
					new MaterialStyledDialog.Builder(FunctionActivity.this)
							.setTitle(file.getName())
							.setStyle(Style.HEADER_WITH_TITLE)
							.setCancelable(true)
							.setScrollable(true, 15)
							.setNegativeText(R.string.label_cancel)
							.setPositiveText(R.string.label_delete)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// The result of File.delete decides the toast; every value of
									// mMsgCurrent other than MSG_DELETE_TASK gets the motion
									// wording.
									if(file.delete()){
										if(mMsgCurrent == MSG_DELETE_TASK) {
											Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.task_deleted), Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.motion_deleted), Toast.LENGTH_LONG).show();
										}
									}else{
										if(mMsgCurrent == MSG_DELETE_TASK) {
											Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.task_cant_be_deleted), Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.motion_cant_be_deleted), Toast.LENGTH_LONG).show();
										}
									}
								}
							})
							.show();
					break;
			}
			// Every message is reported as handled, including codes with no case, which do
			// nothing.
			return true;
		}
	});

	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_grid);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Replaces the toolbar's overflow icon with the app's menu drawable.
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The title is the saved project name, or the app name when none is saved.
		setTitle(mPref.getString("pref_project_name", getString(R.string.app_name)));
		mGridView = (GridView) findViewById(R.id.asset_grid);
		mGridView.setOnItemClickListener(this);
		mGridViewItemList = new ArrayList<>();
		// When the saved filter is true, only rows whose canAdd is set are added; otherwise every
		// string in the array becomes a row.
		boolean mCanAddOnly = Boolean.parseBoolean(mPref.getString(PREF_SHOW_FUNCTION_CAN_ADD, "false"));
		String[] functions = getResources().getStringArray(R.array.functions);
		for (String function : functions) {
			FunctionRowModel mTmp = new FunctionRowModel(-1, function);
			if (mCanAddOnly) {
				if (mTmp.canAdd)
					mGridViewItemList.add(mTmp);
			} else {
				mGridViewItemList.add(mTmp);
			}
		}

		((LinearLayout)findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
		// The adapter is given the header and item layouts for the grid with sticky headers.
		mGridViewAdapter = new StickyGridHeadersSimpleArrayAdapter<>(getApplicationContext(), mGridViewItemList, R.layout.home_header, R.layout.home_item);
		mGridView.setAdapter(mGridViewAdapter);
		mCustomMediaScanner = new CustomMediaScanner(getApplicationContext(), CustomMediaScanner.WAITING_LIMIT_TIME);
	}

	/**
	 * Rename and delete stay visible only when the saved project group equals the custom label,
	 * ignoring case; a missing group reads as null, compares unequal and hides both.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu){
		mMenu = menu;
		getMenuInflater().inflate(R.menu.function, mMenu);
		if(getString(R.string.label_smart_project_custom).equalsIgnoreCase(mPref.getString("pref_project_group", null)) == false){
			mMenu.findItem(R.id.project_rename).setVisible(false);
			mMenu.findItem(R.id.project_delete).setVisible(false);
		}
		// The toggle's title names the view it switches to: with the filter on it offers all
		// items, with it off it offers only the modifiable ones.
		if (Boolean.parseBoolean(mPref.getString(PREF_SHOW_FUNCTION_CAN_ADD, "false")))
			mMenu.findItem(R.id.modifiable_items).setTitle(R.string.all_items);
		else
			mMenu.findItem(R.id.modifiable_items).setTitle(R.string.modifiable_items);
		return true;
	}

	/**
	 * Handles up navigation, the filter toggle and the three project actions; every item, handled
	 * or not, is then passed on to the superclass.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				break;
			case R.id.modifiable_items:
				mGridViewItemList.clear();
				// The new value is the negation of the stored one; for example, a stored "false"
				// gives true, which is saved and then used to rebuild the list.
				boolean mCanAddOnly = !Boolean.parseBoolean(mPref.getString(PREF_SHOW_FUNCTION_CAN_ADD, "false"));
				// commit writes synchronously, so onCreateOptionsMenu and onCreate read the new
				// value on their next run.
				mPref.edit().putString(PREF_SHOW_FUNCTION_CAN_ADD, Boolean.toString(mCanAddOnly)).commit();
				String[] functions = getResources().getStringArray(R.array.functions);
				for (String function : functions) {
					FunctionRowModel mTmp = new FunctionRowModel(-1, function);
					if (mCanAddOnly) {
						if (mTmp.canAdd)
							mGridViewItemList.add(mTmp);
					} else {
						mGridViewItemList.add(mTmp);
					}
				}
				if (mCanAddOnly)
					item.setTitle(R.string.all_items);
				else
					item.setTitle(R.string.modifiable_items);
				// The list object itself was refilled, so notifying the adapter is enough to
				// redraw the grid.
				mGridViewAdapter.notifyDataSetChanged();
				break;
			case R.id.project_rename:
				showRenameProjectDialog(mPref.getString("pref_project_name", getString(R.string.app_name)));
				break;
			case R.id.project_copy:
				showCopyProjectDialog(mPref.getString("pref_project_name", getString(R.string.app_name)));
				break;
			case R.id.project_delete:
				showDeleteProjectDialog(mPref.getString("pref_project_name", getString(R.string.app_name)));
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override protected void onResume(){
		super.onResume();
	}

	@Override protected void onPause(){
		super.onPause();
	}

	@Override protected void onDestroy(){
		super.onDestroy();
	}

	/**
	 * A null class means the entry was handled in place, by a dialog or the offset flow, or
	 * matched no name, so nothing is started.
	 */
	@Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
		Class<?> clazz = getFunctionActivity(i);
		if(clazz != null){
			Intent intent = new Intent(getApplicationContext(), clazz);
			startActivity(intent);
		}
	}

	/**
	 * Matches the row's name against localized strings, ignoring case, and returns the first
	 * match; the task, motion and offset entries do their work here and return null.
	 */
	private Class<?> getFunctionActivity(int index){
		String funcName = mGridViewItemList.get(index).functionName;

		if(getString(R.string.face_detect).equalsIgnoreCase(funcName)) {
			return VisionFaceDetectActivity.class;
		} else if(getString(R.string.color_detect).equalsIgnoreCase(funcName)) {
			return VisionColorDetectActivity.class;
		} else if(getString(R.string.movement_detect).equalsIgnoreCase(funcName)) {
			return VisionMovementDetectActivity.class;
		} else if(getString(R.string.line_detect).equalsIgnoreCase(funcName)) {
			return VisionLineFollowerActivity.class;
		} else if(getString(R.string.object_classifier).equalsIgnoreCase(funcName)) {
			return VisionObjectClassifyListActivity.class;
		} else if(getString(R.string.object_detect).equalsIgnoreCase(funcName)) {
			return VisionObjectDetectActivity.class;
		} else if(getString(R.string.background_image).equalsIgnoreCase(funcName)) {
			return BackgroundImageActivity.class;
		} else if(getString(R.string.foreground_image).equalsIgnoreCase(funcName)) {
			return ForegroundImageActivity.class;
		} else if(getString(R.string.text).equalsIgnoreCase(funcName)) {
			return TextListActivity.class;
		} else if(getString(R.string.user_data).equalsIgnoreCase(funcName)) {
			return UserDataListActivity.class;
		} else if(getString(R.string.number).equalsIgnoreCase(funcName)) {
			return NumberActivity.class;
		} else if(getString(R.string.shape).equalsIgnoreCase(funcName)) {
			return ShapeListActivity.class;
		} else if(getString(R.string.play_video).equalsIgnoreCase(funcName)) {
			return VideoActivity.class;
		} else if(getString(R.string.play_audio).equalsIgnoreCase(funcName)) {
			return AudioActivity.class;
		} else if(getString(R.string.camera_record).equalsIgnoreCase(funcName)) {
			return CameraRecordActivity.class;
		} else if(getString(R.string.camera_capture).equalsIgnoreCase(funcName)) {
			return CameraCaptureActivity.class;
		} else if(getString(R.string.tts).equalsIgnoreCase(funcName)) {
			return TextToSpeechListActivity.class;
		} else if(getString(R.string.stt).equalsIgnoreCase(funcName)) {
			return SpeechToTextListActivity.class;
		} else if(getString(R.string.musical_instrument).equalsIgnoreCase(funcName)) {
			return MusicalInstrumentListActivity.class;
		} else if(getString(R.string.sensor_shake).equalsIgnoreCase(funcName)) {
			return SensorShakeActivity.class;
		} else if(getString(R.string.sensor_light).equalsIgnoreCase(funcName)) {
			return SensorLightActivity.class;
		} else if(getString(R.string.sensor_magnetic_field).equalsIgnoreCase(funcName)) {
			return SensorMagneticFieldActivity.class;
		} else if(getString(R.string.sensor_slope).equalsIgnoreCase(funcName)) {
			return SensorSlopeActivity.class;
		} else if(getString(R.string.sensor_orientation).equalsIgnoreCase(funcName)) {
			return SensorOrientationActivity.class;
		} else if(getString(R.string.sensor_decibel).equalsIgnoreCase(funcName)) {
			return SensorDecibelActivity.class;
		} else if(getString(R.string.touch).equalsIgnoreCase(funcName)) {
			return TouchActivity.class;
		} else if(getString(R.string.gesture).equalsIgnoreCase(funcName)) {
			return GestureListActivity.class;
		} else if(getString(R.string.volume).equalsIgnoreCase(funcName)) {
			return VolumeActivity.class;
		} else if(getString(R.string.vibration).equalsIgnoreCase(funcName)) {
			return VibrationActivity.class;
		} else if(getString(R.string.flash).equalsIgnoreCase(funcName)) {
			return FlashActivity.class;
		} else if(getString(R.string.installed_app).equalsIgnoreCase(funcName)) {
			return AppListActivity.class;
		} else if(getString(R.string.timer).equalsIgnoreCase(funcName)) {
			return TimerActivity.class;
		} else if(getString(R.string.time).equalsIgnoreCase(funcName)) {
			return TimeActivity.class;
		} else if(getString(R.string.statusbar).equalsIgnoreCase(funcName)) {
			return StatusbarListActivity.class;
		} else if (getString(R.string.sms).equalsIgnoreCase(funcName)) {
			return SmsListActivity.class;
		} else if(getString(R.string.gmail).equalsIgnoreCase(funcName)) {
			return GmailActivity.class;
		} else if(getString(R.string.setting).equalsIgnoreCase(funcName)) {
			return SettingMaxActivity.class;
		}else if(getString(R.string.m_task).equalsIgnoreCase(funcName)) {
			String strDir = ((ApplicationROBOTIS)getApplicationContext()).TASK_DIR;
			// Files ending in .tsk3, .tskx or .tsk are kept, with the extension checked after
			// lowercasing, so "A.TSK3" matches too.
			final File[] dirs = new File(strDir).listFiles(new FileFilter() {
				@Override public boolean accept(File pathname) {
					return pathname.getName().toLowerCase().endsWith(".tsk3") ||
							pathname.getName().toLowerCase().endsWith(".tskx") ||
							pathname.getName().toLowerCase().endsWith(".tsk");
				}
			});
			// listFiles returns null when the directory is missing or cannot be read, which is
			// reported as an error toast.
			if (dirs == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
				return null;
			}
			// File ordering compares path names, and the display list is shifted by one so that
			// row 0 is the new-task entry and row k shows dirs[k - 1]; for example, a.tsk3 and
			// b.tsk give ["new task", "a.tsk3", "b.tsk"].
			Arrays.sort(dirs);
			String[] mList = new String[dirs.length + 1];
			for(int i = 1; i <= dirs.length; i++){
				mList[i] = dirs[i - 1].getName();
			}
			mList[0] = getApplicationContext().getString(R.string.new_task);
			Context context = getApplicationContext();
			ListView lv = new ListView(context);
			lv.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, mList));
			// The list height is set from its children so that the dialog can show every row.
			com.prinotra.smart.util.Utils.setListViewHeightBasedOnChildren(lv);
			final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
					.setTitle(R.string.m_task)
					.setDescription(R.string.delete_with_long_click)
					.setStyle(Style.HEADER_WITH_TITLE)
					.setCancelable(true)
					.setScrollable(true, 15)
					.setCustomView(lv, 10, 20, 10, 0)
					.show();
			// Row 0 sends a create request with no path, and other rows send an open request with
			// the absolute path; mMsgCurrent is set first because the create dialog reads it
			// later.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Message m = new Message();
					if(position == 0){
						m.arg1 = MSG_NEW_TASK;
					}else{
						m.arg1 = MSG_SHOW_TASK;
						m.obj = dirs[position - 1].getAbsolutePath();
					}
					mMsgCurrent = m.arg1;
					mHandler.sendMessage(m);
					dialog.dismiss();
				}
			});
			// A long click asks to delete the file; row 0 only shows a toast, and returning true
			// consumes the event so no ordinary click follows.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					Message m = new Message();
					if(position == 0){
						Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.task_cant_be_deleted), Toast.LENGTH_SHORT).show();
					}else{
						m.arg1 = MSG_DELETE_TASK;
						mMsgCurrent = m.arg1;
						m.obj = dirs[position -1].getAbsolutePath();
						mHandler.sendMessage(m);
						dialog.dismiss();
					}
					return true;
				}
			});
		}else if(getString(R.string.m_motion).equalsIgnoreCase(funcName)) {
			String strDir = ((ApplicationROBOTIS)getApplicationContext()).MOTION_DIR;
			// Same flow as the task list, with .mtn3, .mtnx and .mtn files from MOTION_DIR and the
			// motion message codes.
			final File[] dirs = new File(strDir).listFiles(new FileFilter() {
				@Override public boolean accept(File pathname) {
					return pathname.getName().toLowerCase().endsWith(".mtn3") ||
							pathname.getName().toLowerCase().endsWith(".mtnx") ||
							pathname.getName().toLowerCase().endsWith(".mtn");
				}
			});
			if (dirs == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
				return null;
			}
			Arrays.sort(dirs);
			String[] mList = new String[dirs.length + 1];
			for(int i = 1; i <= dirs.length; i++){
				mList[i] = dirs[i - 1].getName();
			}
			mList[0] = getApplicationContext().getString(R.string.new_motion);
			Context context = getApplicationContext();
			ListView lv = new ListView(context);
			lv.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, mList));
			com.prinotra.smart.util.Utils.setListViewHeightBasedOnChildren(lv);
			final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
					.setTitle(R.string.m_motion)
					.setDescription(R.string.delete_with_long_click)
					.setStyle(Style.HEADER_WITH_TITLE)
					.setCancelable(true)
					.setScrollable(true, 15)
					.setCustomView(lv, 10, 20, 10, 0)
					.show();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Message m = new Message();
					if(position == 0){
						m.arg1 = MSG_NEW_MOTION;
					}else{
						m.arg1 = MSG_SHOW_MOTION;
						m.obj = dirs[position - 1].getAbsolutePath();
					}
					mMsgCurrent = m.arg1;
					mHandler.sendMessage(m);
					dialog.dismiss();
				}
			});
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					Message m = new Message();
					if(position == 0){
						Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.motion_cant_be_deleted), Toast.LENGTH_SHORT).show();
					}else{
						m.arg1 = MSG_DELETE_MOTION;
						mMsgCurrent = m.arg1;
						m.obj = dirs[position -1].getAbsolutePath();
						mHandler.sendMessage(m);
						dialog.dismiss();
					}
					return true;
				}
			});
		}else if(getString(R.string.motion_offset).equalsIgnoreCase(funcName)) {
			String project;
			// For any group other than custom, the offset screen gets the project name and needs
			// four offset files in SYSTEM_DIR; the custom group passes the custom label.
			if (getString(R.string.label_smart_project_custom).equalsIgnoreCase(mPref.getString("pref_project_group", null)) == false) {
					project = mPref.getString("pref_project_name", null);
					// all four offset files of the example project must exist
					boolean mIsBreak = false;
					for (int i=0;i<4;i++) {
						// The names run from _01 to _04; for a project named "x" they are
						// x_01.offset through x_04.offset.
						String filename = ApplicationROBOTIS.SYSTEM_DIR + "/" + ApplicationROBOTIS.PROJECT_NAME + "_0" + (i+1) + ".offset";
						File file = new File(filename);
						if (file.exists() == false) {
							mIsBreak = true;
							break;
						}
					}
					if (mIsBreak) {
						Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.motion_offset_not_support), Toast.LENGTH_SHORT).show();
						return null;
					}
			} else {
				project = getString(R.string.label_smart_project_custom);
			}
			// With no saved device address, the device list is started for a result, and
			// onActivityResult opens the offset screen once a device is chosen.
			String strAddress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("extra_device_address", null);
			if(strAddress == null){
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.no_connection_history) + " 03", Toast.LENGTH_SHORT).show();
				Context context = getApplicationContext();
				startActivityForResult(new Intent(context, DeviceListActivity.class), DeviceListActivity.REQ_CODE);
			}else{
				Context context = getApplicationContext();
				Intent intent = new Intent(context, MotionOffsetActivity.class);
				// SINGLE_TOP reuses the offset activity if it is already at the top of the stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("project", project);
				startActivity(intent);
			}
		}
		// Reached after every in-place action, so the grid click starts nothing more.
		return null;
	}

	/**
	 * The hint keeps the old name for comparison later; the project folder under CUSTOM_DIR is
	 * renamed, then the app switches to the new name in the custom group.
	 */
	private void showRenameProjectDialog(String previous){
		final EditText editTaskName = new EditText(getApplicationContext());
		editTaskName.setTextColor(Color.BLACK);
		editTaskName.setHint(previous);
		editTaskName.setText(previous);
		// Puts the cursor after the prefilled name; a null name skips this.
		if(previous != null) editTaskName.setSelection(previous.length());
		new MaterialStyledDialog.Builder(FunctionActivity.this)
				.setTitle(R.string.project_rename)
				.setStyle(Style.HEADER_WITH_TITLE)
				.setCancelable(true)
				.setScrollable(true, 15)
				.setCustomView(editTaskName, 10, 20, 10, 0)
				.setNegativeText("Cancel")
				.setPositiveText("Ok")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						String strSrcPath = mPref.getString("pref_project_name", getString(R.string.app_name));
						String strDstName = editTaskName.getText().toString();
						// Empty names and the unchanged name are refused, the latter ignoring
						// case; for example, "Robot" renamed to "robot" is refused, and a name
						// already used in CUSTOM_DIR is refused next.
						if("".equalsIgnoreCase(strDstName.replaceAll(" ", "")) ||
								strDstName.equalsIgnoreCase(editTaskName.getHint().toString())) {
							Toast.makeText(getApplicationContext(), R.string.error_project_rename, Toast.LENGTH_SHORT).show();
							return;
						} else if(new File(ApplicationROBOTIS.CUSTOM_DIR + "/" + strDstName).exists()) {
							Toast.makeText(getApplicationContext(), R.string.error_project_rename_exist, Toast.LENGTH_SHORT).show();
							return;
						}
						File fileTmp = new File(ApplicationROBOTIS.CUSTOM_DIR + "/" + strSrcPath);
						File fileDst = null;
						// Only a successful renameTo leads to the switch; an exception after that
						// point gives a toast that the rename worked but the switch failed, and
						// the folder keeps its new name.
						if(fileTmp.renameTo(fileDst = new File(ApplicationROBOTIS.CUSTOM_DIR + "/" + strDstName))) {
							try {
								Dir.changeDir(getApplicationContext(), strDstName, getString(R.string.label_smart_project_custom));
								mPref.edit().putString("pref_project_name", strDstName).commit();
								setTitle(mPref.getString("pref_project_name", getString(R.string.app_name)));

								mCustomMediaScanner.scan(new File(ApplicationROBOTIS.PROJECT_DIR));

								Toast.makeText(getApplicationContext(), getString(R.string.project_changed), Toast.LENGTH_SHORT).show();
							} catch(Exception e) {
								Toast.makeText(getApplicationContext(), getString(R.string.project_rename_ok_but_error), Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.error_project_rename_invalid_src_project), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.show();
	}

	/**
	 * Dir.deleteDir is passed the current project name; on success the activity finishes, and any
	 * exception only shows an error toast.
	 */
	private void showDeleteProjectDialog(String previous){
		new MaterialStyledDialog.Builder(FunctionActivity.this)
				.setTitle(R.string.project_delete)
				.setStyle(Style.HEADER_WITH_TITLE)
				.setCancelable(true)
				.setScrollable(true, 15)
				.setNegativeText("Cancel")
				.setPositiveText("Ok")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						try {
							Dir.deleteDir(getApplicationContext(), previous);
							Toast.makeText(getApplicationContext(), getString(R.string.project_deleted), Toast.LENGTH_SHORT).show();
							finish();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), getString(R.string.error_project_delete), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.show();
	}

	/**
	 * Checks the new name as rename does, then picks the source by group: a custom project is
	 * copied from CUSTOM_DIR, an example project from SYSTEM_DIR under PROJECT_NAME, and any other
	 * group gets an error toast.
	 */
	private void showCopyProjectDialog(String previous){
		final EditText editTaskName = new EditText(getApplicationContext());
		editTaskName.setTextColor(Color.BLACK);
		editTaskName.setHint(previous);
		editTaskName.setText(previous);
		if(previous != null) editTaskName.setSelection(previous.length());
		new MaterialStyledDialog.Builder(FunctionActivity.this)
				.setTitle(R.string.project_copy)
				.setStyle(Style.HEADER_WITH_TITLE)
				.setCancelable(true)
				.setScrollable(true, 15)
				.setCustomView(editTaskName, 10, 20, 10, 0)
				.setNegativeText("Cancel")
				.setPositiveText("Ok")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						String strSrcPath = mPref.getString("pref_project_name", getString(R.string.app_name));
						String strDstName = editTaskName.getText().toString();
						if("".equalsIgnoreCase(strDstName.replaceAll(" ", "")) ||
								strDstName.equalsIgnoreCase(editTaskName.getHint().toString())) {
							Toast.makeText(getApplicationContext(), R.string.error_project_copy, Toast.LENGTH_SHORT).show();
							return ;
						} else if(new File(ApplicationROBOTIS.CUSTOM_DIR + "/" + strDstName).exists()) {
							Toast.makeText(getApplicationContext(), R.string.error_project_copy_exist, Toast.LENGTH_SHORT).show();
							return;
						}
						if(getString(R.string.label_smart_project_custom).equalsIgnoreCase(mPref.getString("pref_project_group", null))) {
							if(android.os.Build.VERSION.SDK_INT >= 11) {
								// On API 11 and later, execute runs tasks one after another, so
								// the thread-pool executor is passed to let this copy run in
								// parallel with other tasks.
								new CopyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ApplicationROBOTIS.CUSTOM_DIR + "/" + strSrcPath, ApplicationROBOTIS.CUSTOM_DIR + "/" + strDstName});
							} else {
								new CopyTask().execute(new String[]{ApplicationROBOTIS.CUSTOM_DIR + "/" + strSrcPath, ApplicationROBOTIS.CUSTOM_DIR + "/" + strDstName});
							}
						} else if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mPref.getString("pref_project_group", null))) {
							try {
								String strProjName = ApplicationROBOTIS.PROJECT_NAME;
								if(strProjName != null) {
									if(android.os.Build.VERSION.SDK_INT >= 11) {
										new CopyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ApplicationROBOTIS.SYSTEM_DIR + "/" + strProjName, ApplicationROBOTIS.CUSTOM_DIR + "/" + strDstName});
									} else {
										new CopyTask().execute(new String[]{ApplicationROBOTIS.SYSTEM_DIR + "/" + strProjName, ApplicationROBOTIS.CUSTOM_DIR + "/" + strDstName});
									}
								} else {
									Toast.makeText(getApplicationContext(), getString(R.string.error_project_copy_invalid_src_project), Toast.LENGTH_SHORT).show();
								}
							} catch ( Resources.NotFoundException e ) {
								Toast.makeText(getApplicationContext(), getString(R.string.error_project_copy_invalid_src_project), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.error_project_copy_invalid_src_project), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.show();
	}

	/**
	 * Takes the source folder path in params[0] and the destination folder path in params[1]; the
	 * background step sums the source size, then copies the tree while it reports bytes done, and
	 * the UI steps lock the orientation and show a percent dialog before the copy and switch to
	 * the new project after it.
	 */
	private class CopyTask extends AsyncTask<String, String, Void> {
		File mSrcFolder;
		File mDestFolder;

		/**
		 * mTotalLength is set once before copying; mReadLength adds up bytes across all files and
		 * feeds the percent.
		 */
		long mTotalLength = 0;
		long mReadLength = 0;
		private AlertDialog dialog;
		public CopyTask(){

		}

		/**
		 * Finds each destination by replacing the source root prefix in the path with CUSTOM_DIR
		 * plus the new name; for example, with new name "Mine", SYSTEM_DIR/Demo/img/a.png maps to
		 * CUSTOM_DIR/Mine/img/a.png.
		 */
		public void copyRecursive(File pSrcFolder) {
			if(pSrcFolder.isDirectory()) {
				File newDst;
				// A path that contains SYSTEM_DIR is treated as an example source, and any other
				// as a custom one.
				if(pSrcFolder.getAbsolutePath().indexOf(ApplicationROBOTIS.SYSTEM_DIR) >= 0) {
					newDst = new File(pSrcFolder.getAbsolutePath().replace(ApplicationROBOTIS.SYSTEM_DIR + "/" + mSrcFolder.getName(), ApplicationROBOTIS.CUSTOM_DIR + "/" + mDestFolder.getName()));
				} else {
					newDst = new File(pSrcFolder.getAbsolutePath().replace(ApplicationROBOTIS.CUSTOM_DIR + "/" + mSrcFolder.getName(), ApplicationROBOTIS.CUSTOM_DIR + "/" + mDestFolder.getName()));
				}
				// mkdir creates only the last path level, so a directory is made before its
				// children are copied; the walk is depth-first from the root, which makes the
				// destination root first.
				newDst.mkdir();
				File[] nestedFile = pSrcFolder.listFiles();
				int length = nestedFile.length;
				for(int i = 0; i < length; i++) {
					copyRecursive(nestedFile[i]);
				}
			} else {
				File dest;
				if(pSrcFolder.getAbsolutePath().indexOf(ApplicationROBOTIS.SYSTEM_DIR) >= 0) {
					dest = new File(pSrcFolder.getAbsolutePath().replace(ApplicationROBOTIS.SYSTEM_DIR + "/" + mSrcFolder.getName(), ApplicationROBOTIS.CUSTOM_DIR + "/" + mDestFolder.getName()));
				} else {
					dest = new File(pSrcFolder.getAbsolutePath().replace(ApplicationROBOTIS.CUSTOM_DIR + "/" + mSrcFolder.getName(), ApplicationROBOTIS.CUSTOM_DIR + "/" + mDestFolder.getName()));
				}
				try {

					FileInputStream in = new FileInputStream(pSrcFolder);
					FileOutputStream out = new FileOutputStream(dest);
					byte[] buffer = new byte[1024];
					int read;
					while((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
						mReadLength += read;
						// Counts go out as Float strings, and onProgressUpdate parses them back to
						// compute the percent.
						publishProgress(Float.toString(mReadLength), Float.toString(mTotalLength));
					}
					in.close();
					out.close();
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Runs on the UI thread after the copy: it releases the orientation lock, closes the
		 * dialog, and makes the copy the current custom project.
		 */
		@Override protected void onPostExecute(Void result) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			dialog.setMessage(String.format(getString(R.string.completing_task_percent), 100));
			dialog.setCancelable(true);
			if(dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			String copyGroup = getString(R.string.label_smart_project_custom);
			try {
				Dir.changeDir(getApplicationContext(), mDestFolder.getName(), copyGroup);
				mPref.edit().putString("pref_project_name", mDestFolder.getName()).commit();
				setTitle(mPref.getString("pref_project_name", getString(R.string.app_name)));
				// The copy always belongs to the custom group, so rename and delete become
				// available without rebuilding the menu.
				mMenu.findItem(R.id.project_rename).setVisible(true);
				mMenu.findItem(R.id.project_delete).setVisible(true);

				mCustomMediaScanner.scan(new File(ApplicationROBOTIS.PROJECT_DIR));

				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.project_changed), Toast.LENGTH_SHORT).show();
				ApplicationROBOTIS.copyCustomFile(getApplicationContext());
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.project_copy_ok_but_error), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}

		/**
		 * Maps the current rotation to the matching fixed orientation so that the activity is not
		 * recreated while the task holds the dialog.
		 */
		@Override protected void onPreExecute() {
			// lock the current orientation while copying
			int mConfig = getWindowManager().getDefaultDisplay().getRotation();

			switch (mConfig) {
				case Surface.ROTATION_0:
					setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Surface.ROTATION_90:
					setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
					setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case Surface.ROTATION_270:
					setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
			}

			// Not cancelable while copying; onPostExecute makes it cancelable before it dismisses
			// it.
			dialog = new AlertDialog.Builder(FunctionActivity.this).create();
			dialog.setMessage(String.format(getString(R.string.completing_task_percent), 0));
			dialog.setCancelable(false);
			try {
				dialog.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override protected void onProgressUpdate(String... values) {
			// The percent is truncated by the int cast; for example, 1023 of 2048 bytes gives
			// 49.95, shown as 49.
			dialog.setMessage(String.format(getString(R.string.completing_task_percent), (int) (Float.parseFloat(values[0]) / Float.parseFloat(values[1]) * 100)));
		}

		@Override protected Void doInBackground(String... params) {
			mSrcFolder = new File(params[0]);
			mDestFolder = new File(params[1]);
			if(mSrcFolder != null && mDestFolder != null) {
				mTotalLength = getFolderSize(mSrcFolder);
				copyRecursive(mSrcFolder);
			}
			return null;
		}

		/**
		 * Sums file lengths through the whole tree; a directory adds only the size of its
		 * contents.
		 */
		public long getFolderSize(File f) {
			long size = 0;
			File[] flist = f.listFiles();
			for(File file : flist) {
				size += file.isFile() ? file.length() : getFolderSize(file);
			}
			return size;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// REQ_CODE comes from the motion-offset entry. The "project" extra follows the same
		// rule as there: the custom label for custom projects, otherwise the project name.
		switch(requestCode) {
			// Only an OK result from the device list opens the offset screen; any other result, or
			// any other request code, only reaches the superclass call.
			case DeviceListActivity.REQ_CODE:
				if(resultCode == Activity.RESULT_OK) {
					String project;
					if(getString(R.string.label_smart_project_custom).equalsIgnoreCase(mPref.getString("pref_project_group", null))) {
						project = getString(R.string.label_smart_project_custom);
					} else {
						project = mPref.getString("pref_project_name", null);
					}
					Intent intent = new Intent(getApplicationContext(), MotionOffsetActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("project", project);
					startActivity(intent);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
