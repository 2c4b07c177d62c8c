/*
 * Hosts the two ways of adding participants, single and batch, as fragments in a pager. The pages
 * are switched by a radio group at the top. The name of the current group is shown by looking up
 * the stored current room id in RoomList. mFragments must be filled before the adapter is
 * attached, because the adapter reads that list for every page and for the count.
 */
package com.galnevia.sevencolor.activity.InfoGroup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class CreateInfoActivity extends BaseActivity {
    private NoScrollViewPager mViewPager;
    private RadioGroup radioGroup;
    List<Fragment> mFragments;

    private TextView textGroupName;

    /**
     * Maps the two tabs to pager positions 0 and 1 and switches without a scroll animation.
     */
    private class MyCheckChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.tab_single:
                    mViewPager.setCurrentItem(0, false);
                    break;
                case R.id.tab_batch:
                    mViewPager.setCurrentItem(1, false);
                    break;
            }
        }
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_create_info;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.info_add);
        showAddBtn(false);
        showStatusView(true);
        viewInit();
    }

    private void viewInit() {
        // Runs first because the adapter attached below reads mFragments for getCount and getItem.
        fragmentInit();
        textGroupName = findViewById(R.id.group_name);
        // Linear search by room id; if no room matches, the label keeps its layout text.
        String roomid = DBInfo.getString(db, screenEnum.type ,DBKey.Key_RoomCurr, "");
        for(int i=0; i< RoomList.getInstance().size(); i++){
            if(RoomList.getInstance().getList().get(i).getRoom_id().equals(roomid)){
                String roomname = RoomList.getInstance().getList().get(i).getRoom_name();
                textGroupName.setText(roomname);
                break;
            }
        }

        mViewPager = findViewById(R.id.view_page);
        mViewPager.setAdapter(fragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        radioGroup = findViewById(R.id.tabs_rg);
        radioGroup.setOnCheckedChangeListener(new MyCheckChangeListener());

        // These clicks reach onClick, which only handles top_return, so switching pages is left to
        // the radio group listener.
        findViewById(R.id.tab_single).setOnClickListener(this);
        findViewById(R.id.tab_batch).setOnClickListener(this);

        mViewPager.setCurrentItem(0);
    }

    private void fragmentInit() {
        mFragments = new ArrayList<>();
        mFragments.add(new SingleAddFragment());
        mFragments.add(new BatchAddFragment());
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Built while the activity is constructed, but it only reads mFragments when the pager asks
     * for pages, which happens after fragmentInit.
     */
    FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int i) {
            return mFragments.get(i);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(DBG) Log.w(TAG, "onPause");
    }
}
