/*
 * A Thread that uploads one file as a multipart/form-data POST with an "excel" file part and a
 * "token" text part, then reads the whole response as text. Build it with the URL, the file path
 * and the token, call setHandler if needed, then call start(). run() does the upload on the new
 * thread. On success the response string goes to the handler as msg.obj under the given what; on
 * IOException the handler gets MHKey.Http_Err. Without a handler the result is only logged.
 */
package com.galnevia.sevencolor.comm;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 上传文件
 */
public class MyHttpPostFile extends Thread {
    private final String TAG = "HttpPostFiel";
    public static final int FAIL = 500;
    private String urlstr;
    private String file_path;
    private String token;
    private final String LINE_END = "\r\n";
    /**
     * Each part begins with Prefix + BOUNDARY ("--*****") on its own line, and the body ends with
     * "--*****--".
     */
    private final String BOUNDARY = "*****";//用于标记分隔符
    private final String Prefix = "--";
    private int what;
    private Handler mhandler = null;

    public MyHttpPostFile(String url, String uploadFile, String token) {
        this.token = token;
        this.urlstr = url;
        this.file_path = uploadFile;
        Log.w(TAG, "urlstr = " + url);
        Log.w(TAG, "uploadFile = " + uploadFile);
    }

    /**
     * Call this before start(), because run reads mhandler and what on the new thread.
     */
    public void setHandler(Handler mhandler, int what) {
        this.mhandler = mhandler;
        this.what = what;
    }

    public void run() {
        importForBatchAddDetailsPost(urlstr, token, file_path);
    }


    /**
     * This method is public, so calling it directly blocks the calling thread; on the Android main
     * thread the network call throws NetworkOnMainThreadException.
     */
    public void importForBatchAddDetailsPost(String actionUrl, String token, String uploadFile) {
        File file = new File(uploadFile);


        try {
            URL url = new URL(actionUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            /* 允许Input、Output，不使用Cache */
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            /* setRequestProperty */
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Uuser-Agent", "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36");

            conn.setRequestProperty("Charset", "UTF-8");

            // The boundary declared here must match the markers written into the body below.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.connect();

            StringBuilder sb = new StringBuilder();
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            StringBuilder sb2 = new StringBuilder();

            byte[] end_data = (Prefix + BOUNDARY + Prefix).getBytes();

            if (file != null) {
                //excel
                sb.append(Prefix).append(BOUNDARY).append(LINE_END);
                // The filename parameter is the full path exactly as given, not only the file's
                // name.
                sb.append("Content-Disposition: form-data; name=\"excel\"; filename=\"" + uploadFile + "\"" + LINE_END); //发送文件数据
                sb.append("Content-Type: application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" + LINE_END);  //写Excel格式
                sb.append(LINE_END);
                ds.write(sb.toString().getBytes());        //写文件头
                DataInputStream in = new DataInputStream(new FileInputStream(file));

                // The buffer is sized to the whole file, and the byte count returned by the read
                // sets how much is written; a 2048-byte file gives a 2048-byte array.
                byte[] bufferOut = new byte[(int) file.length()];
                ds.write(bufferOut, 0, in.read(bufferOut));
                // The CRLF ends the file's bytes so that the token part's boundary starts on a new
                // line.
                ds.write(LINE_END.getBytes());
                in.close();


                //token
                sb2.append(Prefix).append(BOUNDARY).append(LINE_END);
                sb2.append("Content-Disposition: form-data; name=\"token\"" + LINE_END); //发送token字段
                sb2.append(LINE_END);
                // The token value is followed by CRLF, and end_data is written directly after it
                // as the closing delimiter.
                sb2.append(token + LINE_END);

                ds.write(sb2.toString().getBytes());

                ds.write(end_data);

                ds.flush();

                /* 取得Response内容 */
                InputStream is = conn.getInputStream();

                // The response is decoded with the platform default charset. Each line gets "\n"
                // added, so a one-line reply "ok" becomes "ok\n".
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = "";
                String res = "";
                while ((line = br.readLine()) != null) {
                    res = res + line + "\n";
                }
                // The message is sent only after the whole response has been read.
                if (mhandler != null) {
                    Message msg = new Message();
                    msg.what = what;
                    msg.obj = res;
                    mhandler.sendMessage(msg);
                }
                Log.w(TAG, res);
                /* 关闭DataOutputStream */
                ds.close();
            }
        } catch (IOException e) {
            // Every IOException goes here, including the one getInputStream throws for an error
            // HTTP status. The handler then gets Http_Err with no payload.
            e.printStackTrace();
            if (mhandler != null)
                mhandler.sendEmptyMessage(MHKey.Http_Err);
        }
    }

}
