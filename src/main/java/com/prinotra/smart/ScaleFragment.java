/*
 * Shows a list page in one of two modes, chosen by matching mContent against the static CONTENT
 * array. In the CONTENT[0] mode it lists instrument names and stores the tapped index in shared
 * preferences. Otherwise it lists pitch names from MidiMaker, and a tap renders that pitch as MIDI
 * bytes using the stored instrument and octave, writes them to a cache file and plays it through
 * the one MediaPlayer created in onCreate and released in onDestroy. The CONTENT[1] mode also puts
 * a seek bar above the list to set the stored octave.
 */
package com.prinotra.smart;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.smart.util.MidiMaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ScaleFragment extends Fragment {

	private static final String KEY_CONTENT = "TestFragment:Content";

	/**
	 * Row position read from the tapped view's tag; -1 marks the number column, which cannot be
	 * chosen.
	 */
	private int mClickedLineNo = -1;
	private String mContent = "???";
    private TextViewAdapter mAdapter;
    private ArrayList<TextRowModel> mTextList;
	private MediaPlayer mMediaPlayer;
	private SharedPreferences mPref;
    private TextView mEmptyView;

    /**
     * Must be assigned before onCreateView runs, because both onCreateView and initList index it.
     */
    public static String[] CONTENT;

    /**
     * mContent is set directly instead of through fragment arguments; after recreation it is
     * restored from the bundle in onCreate.
     */
    public static ScaleFragment newInstance(String content)
	{
        ScaleFragment fragment = new ScaleFragment();
		fragment.mContent = content;
        return fragment;
    }

    @Override
    public void onDestroy() {
        mMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		mMediaPlayer  = new MediaPlayer();
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mAdapter = new TextViewAdapter(getActivity());
        mTextList = new ArrayList<TextRowModel>();
        // initList reads mPref and getActivity, so it relies on onCreate having already created
        // the preferences.
        initList();

        LinearLayout mainLayout = new LinearLayout(getActivity());
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.BLACK);

        // Only this mode gets the octave label and seek bar; the stored octave defaults to 3 when
        // nothing has been saved.
        if(mContent.equals(CONTENT[1])) {

            final TextView curValue = new TextView(getActivity());
            curValue.setText(String.format(getString(R.string.octave_description), mPref.getInt(getActivity().getString(R.string.octave_scale), 3) ) );

            curValue.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            curValue.setPadding(0, 20, 0, 0);
            curValue.setTextColor(Color.WHITE);

            SeekBar seekBar = new SeekBar(getActivity());

            seekBar.setProgress(mPref.getInt( getActivity().getString(R.string.octave_scale), 3) );
            seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
            seekBar.setMax(10);
            seekBar.setPadding(20, 0, 20, 20);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    curValue.setText(String.format(getString(R.string.octave_description), progress) );

                    // commit writes synchronously, so a pitch tapped right after the drag plays in
                    // the new octave.
                    mPref.edit().putInt( getActivity().getString(R.string.octave_scale), progress).commit();
                }
            });

        LinearLayout.LayoutParams seekLinearParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekLinearParam.weight = 1;

        mainLayout.addView(curValue);
        mainLayout.addView(seekBar);
        }
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.list_view_no_toolbar, null);
        ListView list = (ListView)view.findViewById(R.id.listview);
        list.setAdapter(mAdapter);

        mEmptyView = (TextView) view.findViewById(android.R.id.empty);
        // Sets only the starting state; later changes go through the adapter's
        // notifyDataSetChanged override.
        if( mTextList.size() > 0 ) mEmptyView.setVisibility(View.GONE);

        mainLayout.addView(view);

		return mainLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }

    /**
     * ListView 에 표시할 아이템 항목을 구성한다.
     */
	public void initList() {

		if( mContent.equals(CONTENT[0]) ) {

			// SharedPreference에서 현재 악기 가져오기
			int selectedInstrument = mPref.getInt(  getActivity().getString(R.string.musical_instrument), 0 );

			// 악기 표시
			String[] instruments = getResources().getStringArray( R.array.musical_instrument );
			for( int i=0; i<instruments.length; i++ ) {
				mTextList.add( new TextRowModel( i, i+1, instruments[i], null, null ) );
				if( i == selectedInstrument ) {
					// mTextList is created empty just before initList, so list position i is also
					// instrument index i, and the saved instrument's row is drawn in yellow.
					mTextList.get(i).color = Color.YELLOW;
				}
			}
		}
		else {
			// 음계 표시
			for( int i=0; i< MidiMaker.PITCHES_DES.length; i++ ) {
				mTextList.add( new TextRowModel( i, i+1, MidiMaker.PITCHES_DES[i], null, null ) );
			}
		}
	}

    /**
     * List Row 항목을 생성하기 위해 사용하는 Adapter
     *
     */
    private class TextViewAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater mInflater;

        public TextViewAdapter(Context context) {
            super();

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mTextList.size();
        }

        public Object getItem(int position) {
            // Returns the position, not the model; rows are read straight from mTextList.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            TextRowWrapper textWrapper;

            // A recycled row already carries its TextRowWrapper as a tag, so inflation and the
            // view lookups happen only for new rows.
            if (convertView == null) {

                convertView = (LinearLayout) mInflater.inflate( R.layout.list_view_text_item, parent, false );

                textWrapper = new TextRowWrapper( convertView );
                convertView.setTag(textWrapper);
            }
            else {
                textWrapper = (TextRowWrapper) convertView.getTag();
            }

            TextRowModel item = mTextList.get(position);

            textWrapper.getItemNo().setText(Integer.toString(item.itemNo));
            // The tag -1 on the number column makes onClick show the "cannot edit" toast; the text
            // column carries its real position.
            textWrapper.getItemNo().setTag(Integer.valueOf(-1));
			textWrapper.getItemNo().setTextColor(item.color);
            textWrapper.getItemNo().setOnClickListener(this);

            textWrapper.getText().setText(item.text);
            textWrapper.getText().setTag(Integer.valueOf(position));
			textWrapper.getText().setTextColor(item.color);
            textWrapper.getText().setOnClickListener(this);

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            if( isEmpty() ) {
                mEmptyView.setVisibility( View.VISIBLE );
            } else {
                mEmptyView.setVisibility( View.GONE );
            }
        }

        @Override
        public void onClick(View view) {

            // The tag is either -1 or a row position set in getView.
            mClickedLineNo = Integer.parseInt(view.getTag().toString());

			if( mClickedLineNo < 0 ) {
                Toast.makeText(
                        getActivity(),
                        getActivity().getString(R.string.can_not_edit_item),
                        Toast.LENGTH_SHORT).show();
            }
			else if( mContent.equals(CONTENT[0]) ) {

				// All rows are first reset to light gray so that only the newly chosen row stays
				// yellow.
				for( TextRowModel item : mTextList ) {
					item.color = Color.LTGRAY;
				}

				// The row position is stored as the instrument index; tapping the third row stores
				// 2.
				mPref.edit().putInt(  getActivity().getString(R.string.musical_instrument), mClickedLineNo ).commit();
				mTextList.get(mClickedLineNo).color = Color.YELLOW;

				notifyDataSetChanged();
			}
			else {
				try {
					// Each tap writes a new temp file in the cache directory; deleteOnExit removes
					// it only when the process exits.
					File outFile = File.createTempFile("tmp", "mid", getActivity().getCacheDir());
					outFile.deleteOnExit();

					// Instrument and pitch are passed one-based: stored instrument 0 and row 0
					// both become 1, while the octave is passed unchanged.
					byte[] midiByte = MidiMaker.createMidiByte(
									mPref.getInt( getActivity().getString(R.string.musical_instrument), 0 ) + 1,
									mPref.getInt( getActivity().getString(R.string.octave_scale), 3),
									mClickedLineNo + 1);

					FileOutputStream fos = new FileOutputStream(outFile);
					fos.write( midiByte );
					fos.close();

					FileInputStream fis = new FileInputStream(outFile);

					// reset returns the player to its idle state, so setDataSource is valid again
					// after an earlier playback.
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(fis.getFD());
					// The player no longer needs the stream once setDataSource has returned, so it
					// is closed before prepare.
					fis.close();
					mMediaPlayer.prepare();
					mMediaPlayer.start();

				} catch (IOException e) {
					// I/O failures are only logged, and no sound plays.
					e.printStackTrace();
				}
			}
        }
    }
}
