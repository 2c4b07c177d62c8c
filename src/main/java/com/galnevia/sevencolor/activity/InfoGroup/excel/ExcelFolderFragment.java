/*
 * Lets the user browse folders under a start directory read from Config and pick one Excel file.
 * getFolderList builds each listing and FolderAdapter shows it. Tapping a folder reloads the list
 * for that folder, the "..." row climbs one level up, and tapping a file marks it checked. The
 * fields path, name and select carry state between clicks: onItemClick sets them, and the confirm
 * button reads them to return the file's path and name to the host activity. Cancel finishes
 * without setting a result.
 */
package com.galnevia.sevencolor.activity.InfoGroup.excel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.InfoGroup.BatchAddFragment;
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

/**
 * Lists subfolders and Excel files under a directory, lets the user pick one file, and returns its
 * path and name to the host activity with result code BatchAddFragment.FOLDER_RESULT_CODE.
 */
public class ExcelFolderFragment extends Fragment implements AdapterView.OnItemClickListener{
    /**
     * Top of external storage. The "..." parent row is left out when the shown folder is exactly
     * this path, and goToParent will not climb from it.
     */
    private static final String rootDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
    private ListView mlistview;
    private TextView fullPath;
    private Button btnCancel,btnComfirm,btnShow;
    FolderAdapter folderAdapter;
    List<FolderInfo> folderlist;
    /**
     * Only 2 is assigned in this class. With 2 the show button is hidden, Excel files are listed
     * and confirm can return a choice; any other value lists folders only and makes confirm do
     * nothing.
     */
    private int folder_status = 2;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        path = Config.getInstance().getGroupdir();
        View view = inflater.inflate(R.layout.activity_select_folder, container, false);
        init(view);
        File file = new File(path);
        // mkdir creates only the last level, so if a parent is also missing the folder stays
        // absent and the list holds just the parent row.
        if (!file.exists() && !file.isDirectory()) {
            file.mkdir();
        }
        refreshListItems(path);
        return view;
    }
    private void init(View view){
        mlistview =  view.findViewById(R.id.folder_list);
        fullPath =  view.findViewById(R.id.tv_path_select);
        btnCancel =  view.findViewById(R.id.btn_folder_cancel);
        btnComfirm =  view.findViewById(R.id.btn_folder_comfirm);
        btnShow =  view.findViewById(R.id.btn_show);
        btnCancel.setOnClickListener(cancelListener);
        btnComfirm.setOnClickListener(comfirmListener);
        btnShow.setOnClickListener(showListener);
        if (folder_status == 2){
            btnShow.setVisibility(View.GONE);
        }else {
            btnShow.setVisibility(View.VISIBLE);
        }
    }
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };
    private View.OnClickListener showListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * path is the folder on screen, or a file's full path after a file tap; name is the last
     * tapped entry's name. select is 1 only while a file is checked and -1 otherwise, and position
     * records that file's row.
     */
    String path,name;
    int select = -1,position = -1;
    /**
     * Builds a new adapter for path each time, so any checked mark is dropped and the list scrolls
     * back to the top.
     */
    private void refreshListItems(String path){
        fullPath.setText(path);

        folderlist = getFolderList(path);
        folderAdapter = new FolderAdapter(folderlist,getActivity());
        mlistview.setAdapter(folderAdapter);
        mlistview.setOnItemClickListener(this);
        mlistview.setSelection(0);
    }

    /**
     * Rows come out as an optional parent row, then visible subfolders, then, when folder_status
     * is 2, Excel files. Other files get no row, and folders whose names start with a dot are not
     * listed as folders.
     */
    private List<FolderInfo> getFolderList(String path) {

        File[] files = new File(path).listFiles();
        // A folder that cannot be listed shows as empty.
        if (files == null) files = new File[0];

        List<FolderInfo> folderList = new ArrayList<>();

        // The parent row gets an empty path, which onItemClick reads as the signal to go up.
        if (!rootDirectory.equals(path)) {
            FolderInfo info = new FolderInfo();
            info.setFolderIcon(R.mipmap.icon_folder);
            info.setFolderName("...");
            info.setFolderPath("");
            info.setFolderToTal(getString(R.string.if_parent));
            folderList.add(info);
        }

        // Directories first (by name), then files newest first
        Collections.sort(Arrays.asList(files), new Comparator<File>() {
            @Override
            public int compare(File o, File t1) {
                if (o.isDirectory() && t1.isFile())
                    return -1;
                if (o.isFile() && t1.isDirectory())
                    return 1;
                else if (o.isDirectory() && t1.isDirectory())
                    return o.getName().compareTo(t1.getName());
                else
                    return Long.compare(t1.lastModified(), o.lastModified());
            }
        });

        for (File file : files) {
            if (file.isDirectory() && file.getName().indexOf(".") != 0) {
                FolderInfo info = new FolderInfo();
                info.setFolderIcon(R.mipmap.icon_folder);
                info.setFolderName(file.getName());
                info.setFolderPath(file.getPath());
                info.setFolderTime(longDateToString(file.lastModified()));
                info.setFolderToTal(getSubfolder(file.getPath()));
                folderList.add(info);
            } else {
                if (folder_status == 2 && MediaFileUtil.isExcel(file.getName())) {
                    Log.i("bear_",file.getName() + "  -------  " + file.lastModified());
                    FolderInfo info = new FolderInfo();
                    info.setFolderIcon(R.mipmap.icon_files);
                    info.setFolderName(file.getName());
                    info.setFolderPath(file.getPath());
                    info.setFolderTime(longDateToString(file.lastModified()));
                    info.setFolderToTal(getString(R.string.if_size) + FileSizeUtil.FormetFileSize(file.length()));
                    folderList.add(info);
                }

            }

        }
        return folderList;
    }

    /**
     * If path equals rootDirectory, this shows a toast and reloads the same folder. Otherwise path
     * becomes the parent's absolute path and the list reloads. After a file tap, path is that
     * file, so its parent is the folder already on screen and the list reloads in place.
     */
    private void goToParent() {
        if (!rootDirectory.equals(path)) {
            File file = new File(path);
            file = file.getParentFile();
            if (file.equals(rootDirectory)) {
                Toast.makeText(getActivity(), R.string.if_isroot, Toast.LENGTH_SHORT).show();
                refreshListItems(path);
            } else {
                path = file.getAbsolutePath();
                refreshListItems(path);
            }
        } else {
            Toast.makeText(getActivity(), R.string.if_isroot, Toast.LENGTH_SHORT).show();
            refreshListItems(path);
        }
    }

    /**
     * Counts non-hidden subfolders plus files MediaFileUtil.isTTfType accepts, then formats the
     * count with R.string.if_pageindex. A folder that cannot be listed counts 0.
     */
    private String getSubfolder(String folderPath) {
        int total = 0;
        File[] files = new File(folderPath).listFiles();
        if (files == null) files = new File[0];
        for (File file : files) {
            if (file.isDirectory() && file.getName().indexOf(".") != 0) {
                total++;
            }else {
                if (MediaFileUtil.isTTfType(file.getName())){
                    total++;
                }
            }
        }
        return getString(R.string.if_pageindex, total);
    }

    /**
     * Formats a millisecond timestamp as year-month-day in the device's default time zone, and
     * returns an empty string if formatting throws.
     */
    private String longDateToString(long longDate) {
        String dData = "";
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date(longDate);
            dData = simpleDateFormat.format(date);
        } catch (Exception e) {
        }
        return dData;
    }
    private View.OnClickListener comfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (folder_status == 2){
                // select is reset on every row tap and set to 1 only when a file gets checked, so
                // this passes only when the latest tap picked a file.
                if (select <= 0){
                    Toast.makeText(getActivity(),R.string.no_choose_excel,Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent();
                    // Here path is the chosen file's full path, not its folder, because
                    // onItemClick stores the path before checking whether it is a directory.
                    intent.putExtra("file_path",path);
                    intent.putExtra("file_name",name);
                    getActivity().setResult(BatchAddFragment.FOLDER_RESULT_CODE, intent);
                    getActivity().finish();
                }

            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Clearing select first means that tapping a folder or the parent row drops any earlier
        // file choice.
        select= -1;
        String curPath = folderlist.get(i).getFolderPath();
        if (curPath.isEmpty()) {
            goToParent();
        } else {
            path = folderlist.get(i).getFolderPath();
            name = folderlist.get(i).getFolderName();
            File file = new File(path);
            if (file.isDirectory()) {
                refreshListItems(path);
            }else {
                // Exactly one row stays checked, because every mark is cleared before row i is
                // set. A file of neither type leaves select at -1.
                if (MediaFileUtil.isTTfType(name) || MediaFileUtil.isExcel(name)){
                    List<FolderInfo> list = folderAdapter.getFolderList();
                    for (FolderInfo info : list){
                        info.setIsChecked(false);
                    }
                    list.get(i).setIsChecked(true);
                    position  = i;
                    select = 1;
                    folderAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
