/*
 * Fills the root layout with a 5×5 grid of bordered, numbered cells (1 to 25) and highlights the
 * cell under a finger. Each row is a horizontal LinearLayout of five TextViews, and the activity
 * itself is the touch listener for every cell. On press, every cell in the grid is reset to a
 * white border and the touched one turns yellow. On release, that cell goes back to white.
 */
package com.prinotra.smart;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TouchActivity extends AppCompatActivity implements View.OnTouchListener {

	// Variables
	LinearLayout mLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_empty);

		// Set toolbar and hide status bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set root linearlayout
		mLayout = (LinearLayout)findViewById(R.id.root);

		// Set grid layout
		int count = 1;
		for(int i = 0; i < 5; i++)
		{
			LinearLayout lay = new LinearLayout(this.getApplicationContext());
			// Weight 1 on the rows and on each cell makes the rows share the height equally and
			// the cells share each row's width equally.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			param.weight = 1;
			lay.setLayoutParams(param);
			lay.setOrientation(LinearLayout.HORIZONTAL);
			for(int j = 0; j < 5; j++)
			{
				TextView text = new TextView(this.getApplicationContext());
				text.setTextColor(Color.WHITE);
				text.setLayoutParams(param);
				text.setGravity(Gravity.CENTER);
				text.setText(count + "");
				text.setBackgroundResource(R.drawable.border_white);
				// Stores the 1-based row as x and the column as y, so cell 14 is tagged (3, 4).
				text.setTag(new Point(i+1, j+1));
				text.setOnTouchListener(this);
				lay.addView(text);
				count++;
			}
			mLayout.addView(lay);
		}
	}

	/**
	 * Finishes the activity when the Home/Up button is pressed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch(motionEvent.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Finds the cells by index, relying on the five rows being the root's children 0–4
				// and each row holding exactly five TextViews, as built in onCreate.
				for(int i = 0; i < 5; i++)
				{
					LinearLayout lay = (LinearLayout)mLayout.getChildAt(i);
					for(int j = 0; j < 5; j++)
					{
						TextView textView = (TextView)lay.getChildAt(j);
						// Set text view border white
						textView.setBackgroundResource(R.drawable.border_white);
					}
				}
				// Set text view border yellow
				((TextView)view).setBackgroundResource(R.drawable.border_yellow);
				break;

			case MotionEvent.ACTION_UP:
				((TextView)view).setBackgroundResource(R.drawable.border_white);
				break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// receives it.
		return false;
	}
}
