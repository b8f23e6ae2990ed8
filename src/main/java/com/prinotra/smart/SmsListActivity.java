/*
 * Shows two pager tabs, one for phone numbers and one for texts, each backed by an SmsFragment,
 * and highlights rows that match an incoming SMS. onCreate wires the toolbar, the pager with its
 * FragmentAdapter and the tab indicator, then registers one receiver for both plain and data SMS
 * broadcasts; onDestroy unregisters it. On each broadcast the receiver greys every row of both
 * tabs, then colours yellow the first row in tab 0 whose text equals the sender's digits and the
 * first row in tab 1 whose text equals the message body ignoring case. The add menu entry opens
 * dialogText for whichever tab is showing.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class SmsListActivity extends AppCompatActivity
{
	private Menu mMenu;
	/**
	 * Shared by the receiver, the menu and the add dialog, which reach the tabs only through
	 * getSmsFragment by position.
	 */
	private FragmentAdapter mAdapter;
	ViewPager mPager;
	/**
	 * Set in onCreate; dialogText takes its layout inflater from it.
	 */
	Activity mActivity;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_fragment_item);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mActivity = this;
		// The adapter must exist before setAdapter because its constructor fills
		// SmsFragment.CONTENT, which getCount and getPageTitle read.
		mAdapter = new FragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(mPager);

		mSmsReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Every row of both tabs goes back to light grey first, so only this message's
				// match stays highlighted; the reset happens even when the intent carries no
				// extras.
				for(int i = 0; i < mAdapter.getSmsFragment(0).size(); i++)
				{
					mAdapter.getSmsFragment(0).getTextRowModel(i).color = Color.LTGRAY;
				}

				for(int i = 0; i < mAdapter.getSmsFragment(1).size(); i++)
				{
					mAdapter.getSmsFragment(1).getTextRowModel(i).color = Color.LTGRAY;
				}

				Bundle bundle = intent.getExtras();
				if(bundle != null)
				{
					// "pdus" holds one raw PDU per message part; only the first part is decoded,
					// so a multi-part body is compared by its first segment alone.
					Object messages[] = (Object[])bundle.get("pdus");
					SmsMessage smsMessage[] = new SmsMessage[messages.length];
					String msgFrom = null;
					String msgContent = null;

					if(smsMessage.length > 0)
					{
						smsMessage[0] = SmsMessage.createFromPdu((byte[])messages[0]);
						msgFrom = smsMessage[0].getDisplayOriginatingAddress();
						msgContent = smsMessage[0].getDisplayMessageBody();
						// The display address is reduced to digits, e.g. "+1 555-0100" becomes
						// "15550100".
						if(msgFrom != null)
							msgFrom = getNumberOnly(msgFrom);
						// getNumberOnly returns "" rather than null, so the length test catches an
						// address with no digits and falls back to the raw originating address.
						if(msgFrom == null || msgFrom.length() < 1)
						{
							msgFrom = smsMessage[0].getOriginatingAddress();
							if(msgFrom != null)
								msgFrom = getNumberOnly(msgFrom);
						}
					}

					// 200 is past the last row; highlighting it below fails and is ignored
					int list0No = 200;
					if(msgFrom != null && msgFrom.length() > 0)
					{
						for(int i = 0; i < mAdapter.getSmsFragment(0).size(); i++)
						{
							// Exact equality, so a stored phone row only matches if it holds the
							// same bare digits.
							if(msgFrom.equals(mAdapter.getSmsFragment(0).getTextRowModel(i).text))
							{
								list0No = i;
								break;
							}
						}
					}

					int list1No = 200;
					if(msgContent != null && msgContent.length() > 0)
					{
						for(int i = 0; i < mAdapter.getSmsFragment(1).size(); i++)
						{
							// Whole-body equality ignoring case; a body that merely contains a
							// row's text does not match.
							if(msgContent.equalsIgnoreCase(mAdapter.getSmsFragment(1).getTextRowModel(i).text))
							{
								list1No = i;
								break;
							}
						}
					}

					try
					{
						mAdapter.getSmsFragment(0).getTextRowModel(list0No).color = Color.YELLOW;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					// Each tab is coloured in its own try, so a miss on the number does not stop
					// the text tab from being highlighted.
					try
					{
						mAdapter.getSmsFragment(1).getTextRowModel(list1No).color = Color.YELLOW;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					// Both tabs are refreshed so the grey reset and any new yellow row are
					// redrawn.
					mAdapter.getSmsFragment(0).notifyDataSetChanged();
					mAdapter.getSmsFragment(1).notifyDataSetChanged();
				}
			}
		};

		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		IntentFilter dataSmsFilter = new IntentFilter("android.intent.action.DATA_SMS_RECEIVED");
		// Data SMS is only delivered when the URI has scheme sms and host localhost; the null port
		// accepts any port.
		dataSmsFilter.addDataScheme("sms");
		dataSmsFilter.addDataAuthority("localhost", null);
		registerReceiver(mSmsReceiver, filter);
		// The same receiver is registered under both filters; the single unregisterReceiver in
		// onDestroy removes both registrations.
		registerReceiver(mSmsReceiver, dataSmsFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenu = menu;
		getMenuInflater().inflate(R.menu.item, mMenu);
		// The add_item string resource id doubles as the menu item id, which onOptionsItemSelected
		// matches.
		mMenu.add(Menu.NONE, R.string.add_item, Menu.NONE, R.string.add_item);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			case R.string.add_item:
				// When the current tab's getItemNo exceeds 199 a toast refuses the add; otherwise
				// tab 0 opens the phone dialog (14) and tab 1 the text dialog (13).
				if(mAdapter.getSmsFragment(mPager.getCurrentItem()).getItemNo() > 199)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(mPager.getCurrentItem() == 0)
						dialogText(14);
					else if(mPager.getCurrentItem() == 1)
						dialogText(13);
				}
				// The add case falls through to the superclass result, whereas Home returns true
				// directly.
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps only the characters Character.isDigit accepts, in order; null input yields "", never
	 * null.
	 */
	private String getNumberOnly(String str)
	{
		String result = "";
		if(str != null)
		{
			for(int k = 0; k < str.length(); k++)
			{
				try
				{
					if(Character.isDigit(str.charAt(k)) == true)
						result += str.charAt(k);
				}
				catch(Exception ex){}
			}
		}
		return result;
	}

	class FragmentAdapter extends FragmentPagerAdapter
	{
		/**
		 * Holds the fragments in tab order, so index i is tab i for getSmsFragment.
		 */
		ArrayList<SmsFragment> list = new ArrayList<SmsFragment>();

		public FragmentAdapter(FragmentManager fm)
		{
			super(fm);
			// Static and set before the pager asks for anything; its two entries give two tabs and
			// their titles.
			SmsFragment.CONTENT = new String[]
			{
				getString(R.string.phone_number),
				getString(R.string.text),
			};
		}
		@Override
		public Fragment getItem(int position)
		{
			// The modulo keeps the title index inside CONTENT for any position.
			SmsFragment tempSmsFragment = SmsFragment.newInstance(SmsFragment.CONTENT[position % SmsFragment.CONTENT.length]);
			list.add(tempSmsFragment);
			return tempSmsFragment;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Fragments the pager restores after a recreation never pass through getItem, so
			// each one is put at its position here.
			SmsFragment fragment = (SmsFragment) super.instantiateItem(container, position);
			// Removing before inserting keeps each fragment once: after getItem(1) appends f1 to
			// [f0], it is removed to [f0] and reinserted at min(1, 1) = 1, giving [f0, f1].
			list.remove(fragment);
			list.add(Math.min(position, list.size()), fragment);
			return fragment;
		}
		@Override
		public CharSequence getPageTitle(int position)
		{
			return SmsFragment.CONTENT[position % SmsFragment.CONTENT.length].toUpperCase();
		}
		@Override
		public int getCount()
		{
			return SmsFragment.CONTENT.length;
		}
		public SmsFragment getSmsFragment(int position)
		{
			// The position must already have been instantiated by the pager; otherwise list.get
			// throws IndexOutOfBoundsException.
			return list.get(position);
		}
	}

	private BroadcastReceiver mSmsReceiver;
	@Override
	protected void onDestroy()
	{
		// The null check covers a destroy that happens before onCreate created the receiver.
		if(mSmsReceiver != null)
			unregisterReceiver(mSmsReceiver);
		super.onDestroy();
	}

	// selected: 14 adds a phone number, anything else adds a text
	public void dialogText(final int selected)
	{
		// Builds a single-field dialog; the field is stretched to the screen width and, for 14,
		// switched to the phone keyboard.
		LayoutInflater inflater = mActivity.getLayoutInflater();
		final View v = inflater.inflate(R.layout.dialog_single_edittext, null);
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		final EditText editText = (EditText)v.findViewById(R.id.text);
		editText.setWidth(point.x);

		String msg;
		if(selected == 14)
		{
			msg = getString(R.string.add_phone_item);
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		else
		{
			msg = getString(R.string.add_text_item);
		}

		new MaterialStyledDialog.Builder(this)
		.setTitle(getTitle())
		.setDescription(msg)
		.setStyle(Style.HEADER_WITH_TITLE)
		.setCancelable(true)
		.setScrollable(true, 15)
		.setCustomView(v, 10, 20, 10, 0)
		.setNegativeText("Cancel")
		.setPositiveText("OK")
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which)
			{
				// Input is trimmed; blank input adds nothing and the dialog simply closes.
				String str = editText.getText().toString().trim();
				if(str.length() > 0)
				{
					if(selected == 14)
					{
						ContentValues insertValues = new ContentValues();
						// The new row takes its item_no from the target fragment's getItemNo; tab
						// 0 stores the value under phone_no, tab 1 under text.
						insertValues.put("item_no", mAdapter.getSmsFragment(0).getItemNo());
						insertValues.put("phone_no", str.toString());
						mAdapter.getSmsFragment(0).insertItem(insertValues);
					}
					else
					{
						ContentValues insertValues = new ContentValues();
						insertValues.put("item_no", mAdapter.getSmsFragment(1).getItemNo());
						insertValues.put("text", str.toString());
						mAdapter.getSmsFragment(1).insertItem(insertValues);
					}
				}
			}})
		.show();
	}

}
