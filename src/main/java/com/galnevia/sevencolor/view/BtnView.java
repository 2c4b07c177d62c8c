/*
 * Inflates a three-tab radio bar and turns tab changes into integer indexes delivered to one
 * callback. The host registers a BtnButtonResult through setOnClickListener and can select a tab
 * from code with setCurr_activity. The RadioGroup listener reports the checked tab's index to the
 * callback whenever the checked button changes, whether by touch or by code.
 */
package com.galnevia.sevencolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galnevia.sevencolor.R;

public class BtnView extends LinearLayout{
    private BtnButtonResult result;
    private int curr_activity = 0;
    private RadioGroup radioGroup;
    private RadioButton rbtnPrinarySync, rbtnSeniorSync, rbtnSetting;
    public BtnView(Context context, final AttributeSet attrs){  
        super(context, attrs);
        // The layout is inflated into this view itself, so the findViewById calls below must come
        // after it or they would find nothing.
        LayoutInflater.from(context).inflate(R.layout.btnview,this);

        radioGroup = findViewById(R.id.tabs_rg);
        radioGroup.setOnCheckedChangeListener(new myCheckChangeListener());
        rbtnPrinarySync = findViewById(R.id.tab_primary_sync);
        rbtnSeniorSync = findViewById(R.id.tab_senior_sync);

        rbtnSetting = findViewById(R.id.tab_setting);

    }
    /**
     * Overloads rather than replaces View's listener setter: it only stores the callback used by
     * the checked-change listener, and with none stored, tab changes are dropped.
     */
    public void setOnClickListener(BtnButtonResult res){
        result = res;
    }
    /**
     * Checking a button here fires the group listener when it changes the checked button, so a
     * stored callback is notified too; indexes other than 1 to 3 change nothing.
     */
    public void setCurr_activity(int index){
        curr_activity = index;
        if(curr_activity == 1){
            rbtnPrinarySync.setChecked(true);
        }else if(curr_activity == 2){
            rbtnSetting.setChecked(true);
        }else if(curr_activity == 3){
            rbtnSeniorSync.setChecked(true);
        }
    }

    public interface BtnButtonResult{
        void onResult(int index);
    }


    private class myCheckChangeListener implements  RadioGroup.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(RadioGroup group, int checkId) {

            switch (checkId){
                case R.id.tab_primary_sync://基础同步
                    if(result != null){
                        result.onResult(1);
                    }
                    break;
                case R.id.tab_senior_sync://高级同步
                    if(result != null){
                        result.onResult(2);
                    }
                    break;
                case R.id.tab_setting://设置
                    if(result != null){
                        result.onResult(3);
                    }
                    break;
            }
        }
    }
}
