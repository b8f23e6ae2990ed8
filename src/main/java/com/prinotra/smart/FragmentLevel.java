/*
 * Builds a scrollable grid of project cards for one level and routes taps on them to running,
 * editing or creating a project. newInstance packs a ProjectInfo into the fragment arguments, and
 * initProjectList unpacks them into three lists that share one index. setLayout then filters those
 * lists against the project folders found on disk, lays out the cards in rows and tags each card
 * and edit button with a Tag. onClick reads that Tag, records the chosen project through changeDir
 * and then starts the run or edit screen, or opens the add-project dialog. Card bitmaps are
 * recycled before each rebuild and when the view is destroyed.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.smart.data.ProjectInfo;
import com.prinotra.smart.util.Dir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class FragmentLevel extends Fragment implements OnClickListener{

	private Activity mActivity;
	private Context mContext;
	View mRootView;
	SharedPreferences mPref;
	
	/**
	 * onAttach sets this to the example label, and setLayout, changeDir and the edit-button tags
	 * compare it with that label to choose the example branch over the custom one.
	 */
	String mGroupName;
	String mLevelName;
	/**
	 * These three lists stay parallel: entry i of each describes the same project, so any removal
	 * must hit all three at the same index.
	 */
	ArrayList<String> mProjectFolders = new ArrayList<String>();
	ArrayList<String> mProjectImages = new ArrayList<String>();
	ArrayList<String> mProjectNames = new ArrayList<String>();
	/**
	 * Rebuilds the three lists from the fragment arguments each time it runs, clearing them first
	 * so that repeated setLayout calls don't append duplicates. Each image name is the folder name
	 * plus ".image".
	 */
	public void initProjectList() {
		mLevelName = getArguments().getString("levelName");
		mProjectFolders.clear();
		String[] list = getArguments().getStringArray("folderNameList");
		for (int i = 0; i < list.length; i++) {
			mProjectFolders.add(list[i]);
		}
		mProjectImages.clear();
		list = getArguments().getStringArray("folderNameList");
		for (int i = 0; i < list.length; i++) {
			mProjectImages.add(list[i] + ".image");
		}
		mProjectNames.clear();
		String[] nameList = getArguments().getStringArray("titleNameList");
		for (int i = 0; i < list.length; i++) {
			mProjectNames.add(nameList[i]);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mGroupName = getString(R.string.label_smart_project_example);
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Converts the ProjectInfo into Bundle arguments so the fragment can be recreated by the
	 * framework from its arguments alone.
	 */
	public static FragmentLevel newInstance(ProjectInfo level) {
		FragmentLevel f = new FragmentLevel();
		Bundle args = new Bundle();
		args.putString("levelName", level.levelName);
		// toArray returns Object[], and Arrays.copyOf with String[].class copies it into a
		// String[], which putStringArray requires.
		args.putStringArray("folderNameList", Arrays.copyOf(level.folderNameList.toArray(), level.folderNameList.toArray().length,String[].class));
		args.putStringArray("titleNameList", Arrays.copyOf(level.titleNameList.toArray(), level.titleNameList.toArray().length,String[].class));
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, so setLayout fills the root container by code
		// before the view is returned.
		mRootView = inflater.inflate(R.layout.list_view_level, null);
		setLayout();
		return mRootView;
	}
	@Override
	public void onDestroyView() {
		// Bitmaps are freed while mRootView still holds the card views that reference them.
		recycleImages();		
		super.onDestroyView();
	}
	/**
	 * Frees the category bitmap and every card bitmap. It walks the view tree that setLayout
	 * builds: root, then rows, then FrameLayout cells, then the LinearLayouts in each cell, and
	 * then their ImageViews.
	 */
	public void recycleImages() {
		//category recycle===========================
		Drawable d = ((ImageView) mRootView.findViewById(R.id.category_info_image)).getDrawable();
		if(d instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			if(b!=null)
				b.recycle();
		}
		//project cards recycle==================================
		LinearLayout rootLayout = (LinearLayout) mRootView.findViewById(R.id.root);
		// A child of an unexpected type makes a cast throw. The catch then stops the walk, and
		// bitmaps not yet reached stay unrecycled.
		try {		
			//row
			for(int i=0; i<rootLayout.getChildCount(); i++) {
				LinearLayout rowLayout = (LinearLayout) rootLayout.getChildAt(i);
				//column
				for(int j=0; j<rowLayout.getChildCount(); j++) {
					FrameLayout columnLayout = (FrameLayout) rowLayout.getChildAt(j);
					//card
					for(int k=0; k<columnLayout.getChildCount(); k++) {
						LinearLayout cardLayout = (LinearLayout) columnLayout.getChildAt(k);
						for(int ii=0; ii<cardLayout.getChildCount(); ii++) {
							if(cardLayout.getChildAt(ii) instanceof ImageView) {
								d = ((ImageView) cardLayout.getChildAt(ii)).getDrawable();
								if(d instanceof BitmapDrawable) {
									Bitmap b = ((BitmapDrawable) d).getBitmap();
									if(b!=null)
										b.recycle();
								}
								// Detaching the callback stops the drawable from keeping a
								// reference to its old ImageView.
								if(d!=null)
									d.setCallback(null);
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Rebuilds the whole grid. It is called on view creation and again after a project is added,
	 * which is why it recycles the old bitmaps and clears the root before adding rows.
	 */
	public void setLayout() {
		recycleImages();
		initProjectList();
		ArrayList<String> mTempList = new ArrayList<String>();
		if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)) {
			//Example
			mTempList = getProjectList(ApplicationROBOTIS.SYSTEM_DIR);
			// Walks backwards so that removing entry i leaves the indices of the entries still to
			// visit unchanged. A folder that is named in the arguments but absent from SYSTEM_DIR
			// is dropped from all three lists.
			for(int i=mProjectFolders.size()-1; i>=0 ; i--) {
				if(mTempList.indexOf(mProjectFolders.get(i)) < 0) {
					mProjectFolders.remove(i);
					mProjectImages.remove(i);
					mProjectNames.remove(i);
				}
			}
			// The disk listing is replaced by the filtered folders. This drops the "new project"
			// entry that getProjectList put at index 0, so example mode shows no add card.
			mTempList.clear();
			mTempList.addAll(mProjectFolders);
		} else {
			//Custom
			mTempList = getProjectList(ApplicationROBOTIS.CUSTOM_DIR);
		}
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int padding = 20;
		// For example, on a 1080x1920 portrait screen: viewWidth = 1040, which is not greater than
		// 1920, so there are 2 columns, and itemWidth = (1040/2)*0.95 = 494.
		int viewWidth = displayMetrics.widthPixels - padding*2;
		int viewHeight = displayMetrics.heightPixels ;
		int columnNumber = viewWidth > viewHeight ? 3 : 2;	// # Button per one row
		int itemWidth = (int) ((viewWidth/columnNumber) * 0.95f);
		
		int total = mTempList.size();
		// Rounds up so that a partial last row is still drawn: 5 items in 2 columns give 3 rows,
		// and the last row has one empty cell.
		int rowNumber = (int) Math.ceil((float)total / (float)columnNumber);
	    ((LinearLayout) mRootView.findViewById(R.id.root)).removeAllViews();
	    mRootView.setPadding(20, 20, 20, 20);
		
		for(int i=0; i<rowNumber; i++) {
			
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			
			// One params object is shared by every cell in the row, so all cells get the same
			// size. Height is itemWidth * 1.12, for example 494 gives 553.
			LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParam.width = itemWidth;
			layoutParam.height = (int)(itemWidth * 1.12f);
			layoutParam.setMargins(10, 10, 10, 10);
			
			for(int j=0; j<columnNumber; j++) {
				FrameLayout projectLayout = new FrameLayout(mContext);
				projectLayout.setLayoutParams(layoutParam);
				
				LinearLayout contentLayout = new LinearLayout(mContext);
				contentLayout.setOrientation(LinearLayout.VERTICAL);
				contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				TextView nameText = new TextView(mContext);
				nameText.setTextColor(Color.BLACK);
				ImageView imageView = new ImageView(mContext);
				LayoutParams imgLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imgLayoutParams.weight = 1;
				imageView.setLayoutParams(imgLayoutParams);
				imageView.setScaleType(ScaleType.FIT_CENTER);
				
				// The position in the row-major order of mTempList. A position at or past total is
				// an empty filler cell with no text, tag or click listener.
				int pos = i*columnNumber+j;
				String text = "";
				if(total>pos) {
					if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)) {
						text = getString(R.string.label_smart_project_example);
						text += "/" + mProjectNames.get(pos);
						// When the label has no slash, element 1 is the project name up to its
						// first slash. For example, the name "Car/v2" is shown as "Car".
						text = text.split("/")[1];
						nameText.setText(text);
						nameText.setPadding(20, 0, 20, 20);
						// The card image is read from the file SYSTEM_DIR/<folder>.image. If the
						// file is absent, the ImageView stays empty.
						if(new File(ApplicationROBOTIS.SYSTEM_DIR + "/"+ mProjectImages.get(pos)).exists())
							imageView.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(ApplicationROBOTIS.SYSTEM_DIR + "/"+ mProjectImages.get(pos))));
						contentLayout.setTag(new Tag(Tag.MODE_RUN, mProjectFolders.get(pos), mProjectNames.get(pos)));
					} else {
						text = mTempList.get(pos);
						nameText.setText(text);
						nameText.setPadding(20, 0, 20, 20);
						imageView.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.img_lesson_custom)));
						// Custom projects use the folder name as both folder and title. The "new
						// project" entry at position 0 gets this tag too, and onClick recognises
						// it by that label.
						contentLayout.setTag(new Tag(Tag.MODE_RUN, text, text));
					}
					contentLayout.setOnClickListener(this);
				}
				
				contentLayout.addView(imageView);
				contentLayout.addView(nameText);
				// Only cells with a name get the shadow background, so filler cells stay blank.
				if(nameText.getText().toString().length() > 0)
					contentLayout.setBackgroundResource(R.drawable.shadow);
				projectLayout.addView(contentLayout);
				
				// The "new project" cell gets no button layout. Filler cells have empty text, so
				// they pass this test but get an empty button layout, because the button is added
				// only when pos < total.
				if(!getString(R.string.project_new).equalsIgnoreCase(text)) {	
					LinearLayout buttonLayout = new LinearLayout(mContext);
					// Adding the two gravity constants combines their distinct bits, as | would,
					// and pins the edit button to the top-right corner of the cell.
					buttonLayout.setGravity(Gravity.TOP+Gravity.RIGHT);
					buttonLayout.setPadding(10, 30, 30, 10);
					
					if(total>pos) {
						// The edit button is square, one sixth of the card width: 494/6 = 82
						// pixels in the example above.
						LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(itemWidth/6, itemWidth/6);
						Button editBtn = new Button(mContext);
						editBtn.setLayoutParams(buttonParam);
						editBtn.setBackgroundResource(R.drawable.btn_edit);
						if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName))
							editBtn.setTag(new Tag(Tag.MODE_EDIT, mProjectFolders.get(pos), mProjectNames.get(pos)));
						else
							editBtn.setTag(new Tag(Tag.MODE_EDIT, text, text));
						editBtn.setOnClickListener(this);
						buttonLayout.addView(editBtn);
					}
					projectLayout.addView(buttonLayout);
				}
				layout.addView(projectLayout);
			}
			((LinearLayout) mRootView.findViewById(R.id.root)).addView(layout);
		}
		//category
		final LinearLayout categoryLayout = (LinearLayout) mRootView.findViewById(R.id.category_info_layout);
		ImageView categoryImage = (ImageView)mRootView.findViewById(R.id.category_info_image);
		// The logo is decoded into a new BitmapDrawable on every rebuild, and recycleImages frees
		// the previous one at the start of the next rebuild.
		categoryImage.setImageDrawable(new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.drawable.img_robotis_engineer_logo)));
		categoryImage.setPadding(30, 0, 30, 0);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisible()) {
			
		}
	}

	@Override
	public void onClick(View v) {
		// Every view registered with this listener carries a Tag set in setLayout, either on a
		// card or on an edit button.
		Tag tag = (Tag)v.getTag();
		int mode = tag.mode;
		String projectFolder = tag.projectFolder;
		String projectName = tag.projectName;
		
		if(mode == Tag.MODE_RUN) {
			//Run
			if(getString(R.string.project_new).equalsIgnoreCase(projectFolder)) {
				showAddProjectDialog();
			} else {
				// The project is recorded before any Bluetooth check, so the selection is saved
				// even when the run does not start.
				changeDir(projectFolder, projectName);
				if(BTConnection.isEnableBluetooth()) {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
					// A stored device address is required before a run. Without one the user is
					// only told to connect first.
					if(pref.getString("extra_device_address", null) == null) {
						Toast.makeText(mContext,getString(R.string.connect_first), Toast.LENGTH_SHORT).show();
					} else {
						// mContext is the application context taken in onAttach, which is why it
						// can be cast to the application class to read the connection flag.
						if(((ApplicationROBOTIS) mContext).mConnected) {
							Intent intent = new Intent(mContext, SmartMaxActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						} else {
							((HomeActivity) getActivity()).setActivityToRun(HomeActivity.ACTIVITY_SMART_MAX);
							boolean available = ((HomeActivity) getActivity()).doAutoConnection(true);
							if(!available)
								Toast.makeText(mContext,getString(R.string.connect_first), Toast.LENGTH_SHORT).show();
						}						
					}
				} else {
					Toast.makeText(mContext, getString(R.string.enable_bluetooth_then_run_again), Toast.LENGTH_LONG).show();
					// After the toast, the system dialog that asks the user to turn on Bluetooth
					// is opened. The run is not retried, so the user has to tap the card again.
					startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
				}
			}
		} else {
			//Edit
			if(getString(R.string.project_new).equalsIgnoreCase(projectFolder)) {
				showAddProjectDialog();
			} else {
				changeDir(projectFolder, projectName);
				Intent intent = new Intent(mContext, FunctionActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Points Dir at the chosen project and stores its display name in "pref_project_name". Example
	 * projects store the title cut at its first slash, and custom projects store the folder name.
	 * Any exception is only printed, so a failed switch still lets onClick go on to start the next
	 * screen.
	 */
	public void changeDir(String projectFolder, String projectName) {
		try {
			String exampleName = getString(R.string.label_smart_project_example);
			String customName = getString(R.string.label_smart_project_custom);
			if(getString(R.string.label_smart_project_example).equalsIgnoreCase(mGroupName)) {
				//Example
				Dir.changeDir(mContext, projectFolder, exampleName);
				String prjName = getString(R.string.label_smart_project_example) + "/" + projectName;
				mPref.edit().putString("pref_project_name", prjName.split("/")[1]).commit();
			} else {
				//Custom
				Dir.changeDir(mContext, projectFolder, customName);
				mPref.edit().putString("pref_project_name", projectFolder).commit();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the click payload for a card or an edit button: the mode chooses run or edit, and
	 * folder and name are passed on to changeDir.
	 */
	class Tag{
		public static final int MODE_RUN = 0;
		public static final int MODE_EDIT = 1;
		int mode;
		String projectFolder;
		String projectName;
		
		public Tag(int _mode, String _folder, String _name) {
			mode = _mode;
			projectFolder = _folder;
			projectName = _name;
		}
	}

	/**
	 * Asks for a new custom project name. Blank or whitespace-only input does nothing, and a name
	 * that is new creates the folder and rebuilds the grid.
	 */
	private void showAddProjectDialog() {

		final EditText edittext = new EditText(getActivity().getApplicationContext());
		edittext.setTextColor(Color.BLACK);
		new MaterialStyledDialog.Builder(mActivity).setTitle(getString(R.string.name_project)).setStyle(Style.HEADER_WITH_TITLE).setCancelable(true)
				.setCustomView(edittext, 10, 20, 10, 0)
				.setNegativeText("Cancel")
				.setPositiveText("Ok")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						String newName = edittext.getText().toString().trim();
						if(newName.length()>0){
							try {
								ArrayList<String> projectList = new ArrayList<String>();
								// Only subdirectories of CUSTOM_DIR count as existing projects.
								// Any exception here, including a null listing from listFiles,
								// ends in the error toast.
								for(File file : new File(ApplicationROBOTIS.CUSTOM_DIR).listFiles()) {
									if(file.isDirectory())
										projectList.add(file.getName());
								}
								// List.contains uses String.equals, so the duplicate check is
								// case-sensitive: "Car" and "car" are treated as different
								// projects.
								if( projectList.contains(newName) ){
									Toast.makeText(mContext, getString(R.string.project_exist), Toast.LENGTH_SHORT).show();
								} else {
									Dir.makeDir(mContext, newName);
									Toast.makeText(mContext, getString(R.string.project_added), Toast.LENGTH_SHORT).show();
									setLayout();
								}
							} catch (Exception e) {
								Toast.makeText(mContext, getString(R.string.error_project_new), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}).show();
	}
	
	/**
	 * Returns the subdirectory names under path, sorted, with the "new project" label at index 0.
	 * setLayout's custom branch shows this list as is, and its example branch uses it only to
	 * check which folders exist.
	 */
	private ArrayList<String> getProjectList(String path) {
		ArrayList<String> projectList = new ArrayList<String>();
		try {
			Dir.checkDir(path);
			for(File file : new File(path).listFiles()) {
				if(file.isDirectory())
					projectList.add(file.getName());
			}
			//Sort List
			Collections.sort(projectList);
			projectList.add(0,getString(R.string.project_new));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return projectList;
	}
}
