/*
 * Lists the font files in the configured font folder and lets the user tick some and delete them
 * after a confirmation dialog. init only wires the buttons and the list layout. Each time the
 * screen resumes, initTtfList reads the folder again and initRecylerView binds a new adapter to
 * that list. TTfClick toggles the checked flag on the shared list's beans. After a confirmed
 * delete, setDeleteTTf reads those flags, removes the matching files and rebuilds the list.
 */
package com.galnevia.sevencolor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.adapter.TTfManagerAdapter;
import com.galnevia.sevencolor.utils.MediaFileUtil;
import com.galnevia.sevencolor.utils.TtfManagerBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TTfManagerActivity extends BaseActivity implements TTfManagerAdapter.TTfOnItemClickListener {
    RecyclerView recyView;
    private TTfManagerAdapter adapter;
    private Button btnCancel;
    private Button btnDelete;
    private Button btnImport;
    List<TtfManagerBean> list;
    /**
     * File names in this list are placed ahead of all other fonts when the list is built.
     */
    private final List<String> defoultTTF = new ArrayList<>(Arrays.asList("新楷体.TTF",
            "楷体.TTF",
            "隶书.TTF",
            "黑体.TTF"));

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTitle(R.string.set_font_bank);
        btnCancel = findViewById(R.id.btn_folder_cancel);
        btnDelete = findViewById(R.id.btn_folder_comfirm);
        btnImport = findViewById(R.id.btn_import);
        recyView = findViewById(R.id.recyview);
        btnCancel.setOnClickListener(cancelListener);
        btnDelete.setOnClickListener(comfirmListener);
        btnImport.setOnClickListener(importListener);
        // No adapter is attached here because the font list is first read in onPostResume.
        recyView.addItemDecoration(new DividerItemDecoration(TTfManagerActivity.this, DividerItemDecoration.VERTICAL));
        recyView.setLayoutManager(new LinearLayoutManager(TTfManagerActivity.this));
    }

    /**
     * Replaces list with a new one on every call, and every bean starts unchecked, so ticks made
     * before a rebuild are lost.
     */
    private void initTtfList() {
        list = new ArrayList<>();

        File file = new File(config.getFontdir());
        File[] files = file.listFiles();
        // A missing or unreadable font folder leaves the list empty.
        if (files == null)
            return;
        for (File f:files) {
            if (MediaFileUtil.isTTfType(f.getName())) {
                String name = f.getName();
                TtfManagerBean bean = new TtfManagerBean(name,false);
                // default fonts are listed first
                if(defoultTTF.contains(name)){
                    // Inserting at index 0 puts the default fonts in reverse of the order
                    // listFiles returned them. For example, files A (default), x, B (default) give
                    // the list B, A, x.
                    list.add(0,bean);
                } else{
                    list.add(bean);
                }

            }
        }
    }

    /**
     * Must run after initTtfList, since the adapter is built over the current list and would
     * otherwise get null.
     */
    private void initRecylerView() {
        adapter = new TTfManagerAdapter(list);
        adapter.setTTfOnItemClickListener(this);
        recyView.setAdapter(adapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The folder is read on every resume, including the first showing, so fonts added while
     * another screen was in front appear when the user returns.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        initTtfList();
        initRecylerView();
    }

    @Override
    public int setContentLayoutId() {
        return R.layout.activity_ttf_manager;
    }

    /**
     * position indexes list directly, so it must match the adapter's row order, which comes from
     * the same list. notifyDataSetChanged redraws every row to show the new check state.
     */
    @Override
    public void TTfClick(TTfManagerAdapter.MyViewHolder holder, int position) {
        if(list.get(position).isChecked()){
            list.get(position).setChecked(false);
        }else{
            list.get(position).setChecked(true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.top_return) {
            finish();
        }
    }

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener importListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(TTfManagerActivity.this,FolderActivity.class);
            // No result is awaited; the next onPostResume reloads the folder.
            startActivity(intent);
        }
    };

    private View.OnClickListener comfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setDeleteTTf();
        }
    };

    /**
     * Files are deleted only when the positive button is pressed; the negative button just closes
     * the dialog.
     */
    private void setDeleteTTf() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.font_is_delete);
        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (TtfManagerBean bean: list) {
                    if (bean.isChecked()){
                        // The path is a plain concatenation, so the font folder string must end
                        // with a separator for this to name the file. The return value of delete
                        // is ignored.
                        new File(config.getFontdir()+bean.getTTfName()).delete();
                    }
                }
                // Rebuilding the list drops the deleted files from the view and clears every
                // remaining tick.
                initTtfList();
                initRecylerView();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }
}
