/*
 * Lists every number from 0 up to the number display item's maximum, read from the ControlTable,
 * with one row per number. Tapping a row opens PreViewActivity with that number passed as text.
 * Tapping a row's number column only shows a toast. The up arrow closes the screen.
 */
package com.prinotra.smart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.smart.db.ControlTable;

/**
 * The numbers the runtime can display (0 to the number item's maximum), each its own item; a tap
 * previews it as the display shows it. The rows are fixed, like the shape list's.
 */
public class NumberActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The rows are fixed once created: with max 9 the array holds 0 to 9, which gives 10 rows,
        // and max 0 gives the single row "0".
        int max = new ControlTable(getApplicationContext()).getData(ControlTable.CT_DISPLAY_NUMBER_ITEM).max;
        Integer[] numbers = new Integer[max + 1];
        for (int i = 0; i <= max; i++)
            numbers[i] = i;

        ListView listView = (ListView) findViewById(R.id.listview);
        // The empty-state view is hidden no matter how many rows there are.
        findViewById(android.R.id.empty).setVisibility(View.GONE);
        listView.setAdapter(new ArrayAdapter<Integer>(this, R.layout.list_view_text_item, numbers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row already carries its TextRowWrapper as its tag, so its views are
                // looked up only once.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_view_text_item, parent, false);
                    convertView.setTag(new TextRowWrapper(convertView));
                }
                TextRowWrapper wrapper = (TextRowWrapper) convertView.getTag();
                // The position doubles as the number, because numbers[i] is i.
                wrapper.getItemNo().setText(Integer.toString(position));
                // This listener consumes taps on the number column, so those taps never reach
                // onItemClick.
                wrapper.getItemNo().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getApplicationContext(), getString(R.string.can_not_edit_item), Toast.LENGTH_SHORT).show();
                    }
                });
                wrapper.getText().setText(Integer.toString(position));
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), PreViewActivity.class);
                // The "type" extra names TextListActivity.TEXT_TYPE, and that same constant is the
                // key for the value. Row 7 therefore sends the string "7".
                intent.putExtra("type", TextListActivity.TEXT_TYPE);
                intent.putExtra(TextListActivity.TEXT_TYPE, Integer.toString(position));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow ends this screen instead of relaunching a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
