/*
 * File browser over external storage for picking either a spreadsheet (folder_status 2) or a font
 * (any other value). refreshListItems rebuilds the list from getFolderList, which puts a "..."
 * entry first unless the listing is the storage root, then visible folders, then files of the
 * mode's type. Tapping a folder descends, tapping "..." goes up through goToParent, and tapping a
 * matching file checks it and sets select. The fields path, name and select are shared. Confirm
 * then returns the path in spreadsheet mode, or copies the file into the font directory under a
 * chosen name in font mode, and preview loads it as a typeface.
 */
package com.galnevia.sevencolor.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.adapter.FolderAdapter;
import com.galnevia.sevencolor.utils.FileSizeUtil;
import com.galnevia.sevencolor.utils.FolderInfo;
import com.galnevia.sevencolor.utils.MediaFileUtil;
import com.galnevia.sevencolor.view.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** 文件夹和字体的选择
 *
 *   folder_status 传入的参数
 *      2-excel文件选择  其他-字体选择
 */
public class FolderActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView mlistview;             //列表
    private TextView fullPath;              //路径信息
    private Button btnCancel,btnComfirm,btnShow;

    /**
     * Computed once when the class loads. It is the top of browsing and the one folder that gets
     * no "..." row.
     */
    private static final String rootDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Filled from the intent in onBaseCreate. It decides both the list filter in getFolderList and
     * what confirm does.
     */
    private int folder_status = 0;          //刚进来默认为 0   2-excel文件选择

    /**
     * Holds the folder being listed. After a file tap it holds that file's full path instead.
     */
    String path ;                           //当前层级
    List<FolderInfo> folderlist;            //列表
    FolderAdapter folderAdapter;            //适配器
    /**
     * Becomes 1 when a matching file is checked and -1 at the start of every tap. Confirm and
     * preview only proceed while it is positive.
     */
    int select = -1;                         //是否有选择字体 或者 excel
    int position = -1;
    String name;
    PopupWindow mPopupWindow;
    /**
     * Uses btnShow, so it relies on init having bound the views before it runs.
     */
    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        //获取intent 中是否有传输其他参数
        Intent intent = getIntent();
        if(null != intent){
            folder_status  = intent.getIntExtra("folder_status",0);
            if(folder_status == 2){
                // Preview only renders fonts, so it is hidden when picking spreadsheets.
                btnShow.setVisibility(View.GONE);
            }else{
                btnShow.setVisibility(View.VISIBLE);
            }
        }

        if(folder_status == 2){
            // Spreadsheet mode starts in the group directory from config, while font mode starts
            // at the storage root.
            path = config.getGroupdir();
            setTitle(getResources().getString(R.string.batch_add));
        }else{
            setTitle(R.string.import_font);
            path = rootDirectory;
        }

        File file = new File(path);
        // Creates the start folder when it is missing. mkdir creates only the last path component.
        if(!file.exists() && !file.isDirectory())
            file.mkdir();

        refreshListItems(path);
    }
    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);

        mlistview = findViewById(R.id.folder_list);
        fullPath = findViewById(R.id.tv_path_select);
        btnCancel = findViewById(R.id.btn_folder_cancel);
        btnComfirm = findViewById(R.id.btn_folder_comfirm);
        btnShow = findViewById(R.id.btn_show);

        btnCancel.setOnClickListener(cancelListener);
        btnComfirm.setOnClickListener(comfirmListener);
        btnShow.setOnClickListener(showListener);
    }

    //点击确定
    private View.OnClickListener comfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(folder_status == 2){ //excel 返回
                // Blocks confirm until a spreadsheet row has been tapped since the last folder
                // change.
                if(select <= 0){
                    Toast.makeText(FolderActivity.this,R.string.no_choose_excel,Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent();
                    // At this point path is the full path of the checked file and name is its bare
                    // file name; both go back under result code 2.
                    intent.putExtra("file_path",path);
                    intent.putExtra("file_name",name);
                    setResult(2, intent);
                    finish();
                }
            }else{  //添加字体
                //文件路径 path  文件名 name
                if(select <= 0){
                    Toast.makeText(FolderActivity.this,R.string.no_choose_font,Toast.LENGTH_SHORT).show();
                }else{
                    // Font mode does not return a result; it asks for a new name and copies the
                    // font from the popup.
                    showRenamePopWindow(view);
                }
            }

        }
    };

    //点击取消
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    //点击预览
    private View.OnClickListener showListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored unless a font is checked, since showPopWindow loads path as a font file.
            if (select > 0)
                showPopWindow(v);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Reset first, so tapping a folder, the "..." row or a non-matching file leaves nothing
        // selected.
        select = -1;
        // Only the "..." row built in getFolderList has an empty path.
        if(folderlist.get(i).getFolderPath().isEmpty()){//存在.. 表示需要回到父级
            goToParent();
        }else{
            // path and name change before the type is known, so after a folder tap path is the new
            // folder and relisting uses it.
            path = folderlist.get(i).getFolderPath();
            name = folderlist.get(i).getFolderName();
            if(new File(path).isDirectory()){
                //文件夹
                refreshListItems(path);
            }else{
                // Either type is accepted in either mode, because getFolderList has already
                // filtered the list to the mode's type.
                if(MediaFileUtil.isTTfType(name) || MediaFileUtil.isExcel(name)){
                    List<FolderInfo> foldInfoList = folderAdapter.getFolderList();
                    // Clears every check mark first, so at most one row is shown checked.
                    for(FolderInfo info:foldInfoList){
                        info.setIsChecked(false);
                    }
                    //选择完成
                    foldInfoList.get(i).setIsChecked(true);
                    position = i;
                    select = 1;
                    folderAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * 展示文件
     * @param view
     */
    private void showPopWindow(View view) {
        // Loads the checked file at path as a typeface and applies it to the two sample texts in
        // the popup.
        LinearLayout mConPup = new LinearLayout(this);
        View popView = LayoutInflater.from(this).inflate(R.layout.popupwindow_show_ttf,mConPup);

        TextView txt_12 = popView.findViewById(R.id.text_1);
        TextView txt_24 = popView.findViewById(R.id.text_2);


        Typeface typeface_one = Typeface.createFromFile(path);
        txt_12.setTypeface(typeface_one);
        txt_24.setTypeface(typeface_one);

        // The popup is kept in mPopupWindow, which the preview and rename popups share.
        mPopupWindow = new PopupWindow(popView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(view, Gravity.CENTER,0,0);
    }
    /**
     * 重命名窗口
     * @param view
     */
    private void showRenamePopWindow(View view) {
        LinearLayout mConPup = new LinearLayout(this);
        View popView = LayoutInflater.from(this).inflate(R.layout.popupwindow_rename,mConPup);

        final EditText editRename = popView.findViewById(R.id.edit_rename);
        // Drops the last four characters; for example, "Roboto.ttf" becomes "Roboto" as the
        // suggested name.
        editRename.setText(name.substring(0,name.length() - 4));

        Button btnCancle = popView.findViewById(R.id.pop_cancle);
        Button btnConfirm = popView.findViewById(R.id.pop_confirm);

        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ".ttf" is appended to whatever was typed, so "MyFont" is saved as MyFont.ttf in
                // the font directory.
                String newName = editRename.getText() + ".ttf";
                //将path 的文件 复制到 字体目录+newName 的新文件中
                boolean isSucc = FileSizeUtil.copyFile(path,Config.getInstance().getFontdir() + newName);
                // Both outcomes close the popup; only the toast text differs.
                if(isSucc == true){
                    Toast.makeText(FolderActivity.this,R.string.set_fontadd_succ,Toast.LENGTH_SHORT).show();
                    mPopupWindow.dismiss();
                }else{
                    Toast.makeText(FolderActivity.this,R.string.set_fontadd_fail,Toast.LENGTH_SHORT).show();
                    mPopupWindow.dismiss();
                }
            }
        });

        // Reassigning the field means the cancel and confirm handlers dismiss whichever popup was
        // opened last.
        mPopupWindow = new PopupWindow(popView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(view, Gravity.CENTER,0,0);
    }

    /**
     * 子目录或者文件导入
     * @param filepath
     */
    private void refreshListItems(String filepath) {
        // A new adapter is made on each call, so check marks from the previous listing are dropped
        // and the list scrolls back to the top.
        fullPath.setText(filepath);
        folderlist = getFolderList(filepath);
        folderAdapter = new FolderAdapter(folderlist, this);
        mlistview.setAdapter(folderAdapter);
        mlistview.setOnItemClickListener(this);
        mlistview.setSelection(0);
    }
    /**
     * 获取目录下的文件夹和可选文件列表
     */
    private List<FolderInfo> getFolderList(String directory) {
        File[] files = new File(directory).listFiles();
        // A folder that cannot be listed shows as empty.
        if (files == null)
            files = new File[0];
        //非根目录时添加返回上级的条目
        List<FolderInfo> folderinfolist = new ArrayList<FolderInfo>();
        // The "..." row is left out at the root. Its empty path is what onItemClick tests to go
        // up.
        if (!rootDirectory.equals(directory)) {
            FolderInfo folderinfo = new FolderInfo();
            folderinfo.setFolderIcon(R.mipmap.icon_folder);
            folderinfo.setFolderName("...");
            folderinfo.setFolderPath("");
            folderinfo.setFolderToTal(getString(R.string.if_parent));
            folderinfolist.add(folderinfo);
        }
        //文件夹在前，再根据名字先后排序
        Collections.sort(Arrays.asList(files), new Comparator<File>() {
            @Override
            public int compare(File file, File t1) {
                if (file.isDirectory() && t1.isFile())
                    return -1;
                else if (file.isFile() && t1.isDirectory())
                    return 1;
                else
                    return file.getName().compareTo(t1.getName());
            }
        });
        //添加文件夹
        for (File file : files) {
            // A name whose first character is a dot is not listed as a folder.
            if (file.isDirectory() && file.getName().indexOf(".") != 0) {
                FolderInfo folderinfo = new FolderInfo();
                folderinfo.setFolderIcon(R.mipmap.icon_folder);
                folderinfo.setFolderName(file.getName());
                folderinfo.setFolderPath(file.getPath());
                folderinfo.setFolderTime(longDateToString(file.lastModified()));
                folderinfo.setFolderToTal(getSubfolder(file.getPath()));
                folderinfolist.add(folderinfo);

            } else {
                // Non-folder entries are kept only when they match the mode's file type. Each
                // shows its size formatted by FormetFileSize.
                if(folder_status == 2){//excel 选择
                    if(MediaFileUtil.isExcel(file.getName())){
                        FolderInfo folderinfo = new FolderInfo();
                        folderinfo.setFolderIcon(R.mipmap.icon_files);
                        folderinfo.setFolderName(file.getName());
                        folderinfo.setFolderPath(file.getPath());
                        folderinfo.setFolderTime(longDateToString(file.lastModified()));
                        folderinfo.setFolderToTal(getString(R.string.if_size)+ FileSizeUtil.FormetFileSize(file.length()));
                        folderinfolist.add(folderinfo);
                    }
                }else{  //字体选择
                    if(MediaFileUtil.isTTfType(file.getName())){
                        FolderInfo folderinfo = new FolderInfo();
                        folderinfo.setFolderIcon(R.mipmap.icon_files);
                        folderinfo.setFolderName(file.getName());
                        folderinfo.setFolderPath(file.getPath());
                        folderinfo.setFolderTime(longDateToString(file.lastModified()));
                        folderinfo.setFolderToTal(getString(R.string.if_size)+ FileSizeUtil.FormetFileSize(file.length()));
                        folderinfolist.add(folderinfo);
                    }
                }
            }
        }
        return folderinfolist;
    }
    /**
     * 回到上一个目录
     */
    private void goToParent() {
        // After a file was tapped, path is that file; going up starts from its folder.
        if (new File(path).isFile())
            path = new File(path).getParent();
        // Going up from a folder below the root lists its parent. At the root the same folder is
        // relisted with a toast.
        if (!rootDirectory.equals(path)) {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent.equals(rootDirectory)) {
                Toast.makeText(this, R.string.if_isroot, Toast.LENGTH_SHORT).show();
                refreshListItems(path);
            } else {
                path = parent.getAbsolutePath();
                refreshListItems(path);
            }
        } else {
            Toast.makeText(this, R.string.if_isroot, Toast.LENGTH_SHORT).show();
            refreshListItems(path);
        }
    }
    /**
     * 获取子文件总数
     *
     * @param filepath
     * @return
     */
    private String getSubfolder(String filepath) {
        // Counts visible folders plus font files for the row's subtitle. It checks for fonts in
        // either mode, because folder_status is not consulted.
        File[] files = new File(filepath).listFiles();
        int total = 0;
        // A folder that cannot be listed counts as empty.
        if (files == null)
            files = new File[0];
        for (File file : files) {
            if (file.isDirectory() && file.getName().indexOf(".") != 0) {
                total++;
            }else{  //字体选择
                if(MediaFileUtil.isTTfType(file.getName())){
                    total++;
                }
            }
        }
        // The count goes into the if_pageindex format string.
        return getString(R.string.if_pageindex, total);
    }
    private String longDateToString(long date) {
        try {
            // Formats the time as year-month-day in the device's default time zone. Any exception
            // yields an empty string, so the row shows no date.
            return new SimpleDateFormat("yyyy-MM-dd").format(new Date(date));
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.top_return:
                finish();
                break;
        }
    }

    @Override
    public int setContentLayoutId() {
        return R.layout.activity_select_folder;
    }
}
