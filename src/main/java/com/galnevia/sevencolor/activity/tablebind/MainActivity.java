package com.galnevia.sevencolor.activity.tablebind;

import android.os.Bundle;
import android.view.View;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;

/**
 * Entry of the basic (product binding) version. BasicSettingActivity opens it once the bind login
 * has stored the base token in Config.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_tablebind_main;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTitle(R.string.title_bind);
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.top_return) {
            finish();
        }
    }
}
