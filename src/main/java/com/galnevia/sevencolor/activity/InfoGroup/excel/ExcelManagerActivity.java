/*
 * Hosts a NoScrollViewPager whose single page is an ExcelFolderFragment, under radio tabs that
 * switch pages without animation. init sets up the top bar, then viewInit builds the fragment
 * list, attaches the pager adapter and wires the tabs. The top icon passes clicks to an
 * OnUpdateClick listener that another object registers through setOnUpdateClickListener.
 * onPageSelected shows the add button only for page 0.
 */
package com.galnevia.sevencolor.activity.InfoGroup.excel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class ExcelManagerActivity extends BaseActivity {

    private NoScrollViewPager mViewPager;
    List<Fragment> mFragments;
    private RadioGroup radioGroup;
    private OnUpdateClick onUpdateClick;
    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_excle_manager;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.info_add);
        // The add button starts hidden and is shown again whenever page 0 is selected.
        showAddBtn(false);
        setAddbtnsrc(R.mipmap.icon_update_wite);
        showStatusView(true);
        viewInit();
    }

    private void viewInit() {
        // This must run before the adapter is attached, because getCount and getItem read
        // mFragments, which is null until fragmentInit fills it.
        fragmentInit();
        mViewPager = findViewById(R.id.view_page);
        mViewPager.setAdapter(fragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        radioGroup = findViewById(R.id.tabs_rg);
        // Page switching for the tabs happens in MyCheckChangeListener; onClick has no case for
        // the tab ids.
        radioGroup.setOnCheckedChangeListener(new MyCheckChangeListener());
        findViewById(R.id.tab_single).setOnClickListener(this);
        findViewById(R.id.tab_batch).setOnClickListener(this);
        mViewPager.setCurrentItem(0);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            if (i==0){
                showAddBtn(true);
            }else {
                showAddBtn(false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    private void fragmentInit() {
        mFragments = new ArrayList<>();
        mFragments.add(new ExcelFolderFragment());
    }
    private class MyCheckChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            switch (id) {
                case R.id.tab_single:
                    // Passing false jumps straight to the page with no scroll animation.
                    mViewPager.setCurrentItem(0,false);
                    break;
                case R.id.tab_batch:
                    mViewPager.setCurrentItem(1,false);
                    break;
            }
        }
    }


    /**
     * getItem returns the fragment instances held in mFragments, the page count is that list's
     * size, and pages have no titles.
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
    public void onClick(View view){

        final int id = view.getId();
        switch (id) {
            case R.id.top_return:
                finish();
                break;
            case R.id.top_icon:
                // onUpdateClick is used without a null check, so a listener must be set through
                // setOnUpdateClickListener before the top icon is tapped.
                onUpdateClick.onUpdate();
                break;
        }
    }

    @Override
    protected void onBaseCreate(@Nullable Bundle savedInstanceState) {

    }
    /**
     * Callback run when the top icon is tapped. Only one listener is kept, and each
     * setOnUpdateClickListener call replaces it.
     */
    public interface OnUpdateClick{
        void onUpdate();
    }
    public void setOnUpdateClickListener(OnUpdateClick onUpdateClick){
        this.onUpdateClick = onUpdateClick;
    }
}
