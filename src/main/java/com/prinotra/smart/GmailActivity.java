/*
 * Lets the user store mail account settings and send a test message. onCreate builds a description
 * and three buttons: one opens a Google account security page, one opens dialogText to edit the
 * three saved fields, and one starts ProcessGmailTask. The fields live in the default preferences
 * under pref_data_1 (sender name), pref_data_2 (password) and pref_data_3 (recipient name). They
 * are written through Mail.encrypt and read back through Mail.decode. The task reports progress by
 * posting codes to mGmailHandler, whose handleMessage runs on the main thread to show toasts and
 * re-enable the send button.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.smart.util.Mail;

public class GmailActivity extends AppCompatActivity implements Handler.Callback {
	Activity mActivity;
	/**
	 * Disabled while a send runs; handleMessage turns it back on.
	 */
	Button mBtnSendTest;
	LinearLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.preview_empty);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		mToolbar.setOverflowIcon(this.getResources().getDrawable(
				R.drawable.ico_menu));
		// Hides the status bar for this screen.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mLayout = (LinearLayout) findViewById(R.id.root);
		mLayout.setGravity(Gravity.TOP);

		TextView description = new TextView(getApplicationContext());
		description.setGravity(Gravity.CENTER);
		description.setText(R.string.send_gmail_desc);
		
		LinearLayout buttonLayout = new LinearLayout(getApplicationContext());
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		buttonLayout.setGravity(Gravity.CENTER);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);

		Button lessSecureAppsButton = new Button(getApplicationContext());
		lessSecureAppsButton.setTextColor(Color.BLACK);
		lessSecureAppsButton.setGravity(Gravity.CENTER);
		lessSecureAppsButton.setText(getString(R.string.send_gmail_lesssecureapps));
		lessSecureAppsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// 구글 계정 -> 로그인 및 보안 -> 보안이 취약한 앱 허용 켜기 필요

				Intent myIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://www.google.com/settings/security/lesssecureapps"));
				// Opens the account page in whichever app handles the view intent.
				GmailActivity.this.startActivity(myIntent);
			}
		});

		Button settingButton = new Button(getApplicationContext());
		settingButton.setTextColor(Color.BLACK);
		settingButton.setGravity(Gravity.CENTER);
		settingButton.setText(getString(R.string.send_gmail_setting));
		settingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Get the local copy of the shared preferences.
				SharedPreferences preference = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				// Get the stored mail settings from the local preference file.
				String address = preference.getString(
						"pref_data_1", null);
				String password = preference.getString(
						"pref_data_2", null);
				String to = preference.getString(
						"pref_data_3", null);

				// Prefills the dialog with the current decoded values.
				dialogText(Mail.decode(address), Mail.decode(password),
						Mail.decode(to));
			}
		});

		mBtnSendTest = new Button(getApplicationContext());
		mBtnSendTest.setTextColor(Color.BLACK);
		mBtnSendTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Re-enabled only by handler codes 2, 3 and 0.
				mBtnSendTest.setEnabled(false);

				// From API 11 on, the task goes to the thread pool, so it does not queue behind
				// other AsyncTasks on the serial default executor; three null arguments mean no
				// attachment.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new ProcessGmailTask()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { null, null, null });
				} else {
					new ProcessGmailTask().execute(new String[] { null, null,
							null });
				}

			}
		});
		mBtnSendTest.setText(getString(R.string.send_gmail_test));

		buttonLayout.addView(lessSecureAppsButton);
		buttonLayout.addView(settingButton);
		buttonLayout.addView(mBtnSendTest);

		mLayout.addView(description);
		mLayout.addView(buttonLayout);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the three fields with the cursor at the end of each; the dialog is not cancelable, so
	 * only its buttons close it, and Cancel discards edits.
	 */
	public void dialogText(String preference_1, String preference_2,
			String preference_3) {

		View v = mActivity.getLayoutInflater().inflate(
				R.layout.dialog_gmail_setting, null);
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);

		// get + text + content
		final EditText address = (EditText) v.findViewById(R.id.text1);
		address.setWidth(p.x);
		address.setHint(getString(R.string.send_gmail_address));

		final EditText password = (EditText) v.findViewById(R.id.text2);
		// Masks the password as it is typed.
		password.setTransformationMethod(new PasswordTransformationMethod());
		password.setWidth(p.x);
		password.setHint(getString(R.string.send_gmail_password));

		final EditText to = (EditText) v.findViewById(R.id.text3);
		to.setWidth(p.x);
		to.setHint(getString(R.string.send_gmail_address));

		// A null value leaves the field empty, showing only its hint.
		if (preference_1 != null) {
			address.setText(preference_1);
			address.setSelection(preference_1.length());
		}
		if (preference_2 != null) {
			password.setText(preference_2);
			password.setSelection(preference_2.length());
		}
		if (preference_3 != null) {
			to.setText(preference_3);
			to.setSelection(preference_3.length());
		}

		new MaterialStyledDialog.Builder(this)
				.setTitle(getString(R.string.send_gmail_setting))
				.setStyle(Style.HEADER_WITH_TITLE)
				.setCancelable(false)
				.setScrollable(true, 15)
				.setCustomView(v, 10, 20, 10, 0)
				.setNegativeText("Cancel")
				.setPositiveText("OK")
				.onPositive( new MaterialDialog.SingleButtonCallback() {
					// OK saves the three trimmed fields with Mail.encrypt, under the keys that
					// settingButton and ProcessGmailTask read back with Mail.decode.
					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction which) {
						PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext())
								.edit()
								.putString(
										"pref_data_1",
										Mail.encrypt(address
												.getText()
												.toString()
												.trim())
								).commit();
						PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext())
								.edit()
								.putString(
										"pref_data_2",
										Mail.encrypt(password
												.getText()
												.toString()
												.trim())
								).commit();
						PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext())
								.edit()
								.putString(
										"pref_data_3",
										Mail.encrypt(to
												.getText()
												.toString()
												.trim())
								).commit();
				}
		})
		.show();
	}

	/**
	 * Sends the mail off the main thread; params may carry an optional attachment.
	 */
	private class ProcessGmailTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				// Code 1 shows the "sending" toast before any mail work starts.
				mGmailHandler.sendEmptyMessage(1);

				SharedPreferences preference = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// The sender is the decoded pref_data_1 with the gmail.com domain appended, and
				// the password is the decoded pref_data_2.
				Mail m = new Mail(Mail.decode(preference.getString(
						"pref_data_1", null))
						+ "@gmail.com",
						Mail.decode(preference.getString(
								"pref_data_2", null)));

				String to = Mail.decode(preference.getString(
						"pref_data_3", null));
				// A null or empty recipient falls back to the sender's name, so the test mail goes
				// back to the sender.
				if (to == null || to.length() < 1) {
					to = Mail.decode(preference.getString(
							"pref_data_1", null));
				}
				// The domain is appended to either choice, so pref_data_3 also holds a name
				// without a domain.
				to += "@gmail.com";

				m.setTo(new String[] { to });
				m.setFrom(Mail.decode(preference.getString(
						"pref_data_1", null))
						+ "@gmail.com");
				m.setSubject(getString(R.string.send_gmail_title));
				m.setBody(getString(R.string.send_gmail_body));

				// When params[0] is set, it is also used as the second argument if params[1] is
				// null; the test button passes all nulls, so nothing is attached.
				if (params != null && params[0] != null) {
					if (params[1] == null) {
						m.addAttachment(params[0], params[0]);
					} else {
						m.addAttachment(params[0], params[1]);
					}
				}

				// A false return from send maps to code 0 and success to code 2; any exception in
				// the block maps to code 3.
				if (m.send()) {
					mGmailHandler.sendEmptyMessage(2);
				} else {
					mGmailHandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				mGmailHandler.sendEmptyMessage(3);
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Created during construction on the main thread, so messages posted from the worker thread
	 * are handled there.
	 */
	Handler mGmailHandler = new Handler(this);

	@Override
	public boolean handleMessage(Message msg) {
		// Codes 0 and 3 share the error toast; only code 2 reports success, and code 1 leaves the
		// button disabled.
		switch (msg.what) {
		case 1:
			Toast.makeText(getApplicationContext(),
					getString(R.string.send_gmail_ing), Toast.LENGTH_LONG)
					.show();
			break;
		case 2:
			mBtnSendTest.setEnabled(true);
			Toast.makeText(getApplicationContext(),
					getString(R.string.send_gmail_ok), Toast.LENGTH_LONG)
					.show();
			break;
		case 0:
		case 3:
			mBtnSendTest.setEnabled(true);
			Toast.makeText(getApplicationContext(),
					getString(R.string.send_gmail_error), Toast.LENGTH_LONG)
					.show();
			break;
		default:
			break;
		}

		return true;
	}

}
