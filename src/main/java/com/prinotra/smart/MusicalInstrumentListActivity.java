/*
 * Presents two pages, instrument and octave scale, as ScaleFragment instances in a ViewPager with
 * a TabPageIndicator. The adapter constructor fills the static ScaleFragment.CONTENT titles, which
 * getCount, getPageTitle and getItem then read, so it must be built before the pager asks for
 * pages. A help banner shows until the user taps it, after which a preference flag keeps it hidden
 * on later visits.
 */
package com.prinotra.smart;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.prinotra.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

/**
 * Musical Instrument and Scale
 *
 * @brief Musical Instrument and Scale Activity
 */
public class MusicalInstrumentListActivity extends AppCompatActivity {

	private MusicalInstrumentAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_fragment_item);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mAdapter = new MusicalInstrumentAdapter(getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(mAdapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to true, so the banner appears until the flag is first written.
		if(pref.getBoolean("musical_instrument_description", true)) {
			final TextView help = (TextView)findViewById(R.id.help);
			help.setText(getString(R.string.musical_instrument_description));
			help.setVisibility(View.VISIBLE);
			help.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					help.setVisibility(View.GONE);
					// commit writes synchronously, so the flag is stored before the click handler
					// returns.
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("musical_instrument_description", false).commit();					
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		  	case android.R.id.home:
		  		finish();
		  		return true;
		  	
		  	default:
		  		return super.onOptionsItemSelected(item);
	    }   
	}
	
	class MusicalInstrumentAdapter extends FragmentPagerAdapter {

		/**
		 * Fragments in the order getItem created them. getScaleFragment indexes this list, which
		 * matches page position only when pages are created in order, and it throws for a page not
		 * yet created.
		 */
		ArrayList<ScaleFragment> list;
		
		public MusicalInstrumentAdapter(FragmentManager fm) {
			super(fm);
			list = new ArrayList<ScaleFragment>();
			// Static and shared by every ScaleFragment user; assigning it here fixes the page
			// count at two.
			ScaleFragment.CONTENT = new String[]{ getString(R.string.musical_instrument), getString(R.string.octave_scale) };
		}
		
		@Override
		public Fragment getItem(int position) {
			// The modulo keeps the index inside CONTENT for any position.
			ScaleFragment fragment = ScaleFragment.newInstance(ScaleFragment.CONTENT[position % ScaleFragment.CONTENT.length]);
			list.add(fragment);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return ScaleFragment.CONTENT[position % ScaleFragment.CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return ScaleFragment.CONTENT.length;
		}
		
		public ScaleFragment getScaleFragment(int position) {
			return list.get(position);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
}
