/*
 * Shows project folders as a grid of clickable cards and routes taps to running, editing or
 * creating a project. onCreateView and onResume both call setLayout. setLayout frees old bitmaps
 * through recycleImages, lists folders with getProjectList, sizes a two- or three-column grid from
 * the screen metrics and builds row, cell, card and overlay views. Each card and edit button
 * carries a Tag. onClick reads that Tag, records the chosen folder through changeDir, then starts
 * the run or edit screen, or opens showAddProjectDialog for the "new project" entry. mGroupName,
 * set in onAttach, chooses between the example and custom branches in setLayout and changeDir.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.smart.util.Dir;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FragmentLevelCustom extends Fragment implements View.OnClickListener {

	/**
	 * Compared case-insensitively with the example label to choose a branch; onAttach sets it to
	 * the custom label.
	 */
	String mGroupName;
	private Context mContext;
	SharedPreferences mPref;
	View mRootView;
	/**
	 * Parallel to mProjectImages: index k holds a folder name that is also looked up as a string
	 * resource name, and index k of mProjectImages holds its drawable id, so any removal must hit
	 * both lists at the same index.
	 */
	ArrayList<String> mProjectFolders = new ArrayList<String>();
	ArrayList<Integer> mProjectImages = new ArrayList<Integer>();
	private Activity mActivity;

	/**
	 * Keeps the host activity for dialogs, and the application context for views, toasts and
	 * preferences.
	 */
	public void onAttach(Activity activity) {
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mGroupName = getString(R.string.label_smart_project_custom);
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the grid on every resume, so folders added or removed while away show up on
		// return.
		setLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * UI창을 생성한다
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; setLayout fills its R.id.root container here and again in
		// onResume, clearing the old grid each time.
		mRootView = inflater.inflate(R.layout.list_view_level, null);
		setLayout();

		return mRootView;
	}

	@Override
	public void onDestroyView() {
		// Frees the card and category bitmaps before the view hierarchy is torn down.
		recycleImages();
		super.onDestroyView();
	}

	/**
	 * UI에 표시된 이미지들을 제거하여 메모리릭을 예방한다
	 */
	public void recycleImages() {
		// 카테고리 이미지
		Drawable drawable = ((ImageView) mRootView
				.findViewById(R.id.category_info_image)).getDrawable();
		// Only a BitmapDrawable owns a bitmap to recycle; the image is then detached so the view
		// cannot draw a recycled bitmap.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
			((ImageView) mRootView.findViewById(R.id.category_info_image)).setImageDrawable(null);
		}

		// 프로그램 리스트창 이미지 메모리 해제 작업
		LinearLayout root = (LinearLayout) mRootView.findViewById(R.id.root);
		// The walk mirrors setLayout: root holds rows, rows hold FrameLayout cells, and each cell
		// holds the card plus, except for the new-project cell, an edit overlay; both are
		// LinearLayouts, so the cast holds, and the overlay's Button children fail the ImageView
		// check and are skipped.
		LinearLayout row;
		FrameLayout cell;
		LinearLayout card;

		try {
			// 반복문을 통해 root <LinearLayout>에 접근한다.
			for (int column = 0; column < root.getChildCount(); column++) {
				// root에 계층적으로 포함되어 있는 row <LinearLayout>에 접근한다.
				row = (LinearLayout) root.getChildAt(column);

				// row <LinearLayout>에 계층적으로 포함되어 있는 cell <FrameLayout>에
				// 접근한다.
				for (int columnCell = 0; columnCell < row.getChildCount(); columnCell++) {
					cell = (FrameLayout) row.getChildAt(columnCell);

					for (int columnCard = 0; columnCard < cell.getChildCount(); columnCard++) {
						// card <LinearLayout>에 접근한다

						card = (LinearLayout) cell.getChildAt(columnCard);

						for (int height = 0; height < card.getChildCount(); height++) {
							// card <LinearLayout>에 계층적으로 포함되어 있는 image
							// <ImageView>에 접근한다.

							if ((card.getChildAt(height)) instanceof ImageView) {
								Drawable imageviewDrawable = ((ImageView) card
										.getChildAt(height)).getDrawable();

								if (imageviewDrawable instanceof BitmapDrawable) {
									BitmapDrawable bitmapDrawable = (BitmapDrawable) imageviewDrawable;
									Bitmap bitmap = bitmapDrawable.getBitmap();

									if (bitmap != null) {
										bitmap.recycle();
									}
								}

								// Clearing the callback drops the drawable's reference back to its
								// view.
								if (imageviewDrawable != null)
									imageviewDrawable.setCallback(null);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// A failed cast or lookup stops the walk and is only logged; bitmaps not yet reached
			// are left as they are.
			e.printStackTrace();
		}

	}

	/**
	 * 액티비티 간 이동 후 결과를 처리해야 할 경우에 사용
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 프로젝트 목록을 카드 형태로 화면에 배치한다
	 */
	public void setLayout() {
		// Frees the previous grid's bitmaps before root.removeAllViews discards those views.
		recycleImages();

		// initProjectList has an empty body, so mProjectFolders and mProjectImages keep whatever
		// they already hold.
		initProjectList();

		ArrayList<String> contents = new ArrayList<String>();

		// Example branch: keeps only the listed example folders that exist on disk, in list order,
		// and so drops the "new project" entry that getProjectList puts first.
		if (getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)) {

			//경로에 있는 프로젝트 불러와서 리스트에 추가
			contents = getProjectList(ApplicationROBOTIS.SYSTEM_DIR);

			// 경로에 없는 예제 폴더는 목록에서 제거한다
			for (int i = mProjectFolders.size() - 1; i >= 0; i--) {
				// Walks backwards so removing index i does not shift the indexes still to be
				// checked; the image id is removed in step to keep both lists aligned.
				if (contents.indexOf(mProjectFolders.get(i)) < 0) {
					mProjectFolders.remove(i);
					mProjectImages.remove(i);
				}
			}

			// contents now equals mProjectFolders, so index i below names the same entry in both
			// lists.
			contents.clear();
			contents.addAll(mProjectFolders);
		}
		else {
			// 프로젝트 폴더 목록을 확인 한 후 프로젝트 생성 메뉴를 추가한다.
			contents = getProjectList(ApplicationROBOTIS.CUSTOM_DIR);
		}

		// 화면 해상도를 가변적으로 제어하기 위해 디스플레이의 해상도를 획득한다.
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// 일단 전체 화면 너비에서 여백을 40픽셀 제거한다
		int paddingLeft = 20;// padding(dp) left
		int paddingTop = 20;// padding(dp) top
		int paddingRight = 20; // padding(dp) right
		// The 20 px left and right padding is subtracted from the pixel width, e.g. 1080 - 40 =
		// 1040.
		int width = metrics.widthPixels - paddingLeft - paddingRight;
		int height = metrics.heightPixels;
		int widthDp;
		int heightDp;
		int columnCount;

		// 디스플레이 너비가 높이보다 크면 가로화면 모드를 의미
		// 가로 화면일 경우에는 3개의 열로 출력하고 세로형 화면일 경우에는 2개의 열로 출력한다.
		if (width > height) {
			// Landscape when the padded width exceeds the full height: a 1920 x 1080 screen gives
			// 1880 > 1080 and three columns of 626 px; 1080 x 1920 gives two columns of 520 px.
			columnCount = 3;
			widthDp = width / columnCount;
		} else {
			columnCount = 2;
			widthDp = width / columnCount;
		}

		// The compound assignment casts back to int: 520 * 0.95 = 494.
		widthDp *= 0.95F;// 셀의 가로폭을 열 너비의 95%로 유지한다.

		// 열 수에 맞춰 필요한 행 수를 산출한다.
		int rowCount;
		// Rows round up so a partial last row still gets cells: 5 entries over 2 columns is 2.5,
		// giving 3 rows with one filler cell.
		double squareRoot = (double) contents.size() / columnCount;

		rowCount = (int) Math.ceil(squareRoot);

		// 이전 싱행 시 존재하던 레이아웃이 있으면 방출한다.
		LinearLayout root = (LinearLayout) mRootView.findViewById(R.id.root);
		// Clears the previous grid; recycleImages has already freed its bitmaps.
		root.removeAllViews();

		// 전체 패딩을 지정한다.l t r b
		mRootView.setPadding(paddingLeft, paddingTop, paddingRight, 20);

		// 목록을 행 단위로 생성한다.

		for (int row = 0; row < rowCount; row++) {
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			// All cells in a row share one params object: width is 95% of the column width and
			// height is 1.12 times that, e.g. 494 x 553 px, with a 10 px margin on each side.
			params.width = widthDp;
			params.height = (int) (widthDp * 1.12F);

			int margin = 10;
			params.setMargins(margin, margin, margin, margin);

			for (int column = 0; column < columnCount; column++) {
				FrameLayout cell = new FrameLayout(mContext);
				cell.setLayoutParams(params);

				LinearLayout card = new LinearLayout(mContext);
				card.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams paramsCard = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				card.setLayoutParams(paramsCard);

				TextView label = new TextView(mContext);
				label.setTextColor(Color.BLACK);
				ImageView image = new ImageView(mContext);

				LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				paramsImage.weight = 1;
				image.setLayoutParams(paramsImage);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);

				// Null check to prevent App fire
				final int i = row * columnCount + column;

				// i is the entry index in row-major order, e.g. row 1, column 1 with two columns
				// gives 3; a cell whose i is past the end of contents gets no tag, listener, label
				// text or edit button.
				String projectString = "";
				if (contents.size() > i) {

					if (getString(R.string.label_smart_project_example)
							.equalsIgnoreCase(mGroupName)) {

						// Builds "<example label>/<display name>", where the display name is the
						// string resource named after the folder.
						projectString = getString(R.string.label_smart_project_example)
								+ "/"
								+ getString(getResources().getIdentifier(
										mProjectFolders.get(i), "string",
										mContext.getPackageName()));

						// Keeps the second '/'-separated segment, e.g. "Group/Name" gives "Name";
						// a '/' inside the example label would shift which part this picks.
						projectString = projectString.split("/")[1];

						label.setText(projectString);
						label.setPadding(20, 0, 20, 20);

						image.setImageDrawable(new BitmapDrawable(
								getResources(), BitmapFactory.decodeResource(
										getResources(),
										(int) mProjectImages.get(i))));
						// The tag keeps the folder name rather than the display name, because
						// changeDir resolves the display name again from it.
						card.setTag(new Tag(Tag.MODE_RUN, mProjectFolders
								.get(i)));
					} else {

						// Custom entries show the folder name with a shared image; index 0 is the
						// "new project" label from getProjectList.
						projectString = contents.get(i);
						label.setText(projectString);
						label.setPadding(20, 0, 20, 20);

						image.setImageDrawable((new BitmapDrawable(
								getResources(), BitmapFactory.decodeResource(
										getResources(),
										R.drawable.img_lesson_custom))));
						image.setPadding(20, 60, 20, 0);

						card.setTag(new Tag(Tag.MODE_RUN, projectString));
						card.setBackgroundColor(Color.WHITE);
					}

					// Only cells backed by an entry get a listener, so every view reaching onClick
					// carries a Tag.
					card.setOnClickListener(this);
				}

				card.addView(image);
				card.addView(label);
				// Filler cells have no label text, so they get no shadow background.
				if (label.getText().toString().length() > 0) {
					card.setBackgroundResource(R.drawable.shadow);
				}

				cell.addView(card);

				// The new-project card gets no edit overlay; filler cells, with projectString "",
				// get an overlay that holds no button.
				if (!getString(R.string.project_new).equalsIgnoreCase(
						projectString)) {
					// 수정용 아이콘 추가 하기
					LinearLayout overlay = new LinearLayout(mContext);
					overlay.setGravity(Gravity.RIGHT | Gravity.TOP);
					overlay.setPadding(10, 30, 30, 10);

					if (contents.size() > i) {
						// The edit button is a square one sixth of the cell width, e.g. 494 / 6 =
						// 82 px.
						LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
								widthDp / 6, widthDp / 6);
						Button button = new Button(mContext);

						button.setLayoutParams(paramsButton);

						button.setBackgroundResource(R.drawable.btn_edit);
						if (getString(R.string.label_smart_project_example)
								.equalsIgnoreCase(mGroupName)) {
							button.setTag(new Tag(Tag.MODE_EDIT,
									mProjectFolders.get(i)));// 이름 변경
						} else {
							button.setTag(new Tag(Tag.MODE_EDIT, projectString));// 이름
																					// 변경
						}

						button.setOnClickListener(this);
						overlay.addView(button);

					}

					cell.addView(overlay);// 이름 변경
				}

				layout.addView(cell);
			}

			root.addView(layout);
			// Runs once per row and decodes a new logo bitmap each time; with zero rows the logo
			// is not set.
			LinearLayout categoryLayout = (LinearLayout) mRootView
					.findViewById(R.id.category_info_layout);
			ImageView categoryImageView = (ImageView) mRootView
					.findViewById(R.id.category_info_image);

			// image 출처 추가.
			categoryImageView.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory
					.decodeResource(getResources(),
							R.drawable.img_robotis_engineer_logo)));
			categoryImageView.setPadding(30, 0, 30, 0);
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible();
	}

	/**
	 * 각 프로젝트에 대해 추가/변경 및 실행을 처리한다
	 */
	public void onClick(View v) {
			// The Tag mode chooses between run and edit; both paths treat the "new project" name
			// as a request to create a folder.
			int mode = ((Tag) v.getTag()).mode;
			String name = ((Tag) v.getTag()).projectName;

			if (mode == Tag.MODE_RUN) {
				if (getString(R.string.project_new).equalsIgnoreCase(name)) {
					showAddProjectDialog();
				} else {
					// Records the selection first, so it is stored even when the Bluetooth checks
					// below stop the launch.
					changeDir(name);

					// The checks run in order: Bluetooth on, then a saved device address, then the
					// application's connection flag.
					if (BTConnection.isEnableBluetooth()) {
						SharedPreferences mPref = PreferenceManager
								.getDefaultSharedPreferences(mContext);
						String mAddress = mPref.getString("extra_device_address", null);
						if (mAddress == null) {
							Toast.makeText(mContext, getString(R.string.connect_first), Toast.LENGTH_SHORT)
									.show();
						} else {
							// mContext is the application context, so this cast requires the
							// application class to be ApplicationROBOTIS.
							boolean connected = ((ApplicationROBOTIS) mContext).mConnected;
							if (connected) {
								Intent runIntent = new Intent(mContext,
										SmartMaxActivity.class);
								// Brings back an existing SmartMaxActivity at the top of the task
								// instead of stacking a new one.
								runIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(runIntent);
							} else {
								((HomeActivity) getActivity()).setActivityToRun(HomeActivity.ACTIVITY_SMART_MAX);
								// Marks SmartMax as the screen to open once connected and asks
								// HomeActivity to connect; a false return shows the connect-first
								// toast.
								boolean connecting = ((HomeActivity) getActivity()).doAutoConnection(true);
								if (connecting == false) {
									Toast.makeText(mContext, getString(R.string.connect_first), Toast.LENGTH_SHORT)
											.show();
								}
							}
						}
					} else {
						// Bluetooth is off, so the project is not launched; the user gets a hint
						// and the system enable request, and has to tap the card again afterwards.
						Toast.makeText(mContext, getString(R.string.enable_bluetooth_then_run_again), Toast.LENGTH_LONG).show();
						Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						this.startActivity(enableBluetoothIntent);
					}

				}
			} else {
				if (getString(R.string.project_new).equalsIgnoreCase(name)) {
					showAddProjectDialog();
				} else {
					// Edit mode opens FunctionActivity once the selection is stored.
					changeDir(name);
					startActivity(new Intent(mContext, FunctionActivity.class));

				}
			}

	}

	/**
	 * 선택한 항목으로 동작 상태를 변경한다 (RUN, UPDATE)
	 *
	 * @param name
	 */
	public void changeDir(String name) {
		// Passes the folder and its group label to Dir.changeDir, then stores the display name
		// under pref_project_name: the resolved string resource for examples, the folder name for
		// custom projects. Any exception, such as an unknown resource name, is logged and leaves
		// the preference unchanged.
		try {
			String custom = getString(R.string.label_smart_project_custom);
			if (getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)) {
				String examples = getString(R.string.label_smart_project_example);
				Dir.changeDir(mContext, name, examples);

				String examplesFormattedName = getString(R.string.label_smart_project_example)
						+ "/"
						+ getString(getResources().getIdentifier(name,
								"string", mContext.getPackageName()));

				String result = examplesFormattedName.split("/")[1];
				// commit writes synchronously, so the name is saved before onClick starts the next
				// activity.
				mPref.edit().putString("pref_project_name", result).commit();
			} else {
				Dir.changeDir(mContext, name, custom);
				mPref.edit().putString("pref_project_name", name).commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 프로젝트 추가 대화상자 출력
	 */
	private void showAddProjectDialog() {
		// Creates the typed name under CUSTOM_DIR only when it is non-blank and not already a
		// subfolder there, then rebuilds the grid.
		final EditText editText = new EditText(getActivity()
				.getApplicationContext());
		editText.setTextColor(Color.BLACK);

		new MaterialStyledDialog.Builder(mActivity)
				.setTitle(getString(R.string.name_project))
				.setStyle(Style.HEADER_WITH_TITLE)
				.setCancelable(true)
				.setCustomView(editText, 10, 20, 10, 0)
				.setNegativeText("Cancel")
				.setPositiveText("Ok")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {

						// Trimmed; a blank name closes the dialog with no message.
						String name = editText.getText().toString().trim();

						if (name.length() > 0) {
							try {
								ArrayList<String> custom_list = new ArrayList<String>();
								// The duplicate check compares exact names, so "Robot" and "robot"
								// count as different; if the listing is null, the loop throws and
								// the error toast is shown.
								File[] custom_folder_list = new File(ApplicationROBOTIS.CUSTOM_DIR).listFiles();

								for(File folder : custom_folder_list) {
									if(folder.isDirectory())
									{
										custom_list.add(folder.getName());
									}
								}

								if (custom_list.contains(name)) {
									Toast.makeText(mContext,
											getString(R.string.project_exist),
											Toast.LENGTH_SHORT).show();
								} else {
									Dir.makeDir(mContext, name);
									Toast.makeText(mContext,
											getString(R.string.project_added),
											Toast.LENGTH_SHORT).show();
									// Rebuilds the grid so the new folder appears as a card.
									setLayout();
								}
							} catch (Exception e) {
								Toast.makeText(mContext,
										getString(R.string.error_project_new),
										Toast.LENGTH_SHORT).show();
							}
						}


					}
				})
				.show();
	}

	/**
	 * Makes sure path exists, then returns the names of its subdirectories in case-sensitive
	 * sorted order, with the "new project" label at index 0; e.g. folders b, A, a give [new, A, a,
	 * b]. If the listing fails, the error is logged and the list holds only what was added before
	 * the failure, without the new entry.
	 */
	private ArrayList<String> getProjectList(String path) {

		Log.i("ROBOTIS", "### getProjectList : " + path);

		ArrayList<String> list = new ArrayList<String>();

		try {
			Dir.checkDir(path);// 폴더 확인 후 생성
			File dir = new File(path);
			File[] contents = dir.listFiles();
			String dirName;

			for (File f : contents) {
				if (f.isDirectory()) {
					dirName = f.getName();
					list.add(dirName);
				}
			}

			Collections.sort(list);

			list.add(0, getString(R.string.project_new));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	public void initProjectList() {
	}

	/**
	 * Click payload: cards carry MODE_RUN and edit buttons carry MODE_EDIT, each with the folder
	 * name that onClick passes to changeDir.
	 */
	class Tag {
		public static final int MODE_RUN = 0;
		public static final int MODE_EDIT = 1;

		int mode;
		String projectName;

		public Tag(int mode, String projectName) {
			this.mode = mode;
			this.projectName = projectName;
		}
	}
}
