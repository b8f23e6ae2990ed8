/*
 * Lists three fixed shapes (circle, rectangle and triangle) and opens PreViewActivity for the
 * tapped one, passing "shape" as the type and the shape's string under the same key. initList
 * fills mShapeList before the adapter is attached, and the adapter reads that list for both its
 * count and its rows. Tapping a row's number shows a toast instead of editing the row.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ShapeListActivity extends AppCompatActivity {

    /**
     * Used both as the value of the "type" extra and as the key for the chosen shape's string.
     */
    public static String SHAPE_TYPE = "shape";

    public static String SHAPE_TYPE_CIRCLE = "circle";
    public static String SHAPE_TYPE_RECTANGLE = "rectangle";
    public static String SHAPE_TYPE_TRIANGLE = "triangle";

    /**
     * Index 0 is null, so the index of each type equals the itemNo of its row in initList (1
     * circle, 2 rectangle, 3 triangle).
     */
    public static String[] SHAPE_TYPE_ARRAY = new String[]{
        null, SHAPE_TYPE_CIRCLE, SHAPE_TYPE_RECTANGLE, SHAPE_TYPE_TRIANGLE
    };

    ListView mListView;
    TextView mEmptyView;
    Activity mActivity;

    private ArrayList<com.prinotra.smart.ShapeListActivity.ShapeRowModel> mShapeList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mShapeList = new ArrayList<>();
        // The list must be filled before the adapter is created, because showEmptyView reads the
        // adapter's count.
        initList();

        mListView = (ListView) findViewById(R.id.listview);
        mEmptyView = (TextView) findViewById(android.R.id.empty);
        mListView.setAdapter(new com.prinotra.smart.ShapeListActivity.ShapeViewAdapter(ShapeListActivity.this));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                intent = new Intent(getApplicationContext(), PreViewActivity.class);
                intent.putExtra("type", SHAPE_TYPE);
                // The position indexes mShapeList directly, since the rows are shown in list
                // order.
                intent.putExtra(SHAPE_TYPE, mShapeList.get(position).type);
                startActivity(intent);
            }
        });

        mActivity = this;

        // Three rows are always added, so the empty view ends up hidden.
        showEmptyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void initList() {
        mShapeList.add(new com.prinotra.smart.ShapeListActivity.ShapeRowModel(1, getString(R.string.shape_circle), SHAPE_TYPE_CIRCLE));
        mShapeList.add(new com.prinotra.smart.ShapeListActivity.ShapeRowModel(2, getString(R.string.shape_rectangle), SHAPE_TYPE_RECTANGLE));
        mShapeList.add(new com.prinotra.smart.ShapeListActivity.ShapeRowModel(3, getString(R.string.shape_triangle), SHAPE_TYPE_TRIANGLE));
    }

    private void showEmptyView()
    {
        if(mListView.getAdapter().getCount() > 0)
            mEmptyView.setVisibility(View.GONE);
        else
            mEmptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter over mShapeList that reuses row views through the view tag and handles clicks on
     * each row's number field.
     */
    private class ShapeViewAdapter extends BaseAdapter implements View.OnClickListener
    {
        private LayoutInflater mInflater;

        public ShapeViewAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mShapeList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row model.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaRowWrapper wrapper = null;

            // A new row is inflated only when no recycled view is supplied; a recycled row reuses
            // the wrapper stored in its tag.
            if (convertView == null)
            {
                convertView = (LinearLayout) mInflater.inflate(R.layout.list_view_media_item, parent, false);

                wrapper = new MediaRowWrapper(convertView);

                convertView.setTag(wrapper);
            }
            else
            {
                wrapper = (MediaRowWrapper) convertView.getTag();
            }

            com.prinotra.smart.ShapeListActivity.ShapeRowModel model = mShapeList.get(position);

            wrapper.getItemNo().setText(Integer.toString(model.itemNo));
            // Taps on the number field go to this adapter's onClick, which shows a toast.
            wrapper.getItemNo().setOnClickListener(this);
            // Shape rows have no thumbnail, so the image view is hidden.
            wrapper.getThumbnailImage().setVisibility(View.GONE);
            wrapper.getFileName().setText(model.text);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            Toast.makeText(getApplicationContext(), getString(R.string.can_not_edit_item), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Row data: the displayed number, the localized label, and the type string passed to the
     * preview.
     */
    private class ShapeRowModel
    {
        int itemNo;
        String text;
        String type;

        public ShapeRowModel(int no, String text, String type)
        {
            this.itemNo = no;
            this.text = text;
            this.type = type;
        }
    }
}
