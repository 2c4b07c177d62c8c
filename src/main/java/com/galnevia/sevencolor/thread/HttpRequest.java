/*
 * Runs HTTP requests on newly started background threads and reports each result through
 * HttpRequestCall. PostCmd and GetCmd send their request through connectPOST or connectGET, read
 * result_code from the JSON reply, and call Succ with the raw body when the code equals
 * HttpKey.SUCC, or Fail otherwise. SyncPic pages through the server's picture list, reconciles
 * each entry with the DBPic records and downloads missing files. The callback and the DB are
 * fields shared by every call on one instance, so a newer call replaces the callback that threads
 * still running will use, and all callbacks run on the worker thread.
 */
package com.galnevia.sevencolor.thread;

import android.text.TextUtils;
import android.util.Log;

import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.db.DBPic;
import com.galnevia.sevencolor.obj.PicBgObj;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.view.Config;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * While this is true, every command, body and response is logged at warn level.
     */
    private static final boolean DBG = true;
    /**
     * These three constants frame the multipart body: each part opens with "--" + BOUNDARY + CRLF,
     * and the body closes with "--" + BOUNDARY + "--".
     */
    private final String LINE_END = "\r\n";
    private final String BOUNDARY = "*****";
    private final String Prefix = "--";
    /**
     * Sent as a "TOKEN" request header by connectGET and connectPOST only when it is non-empty;
     * uploadImage instead sends its token as a form field.
     */
    private String TOKEN;
    private DB db;
    /**
     * Set by each public method before it starts its thread, then read by that thread and by the
     * connect helpers when they report failures.
     */
    private HttpRequestCall call = null;

    public HttpRequest() {
    }

    public void setTOKEN(String TOKEN) {
        this.TOKEN = TOKEN;
    }

    /**
     * cmd is the full URL and value is the JSON body; the method returns at once. An empty reply
     * ends the thread with no further callback, and connectPOST has already called Fail when the
     * empty reply came from an exception.
     */
    public void PostCmd(final String cmd, final String value,HttpRequestCall call) {
        this.call = call;
        if(DBG) Log.w(TAG, cmd);
        if(DBG) Log.w(TAG, value);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String s = connectPOST(cmd, value);
                if (TextUtils.isEmpty(s))
                    return;

                if(DBG) Log.w(TAG, s);
                try {
                    // If the reply is not JSON, the exception is only logged and neither Succ nor
                    // Fail runs; a missing result_code reads as 0.
                    JSONObject object = new JSONObject(s);
                    int result_code = object.optInt("result_code");
                    String result_msg = object.optString("result_msg");

                    if(HttpRequest.this.call != null){
                        if(result_code==HttpKey.SUCC) {
                            HttpRequest.this.call.Succ(s);
                        }else{
                            HttpRequest.this.call.Fail(result_code,result_msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Works like PostCmd but uses GET; connectGET also reports a non-200 status through Fail,
     * passing the HTTP code.
     */
    public void GetCmd(final String cmd,HttpRequestCall call) {
        this.call = call;
        if(DBG) Log.w(TAG, cmd);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String s = connectGET(cmd);
                if(DBG) Log.w(TAG, "回复： "+s);
                if (TextUtils.isEmpty(s))
                    return;

                try {
                    JSONObject object = new JSONObject(s);
                    int result_code = object.optInt("result_code");
                    String result_msg = object.optString("result_msg");

                    if(HttpRequest.this.call != null){
                        if(result_code==HttpKey.SUCC) {
                            HttpRequest.this.call.Succ(s);
                        }else{
                            HttpRequest.this.call.Fail(result_code,result_msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    /**
     * args becomes the value of the "token" form field, and uploadImage does all the result
     * reporting.
     */
    public void UploadImage(final String cmd,final String args,final String filepath, HttpRequestCall call) {
        this.call = call;
        if(DBG) Log.w(TAG, cmd);
        if(DBG) Log.w(TAG, filepath);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                uploadImage(cmd,args,filepath);
            }
        });
        thread.start();
    }

    /**
     * First sets show to 0 on every stored picture for the current screen size, then pages through
     * the server list 100 entries at a time and sets show back to 1 on each entry returned. After
     * a full run, only pictures the server still lists are shown. The screen type comes from
     * DBInfo with a default of 800, which byType maps to Screen_T1, that is 800x480.
     */
    public void SyncPic(DB db, HttpRequestCall call){
        this.db = db;
        this.call = call;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Config config = Config.getInstance();
                int screen_id = DBInfo.getInt(HttpRequest.this.db,0, DBKey.Key_ScreenSize, 800);
                ScreenEnum se = ScreenEnum.byType(screen_id);
                int page = 1;

                DBPic.logCount(HttpRequest.this.db);
                List<PicBgObj> objs=new ArrayList<>();
                objs.clear();
                // The 7 passed here matches color=7 in the query below, so this hide pass covers
                // the same set that the server pages refill.
                DBPic.AllData(HttpRequest.this.db,se.width,se.height,7,objs);
                for (PicBgObj obj:objs) {
                    if(obj.getShow()==1){
                        obj.setShow(0);
                        DBPic.update(HttpRequest.this.db,obj);
                    }
                }
                DBPic.logCount(HttpRequest.this.db);

                // page starts at 1. The loop ends on an empty reply, on a non-success code, or
                // through the break when a page has fewer than 100 entries.
                do {
                    // The token in the query comes from Config; the TOKEN field, when it is set,
                    // is also sent as a header by connectGET.
                    String url = "https://pictures.example:5678/picture/query?token="+ Config.getInstance().getToken()+"&page="+page+"&perPage=100&size="+se.type+"&color=7";
                    String s = connectGET(url);
                    // connectGET returns "" after it has already reported Fail, so the sync ends
                    // here rather than asking for the next page.
                    if (TextUtils.isEmpty(s))
                        return;
                    try {
                        JSONObject object = new JSONObject(s);
                        int result_code = object.optInt("result_code");
                        String result_msg = object.optString("result_msg");
                        Log.w(TAG, "total = "+object.optInt("total"));
                        // This return also skips the final Succ, so pictures hidden by the first
                        // pass stay hidden.
                        if(result_code!=HttpKey.SUCC){
                            if(HttpRequest.this.call!=null)
                                HttpRequest.this.call.Fail(result_code,result_msg);
                            return;
                        }
                        // On success, result_msg holds the array of pictures instead of a message
                        // string.
                        JSONArray array = object.optJSONArray("result_msg");
                        for (int i=0;i<array.length();i++){
                            JSONObject jsobj = array.getJSONObject(i);
                            String id= jsobj.optString("id");
                            String name = jsobj.optString("name");
                            PicBgObj obj = DBPic.queryByPicId(HttpRequest.this.db,id);
                            //本地没有此图片
                            if(obj==null){
                                // The save path is the picture directory plus the server id.
                                // isFileInDir skips any id whose path would not sit directly in
                                // that directory, such as "a/b" or one containing "..", before
                                // anything is inserted.
                                String savePath = config.getPicdir()+id;
                                if(!isFileInDir(config.getPicdir(), savePath)){
                                    Log.w(TAG, "skip picture id: "+id);
                                    continue;
                                }
                                // The record is inserted before the download starts. If downfile
                                // fails, a later sync takes the else branch, finds no file and
                                // tries the download again.
                                obj = new PicBgObj(jsobj);
                                obj.setSave_url(savePath);
                                DBPic.insert(HttpRequest.this.db,obj);
                                downfile(obj.getPic_url(),obj.getSave_url());
                            }else{//本地已有记录，判断文件是否已经下载
                                // An existing record is shown again and gets the server's current
                                // name, but its pic_url and save path are the stored ones.
                                obj.setShow(1);
                                obj.setName(name);
                                DBPic.update(HttpRequest.this.db,obj);
                                File file = new File(obj.getSave_url());
                                if(!file.exists()){
                                    downfile(obj.getPic_url(),obj.getSave_url());
                                }
                            }
                            if(DBG) Log.w(TAG, obj.getSave_url());
                        }
                        // Because perPage is 100, a short page is the last one; a final page of
                        // exactly 100 costs one more request, which returns an empty array.
                        if(array.length()<100){
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (++page >= 1);

                // Reached only through the break above, that is, after a complete run.
                if(HttpRequest.this.call!=null)
                    HttpRequest.this.call.Succ("图片获取结束");
            }
        });

        thread.start();
    }

    /**
     * Stores db and call only; it starts no thread and makes no request.
     */
    public void SyncTemp(DB db, HttpRequestCall call){
        this.db = db;
        this.call = call;
    }


    /**
     * Builds a multipart body by hand: a file part named "image" that carries the file's name,
     * then a "token" part holding args, then the closing boundary. It reads the whole reply and
     * reports through call. It runs on the thread that UploadImage started.
     */
    private void uploadImage(String URLString, String args,String picpath) {
        File file = new File(picpath);
        try {
            URL url = new URL(URLString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Uuser-Agent", "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36");
            conn.setRequestProperty("Charset", "UTF-8");
            // The boundary named in this header has to equal the BOUNDARY used to frame the body
            // below, or the server cannot split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.connect();

            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            byte[] endData = (Prefix + BOUNDARY + Prefix).getBytes();

            if (file != null) {
                /**
                 * 当文件不为空，把文件包装并且上传
                 */
                sb.append(Prefix).append(BOUNDARY).append(LINE_END)
                        /**
                         * 这里重点注意：
                         * name里面的值为服务器端需要key   只有这个key 才可以得到对应的文件
                         * filename是文件的名字，包含后缀名的   比如:abc.png
                         */
                        .append("Content-Disposition: form-data; name=\"image\"; filename=\"" + file.getName() + "\"").append(LINE_END).
                        append("Content-Type: application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").append(LINE_END).
                        append(LINE_END);
                dos.write(sb.toString().getBytes());
                // A missing file makes FileInputStream throw here, which reaches the IOException
                // handler and reports Fail with code 101.
                InputStream is = new FileInputStream(file);
                // The file is read with one read into an array sized by its length, and only the
                // returned count is written.
                byte[] bytes = new byte[(int) file.length()];
                int len = 0;
                len = is.read(bytes);
                dos.write(bytes, 0, len);
                dos.write(LINE_END.getBytes());
                is.close();

                sb2.append(Prefix).append(BOUNDARY).
                        append(LINE_END).
                        append("Content-Disposition: form-data; name=\"token\"").
                        append(LINE_END).
                        append(LINE_END).
                        append(args+LINE_END);
                dos.write(sb2.toString().getBytes());
                dos.write(endData);
                dos.flush();
                /**
                 * 获取响应的流
                 */
                InputStream inputstream = conn.getInputStream();
                InputStreamReader in = new InputStreamReader(inputstream);
                BufferedReader bufferedReader = new BufferedReader(in);
                String line = null;
                String result = "";
                // Reply lines are joined with "\n" here, while connectGET and connectPOST join
                // them with no separator.
                while ((line = bufferedReader.readLine()) != null) {
                    result += line+"\n";
                }
                if(call != null){
                    JSONObject object = new JSONObject(result);
                    // A reply without result_code counts as 503 here, whereas PostCmd and GetCmd
                    // read a missing code as 0.
                    int result_code = object.optInt("result_code",503);
                    if(result_code==HttpKey.SUCC){
                        call.Succ(result);
                    }else{
                        call.Fail(result_code,object.optString("result_msg"));
                    }
                }
            }else{
                if(call!=null)
                    call.Fail(-1,"file is no exist");
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            if(call!=null)
                call.Fail(101,e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            if(call!=null)
                call.Fail(101,e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            if(call!=null)
                call.Fail(101,e.toString());
        }
    }

    //判断文件路径是否直接位于图片目录下
    private boolean isFileInDir(String dir, String path) {
        try {
            // Taking the canonical parent of a dummy child gives the canonical directory whether
            // or not dir ends in a separator. For example, dir "/pics/" gives base "/pics". Path
            // "/pics/12" has parent "/pics" and returns true, while "/pics/../x" resolves to
            // parent "/" and returns false. An I/O error returns false, so the entry is skipped.
            File base = new File(dir + "_").getCanonicalFile().getParentFile();
            File parent = new File(path).getCanonicalFile().getParentFile();
            return base != null && base.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    //下载图片保存到本地文件，文件已存在则跳过
    private void downfile(String picUrl, String savePath) {
        File file = new File(savePath);
        // Any existing file counts as a finished download and is not fetched again.
        if(file.exists())
            return;
        try {
            URL imageUrl = new URL(picUrl);
            InputStream is=imageUrl.openStream();
            FileOutputStream fs=new FileOutputStream(file);
            int data;
            // Copies one byte per read and write call.
            while((data=is.read())!=-1){
                fs.write(data);
            }
            fs.close();
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial file would be kept by the exists check above on every later sync.
            file.delete();
        }
    }
    /**
     * Returns the reply body with its lines joined and no separators. On a non-200 status it
     * reports Fail with that code and an empty message, and on an exception it reports Fail with
     * 101; in both cases it returns "".
     */
    private String connectGET(String urlString) {
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            if (!TextUtils.isEmpty(TOKEN))
                urlConnection.setRequestProperty("TOKEN", TOKEN);
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(3000);
            // getResponseCode sends the request and waits for the status; the connect timeout is
            // 3000 ms.
            int code = urlConnection.getResponseCode();
            if (code == 200) {
                is = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                if(call != null){
                    call.Fail(code,"");
                }
                return "";
            }
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            String inputLine;
            String resultData = "";
            while ((inputLine = in.readLine()) != null) {
                resultData += inputLine;
            }
            return resultData;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            if (call != null) {
                call.Fail(101,e.toString());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (call != null) {
                call.Fail(101,e.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (call != null) {
                call.Fail(101,e.toString());
            }
        }
        return "";
    }

    /**
     * Sends value as a UTF-8 body with 3 s connect and read timeouts, and returns the reply lines
     * joined with no separators. An error status makes getInputStream throw an IOException, so
     * such a status is reported as 101 rather than as the HTTP code.
     */
    private String connectPOST(String urlString, String value) {
        URL url;
        try {
            url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);//使用 URL 连接进行输出
            connection.setDoInput(true);//使用 URL 连接进行输入

            connection.setRequestMethod("POST");//设置URL请求方法
            connection.setUseCaches(false);//忽略缓存
            connection.setInstanceFollowRedirects(true);//自动跟随重定向

            connection.setConnectTimeout(3000);//设置连接主机超时时间
            connection.setReadTimeout(3000);//设置从主机读取数据超时

            connection.setRequestProperty("Content-Type", "application/json");

            if (!TextUtils.isEmpty(TOKEN))
                connection.setRequestProperty("TOKEN", TOKEN);

            // The body must be written and its stream closed before getInputStream, which waits
            // for the server's reply.
            connection.connect();
            //获取输出流
            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            //这样就可以发送 json格式的数据给服务器了
            byte[] writebytes = value.getBytes("utf-8");
            os.write(writebytes, 0, writebytes.length);
            os.flush();
            os.close();

            //获取服务器的响应
            InputStream in = connection.getInputStream();

            //创建InputStreamReader对象
            InputStreamReader isr = new InputStreamReader(in, "utf-8");
            //创建BufferedReader按行读取
            BufferedReader buffer = new BufferedReader(isr);
            String inputLine ;
            String resultData = "";
            while ((inputLine = buffer.readLine()) != null) {
                resultData += inputLine;
            }
            in.close();

            return resultData;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (call != null) {
                call.Fail(101,e.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (call != null) {
                call.Fail(101,e.toString());
            }
        }

        return "";
    }
}
