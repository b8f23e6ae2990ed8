/*
 * Shows the shared text list, but a tapped row shows a short description toast instead of opening
 * a preview, and rows are highlighted when a matching message is broadcast. A receiver registered
 * in onCreate and unregistered in onDestroy recolors the rows: any row whose text equals the
 * broadcast "msg" (ignoring case) turns yellow, all others light gray, and the adapter then
 * redraws. A help banner shows while the "set_accessibility_service" preference is true, which is
 * its default. Tapping the banner hides it and stores false. The options menu adds a settings
 * entry that opens SettingMaxActivity.
 */
package com.prinotra.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

public class StatusbarListActivity extends TextListActivity {
    private Menu mMenu;
    BroadcastReceiver mStatusbarReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Accessibility
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Toast.makeText(getApplicationContext(), getString(R.string.statusbar_description), Toast.LENGTH_SHORT).show();
            }
        });

        /* Accessibility */
        IntentFilter statusbarFilter = new IntentFilter("com.prinotra.smart.ACTION_ACCESSIBILITY");
        mStatusbarReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts on this action are expected to carry a string "msg" extra, which is
                // compared with every row's text.
                String msg = intent.getStringExtra("msg");

                // color
                for (TextRowModel textRowModel: mTextList) {
                    // Every row is reassigned on each broadcast, so only rows matching the latest
                    // message stay yellow; e.g. msg "hello" highlights a row "Hello" and dims
                    // whichever row matched before.
                    if (msg.equalsIgnoreCase(textRowModel.text)) {
                        textRowModel.color = Color.YELLOW;
                    } else {
                        textRowModel.color = Color.LTGRAY;
                    }
                }
                ((TextViewAdapter)mListView.getAdapter()).notifyDataSetChanged();
            }
        };
        // Stays registered for the whole activity lifetime and pairs with unregisterReceiver in
        // onDestroy.
        registerReceiver(mStatusbarReceiver, statusbarFilter);

        /* Announcement */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A default of true means the banner appears on every launch until the user dismisses it
        // once.
        boolean turnOnAccessibilityService = preferences.getBoolean("set_accessibility_service", true);
        if (turnOnAccessibilityService) {
            final TextView view = (TextView)findViewById(R.id.help);
            view.setText(getString(R.string.set_accessibility_service));
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.setVisibility(View.GONE);

                    // commit writes synchronously, so the false flag is stored before the handler
                    // returns and the next onCreate skips the banner.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("set_accessibility_service", false).commit();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.item, mMenu);

        // Menu item ids reuse string resource ids, which onOptionsItemSelected switches on; the
        // parent's onCreateOptionsMenu is not called, so this rebuilds its add entry and adds a
        // settings entry.
        mMenu.add(0, R.string.add_item, 0, R.string.add_item);
        mMenu.add(0, R.string.setting, 0, R.string.setting);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unmatched ids, including add_item, fall to super.onOptionsItemSelected, where the parent
        // opens the add dialog; the settings case also reaches super, which ignores that id.
        switch (item.getItemId()) {
            case R.string.setting:
                Intent i = new Intent(getApplicationContext(), SettingMaxActivity.class);
                i.putExtra("Setting", getString(R.string.setting_accessibility_service));
                startActivity(i);
                break;
            // Returns directly so the parent's home handling, which also calls finish, is not
            // reached.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mStatusbarReceiver);
    }
}
