/*
 * Hosts the first-run guide pages in a ViewPager and sends the user on to login. onCreate inflates
 * the layout, then init reads the launch status extra, builds the page list and binds the pager
 * adapter, which serves pages straight from that list; the next button's listener can only be
 * attached after init has found the button. Tapping next starts LoginActivity and finishes this
 * activity, so back does not return to the guide.
 */
package com.galnevia.sevencolor.activity.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends AppCompatActivity {
    TextView btnNext;
    private ViewPager mViewPager;
    OnFragmentUpdateClick onFragmentUpdateClick;
    /**
     * Value of the "status" extra from the launching intent; stays -1 when the extra is absent.
     */
    private int status = -1;
    private int titleId = 0;
    /**
     * Pages shown by the pager, in order; the adapter takes its count and items from this list, so
     * it must be filled before setAdapter is called.
     */
    List<Fragment> mFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        init();
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(NavigationActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void init() {
        try {
            status = getIntent().getIntExtra("status", -1);
        } catch (Exception e) {
        }

        btnNext = findViewById(R.id.text_next);
        // Only one page is added, so the pager shows a single guide page.
        mFragments = new ArrayList<Fragment>();
        Fragment fragment1 = new NavigationFragment1();
        mFragments.add(fragment1);
        mViewPager = findViewById(R.id.navigation_vp);
        mViewPager.setAdapter(fragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        mViewPager.setCurrentItem(0);

    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };


    //设置监听的接口
    public void setOnFragmentUpdateClickListener(OnFragmentUpdateClick onFragmentUpdateClick) {
        this.onFragmentUpdateClick = onFragmentUpdateClick;
    }

    //用接口来回调的方式
    public interface OnFragmentUpdateClick {
        void onUpdate(int id);
    }

    FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {

            return mFragments.get(position);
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

}
