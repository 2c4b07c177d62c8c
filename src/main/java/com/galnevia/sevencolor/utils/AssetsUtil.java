/*
 * Copies a single asset file, or a whole asset folder tree, to a filesystem path on a background
 * thread and reports the outcome on the main thread. copyAssetsToSD starts a thread that runs the
 * recursive copyAssetsToDst. The recursion leaves its outcome in the shared fields isSuccess and
 * errorStr. The thread then posts SUCCESS or FAILED to a main-looper handler, which calls the
 * callback if one has been set.
 */
package com.galnevia.sevencolor.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetsUtil {

    private static final int SUCCESS = 1;
    private static final int FAILED = 0;
    private static AssetsUtil instance;
    private Context context;
    /**
     * Each recursive call writes this last thing before returning, so a parent reads the outcome
     * of the child it just called.
     */
    private volatile boolean isSuccess;
    /**
     * Holds the message of the latest exception; a failure deep in the tree is what onFailed
     * receives.
     */
    private String errorStr;

    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The callback is read when the message arrives on the main thread, so one set right
            // after copyAssetsToSD still gets the result; with no callback the result is dropped.
            if (callback != null) {
                if (msg.what == SUCCESS) {//复制成功
                    callback.onSuccess();
                }
                if (msg.what == FAILED) {//复制失败
                    callback.onFailed(msg.obj.toString());
                }
            }
        }
    };
    private FileOperateCallback callback;

    /**
     * The first call's context is kept; later calls ignore their argument.
     */
    public static AssetsUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AssetsUtil(context);
        }
        return instance;
    }

    private AssetsUtil(Context context) {
        this.context = context;
    }

    /**
     * Returns this so setFileOperateCallback can be chained, which works because delivery happens
     * later on the main looper.
     */
    public AssetsUtil copyAssetsToSD(final String srcPath, final String sdPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                copyAssetsToDst(context, srcPath, sdPath);
                if (isSuccess) {
                    handler.obtainMessage(SUCCESS).sendToTarget();
                } else {
                    handler.obtainMessage(FAILED, errorStr).sendToTarget();
                }

            }
        }).start();

        return this;
    }


    public void setFileOperateCallback(FileOperateCallback callback) {
        this.callback = callback;
    }

    /**
     * 复制一个目录及其子目录、文件到另外一个目录
     *
     * @param context 上下文环境
     * @param src     需要复制的assets下源文件文件名
     * @param dst     存放的目的地址
     */
    public void copyAssetsToDst(Context context, String src, String dst) {
        // Stays true only while every file below this folder has been copied.
        boolean copied = true;
        try {
            // A folder yields its entry names; a file, or an empty or missing path, yields none
            // and goes to the file branch.
            String fileNames[] = context.getAssets().list(src);//获取assets目录下的所有文件及目录名
            if (fileNames.length > 0) {//如果是目录
                File file = new File(dst);
                if (!file.exists()) {
                    file.mkdirs();//如果文件夹不存在，则递归
                }
                for (String fileName : fileNames) {
                    // An empty src means the assets root, whose entries are opened by bare name
                    // with no leading separator.
                    if (!src.equals("")) {//assets文件夹下的目录
                        // The target is inside dst whether or not dst ends in a separator, so for
                        // dst "out/" or "out" and file "a.txt" it is "out/a.txt".
                        copyAssetsToDst(context, src + File.separator + fileName, new File(dst, fileName).getPath());
                    } else {//assets文件夹
                        copyAssetsToDst(context, fileName, new File(dst, fileName).getPath());
                    }
                    // Once any child fails, copied stays false, but the remaining siblings are
                    // still copied.
                    copied = copied && isSuccess;
                }
            } else {//如果是文件
                // In this branch dst is the target file itself; only the folder branch creates
                // directories, so a top-level file copy needs dst's parent to exist already.
                File file = new File(dst);
                InputStream is = context.getAssets().open(src);
                FileOutputStream fos = new FileOutputStream(file);
                // Copies in 1 KB chunks, writing only byteCount bytes so the last partial chunk
                // adds no stale data.
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }
                fos.flush();//刷新缓冲区
                is.close();
                fos.close();
            }
            // For a folder this is true only when every child succeeded; for example, with three
            // files where the second fails, it ends false.
            isSuccess = copied;
        } catch (Exception e) {
            e.printStackTrace();
            errorStr = e.getMessage();
            isSuccess = false;
        }
    }

    /**
     * 文件操作回调接口
     */
    public interface FileOperateCallback {
        void onSuccess();

        void onFailed(String error);
    }
}
