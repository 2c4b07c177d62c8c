/*
 * Lets the user rename the five information labels kept in config. On start each field is filled
 * from its stored label with the cursor after the last character. Saving writes all five labels
 * back, using a field's hint when it is left empty, and then closes the screen.
 */
package com.galnevia.sevencolor.activity.template;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;

/**
 * 模板个性化定义标识名称
 */
public class TempMarkActivity extends BaseActivity {
    private EditText et_mark1, et_mark2, et_mark3, et_mark4, et_mark5;
    private Button btn_save;

    /**
     * 标题栏返回按钮按下时,按Back键处理
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * 初始化
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.set_title_tempmark);

        init_ids();
        init_data();
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
    }

    /**
     * 布局ID
     *
     * @return resource的R.layout的值
     */
    @Override
    public int setContentLayoutId() {
        return R.layout.activity_temp_mark;
    }

    @Override
    public void onClick(View v) {
        // No view ids are handled here; the save button has its own listener set in init_ids.
        switch (v.getId()) {

        }
    }

    private void init_ids() {
        et_mark1 = findViewById(R.id.et_mark1);
        et_mark2 = findViewById(R.id.et_mark2);
        et_mark3 = findViewById(R.id.et_mark3);
        et_mark4 = findViewById(R.id.et_mark4);
        et_mark5 = findViewById(R.id.et_mark5);
        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the five fields is stored in the same way: its text, or its hint when
                // the text is empty; e.g. a cleared field with hint "Name" stores "Name".
                String temp= et_mark1.getText().toString();
                if (temp.isEmpty()){
                    temp = et_mark1.getHint().toString();
                }
                config.setInfo_label1(temp);

                temp= et_mark2.getText().toString();
                if (temp.isEmpty()){
                    temp = et_mark2.getHint().toString();
                }
                config.setInfo_label2(temp);

                temp= et_mark3.getText().toString();
                if (temp.isEmpty()){
                    temp = et_mark3.getHint().toString();
                }
                config.setInfo_label3(temp);

                temp= et_mark4.getText().toString();
                if (temp.isEmpty()){
                    temp = et_mark4.getHint().toString();
                }
                config.setInfo_label4(temp);

                temp = et_mark5.getText().toString();
                if (temp.isEmpty()){
                    temp = et_mark5.getHint().toString();
                }
                config.setInfo_label5(temp);

                // The screen closes only after all five labels have been written.
                finish();
            }
        });
    }

    private void init_data() {
        et_mark1.setText(config.getInfo_label1());
        et_mark2.setText(config.getInfo_label2());
        et_mark3.setText(config.getInfo_label3());
        et_mark4.setText(config.getInfo_label4());
        et_mark5.setText(config.getInfo_label5());

        // Moves each cursor to the end of its text, e.g. a label "Price" of length 5 puts the
        // cursor at position 5.
        et_mark1.setSelection(config.getInfo_label1().length());
        et_mark2.setSelection(config.getInfo_label2().length());
        et_mark3.setSelection(config.getInfo_label3().length());
        et_mark4.setSelection(config.getInfo_label4().length());
        et_mark5.setSelection(config.getInfo_label5().length());
    }


}
