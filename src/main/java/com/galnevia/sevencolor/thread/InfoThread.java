/*
 * Runs the app's HTTP requests for user accounts, rooms, participants and version checks on one
 * background thread, and reports each outcome to a Handler that the caller supplies. Each public
 * request method first queues a runnable that sets the reply target, then queues a message with a
 * request code. The Looper runs both in order, and handleMessage passes the request to a private
 * worker that posts JSON through connectPOST or fetches through connectGET. A worker either
 * forwards the raw response body under replyWhat, or parses result_code and sends replyWhat or an
 * error code. replyHandler, replyWhat and ret are read and written only on this thread.
 */
package com.galnevia.sevencolor.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.obj.DeviceGroupObj;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.UserObj;
import com.galnevia.sevencolor.view.Config;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single background thread with its own Looper. Public request methods only queue a message, and
 * the network call runs here. Replies go to replyHandler: replyWhat on success; 223 with a server or
 * HTTP message; 202 with the raw body when JSON parsing fails; 201 for a bad URL or null login
 * result; 200 for an I/O failure.
 */
public class InfoThread extends Thread{
	private static final String TAG = "InfoThread";
	/**
	 * When true, the workers log the URLs they call and, in several of them, the request or
	 * response bodies.
	 */
	private static boolean DBG = true;
	/**
	 * Request codes used as Message.what on threadHandler; handleMessage switches on them to
	 * choose a worker.
	 */
	private static final int LOGINDOWN_INFO = 300;
	private static final int STORAGE = 303;
	private static final int CreateUser = 304;
	private static final int GET_ROOM = 305;
	private static final int GET_ESL = 306;
	private static final int Edit_User = 308;
	private static final int VerCodeReg = 312;
	private static final int Forget = 313;
	private static final int CreateGroup= 314;
	private static final int DelGroup = 315;
	private static final int AddGroupInfo = 316;
	private static final int CreateEndUser = 321;
	private static final int PWD_Change = 322;
	private static final int VerCodeForget = 323;
	private static final int Check_VS = 324;
	private static final int Update_Style = 325;
	private static final int UserInfo_Change = 333;
	/**
	 * The single instance, assigned by the first getInstance call.
	 */
	private static InfoThread infoThread = null;
	private List<InfoObj> list_info;
	/**
	 * Set through setReply on this thread. Every send checks it for null, so a null handler drops
	 * the reply without error.
	 */
	private Handler replyHandler = null;
	/**
	 * Message.what used for a success reply. It is 0 until the first setReply runnable has run.
	 */
	private int replyWhat = 0;
	/**
	 * Last status from verCodeReg or verCodeForget: 0 when a reply was sent, -1 when connectPOST
	 * returned null.
	 */
	private int ret = -1;
	/**
	 * Shared settings object; the workers read the token from it, and signIn updates the user
	 * object, sync time and ESL password through it.
	 */
	private Config config;
	/**
	 * Counted down in run once threadHandler exists. getInstance waits on it so that the request
	 * methods can use threadHandler as soon as the first call returns.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);
	/**
	 * The first call creates and starts the thread and waits until its handler exists. Later calls
	 * return the same instance, and the context is not kept.
	 */
	public static InfoThread getInstance(Context context) {
		if(infoThread == null) {
			infoThread = new InfoThread(context);
			infoThread.start();
			try {
				infoThread.ready.await();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the instance is then returned anyway.
				e.printStackTrace();
			}
		}
		return infoThread;
	}
	
	private InfoThread(Context context) {
		config = Config.getInstance();
	}
	
	/**
	 * replyHandler and replyWhat are shared by all requests, so they are queued ahead of each request
	 * and set on this thread just before it runs; each reply goes to the handler and code of the
	 * call that queued it.
	 */
	private void setReply(final Handler hand_in, final int up_param){
		threadHandler.post(new Runnable() {
			@Override
			public void run() {
				replyHandler = hand_in;
				replyWhat = up_param;
			}
		});
	}

	/**
	 * Queues a request for a registration verification code. The worker forwards the raw response
	 * body under up_param without parsing it.
	 */
	public void VerCodeReg(Handler hand_in,int up_param,String phone){
		setReply(hand_in, up_param);
		Message msg = new Message();
		msg.what = VerCodeReg;
		msg.obj = phone;
		threadHandler.sendMessage(msg);
	}
	
	/**
	 * Same flow as VerCodeReg, but the worker posts to the forget-password verification path.
	 */
	public void VerCodeForget(Handler hand_in,int up_param,String phone){
		setReply(hand_in, up_param);
		Message msg = new Message();
		msg.what = VerCodeForget;
		msg.obj = phone;
		threadHandler.sendMessage(msg);
	}
	
	/**
	 * json_str is posted unchanged as the body; the raw response comes back under up_param.
	 */
	public void Forget(Handler hand_in,int up_param,String json_str){
		setReply(hand_in, up_param);
		Message msg = new Message();
		msg.what = Forget;
		msg.obj = json_str;
		threadHandler.sendMessage(msg);
	}
	
	/**
	 * json_str is posted unchanged to the password endpoint, and the raw body is returned under
	 * up_param.
	 */
	public void PwdChange(Handler hand_in,int up_param,String json_str){
		setReply(hand_in, up_param);
		Message msg = new Message();
		msg.what = PWD_Change;
		msg.obj = json_str;
		threadHandler.sendMessage(msg);
	}
	
	/**
	 * json_str is posted unchanged to the security endpoint, and the raw body is returned under
	 * up_param.
	 */
	public void UserInfoChange(Handler hand_in,int up_param,String json_str){
		setReply(hand_in, up_param);
		Message msg = new Message();
		msg.what = UserInfo_Change;
		msg.obj = json_str;
		threadHandler.sendMessage(msg);
	}
	
	/**
	 * str becomes the request body for adding a room; the worker does not parse the response.
	 */
	public void CreateGroup(Handler hand_in,int up_param,String str){
		setReply(hand_in, up_param);
		Message msg = new Message();
		msg.what = CreateGroup;
		msg.obj = str;
		threadHandler.sendMessage(msg);
	}
	
	/**
	 * Has no payload, so msg.obj stays null; the Check_VS case never reads it.
	 */
	public void CheckVS(Handler hand_in,int up_param){
		setReply(hand_in, up_param);
		threadHandler.sendEmptyMessage(Check_VS);
	}
	
	public void UpdateStyle(Handler hand_in,int up_param,String json_str){
		setReply(hand_in, up_param);
		Message msg = new Message();
		msg.what = Update_Style;
		msg.obj = json_str;
		threadHandler.sendMessage(msg);
	}
	
	public void getLoginInfo(Handler hand_in,int up_param){
		setReply(hand_in, up_param);
		threadHandler.sendEmptyMessage(LOGINDOWN_INFO);
	}
	
	/**
	 * str is posted to the register path, and the raw body returns under up_param even when the
	 * server reports a failure.
	 */
	public void CreateEndUser(Handler hand_in,int up_param,String str){
		setReply(hand_in, up_param);
		Message msg = new Message();
		msg.what = CreateEndUser;
		msg.obj = str;
		threadHandler.sendMessage(msg);
	}
	
	/**
	 * Created in run and bound to this thread's Looper; it stays null until run reaches that
	 * point.
	 */
	private Handler threadHandler = null;
	@Override
	public void run() {
		// Must come before the Handler is created, because new Handler() binds to the current
		// thread's Looper and throws if there is none.
		Looper.prepare();
		// Messages are handled one at a time on this thread, so workers never overlap and
		// replyHandler stays fixed while a worker runs.
		threadHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String str;
				switch(msg.what){
				case VerCodeReg:
					// Cases that carry a payload need msg.obj to be non-null; calling toString on
					// null would throw on this thread and end its loop.
					str = msg.obj.toString();
					// The worker's status is kept in ret instead of being sent anywhere.
					ret = verCodeReg(str);
					break;
				case VerCodeForget:
					str = msg.obj.toString();
					ret = verCodeForget(str);
					break;
				case Forget:
					str = msg.obj.toString();
					forget(str);
					break;
				case PWD_Change:
					str = msg.obj.toString();
					pwd_change(str);
					break;
				case UserInfo_Change:
					str = msg.obj.toString();
					userinfo_change(str);
					break;
				case CreateGroup:
					str = msg.obj.toString();
					createGroup(str);
					break;
				case DelGroup:
					str = msg.obj.toString();
					delgroup(str);
					break;
				case AddGroupInfo:
					str = msg.obj.toString();
					addgroupInfo(str);
					break;
				case Check_VS:
					check_VS();
					break;
				case STORAGE:
					str = msg.obj.toString();
					break;
				case CreateUser:
					str = msg.obj.toString();
					createUser(str);
					break;
				case CreateEndUser:
					str = msg.obj.toString();
					CreateEndUser(str);
					break;
				}
			}
		};
		// Counted down only after threadHandler is assigned. The latch makes that write visible to
		// the thread waiting in getInstance.
		ready.countDown();
		// Blocks for the rest of the thread's life, dispatching queued runnables and messages.
		Looper.loop();
	}
	/**
	 * Returns the body of a 200 response, or null after one error reply has been sent. For
	 * example, a 404 sends 223 with "statusCode =404".
	 */
	private String connectGET(String url_str){
		try {
			URL url = new URL(url_str);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			// Both timeouts are 3 seconds. A timeout raises an IOException, which maps to reply
			// 200.
			conn.setReadTimeout(3000);
			conn.setConnectTimeout(3000);
			conn.setRequestMethod("GET");
			int statusCode = conn.getResponseCode();
			String result = "";
			if (statusCode == 200) {
				BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
				//字符流
				BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
				String line = "";
				// readLine drops line terminators, so a body of "{" and "}" on two lines comes
				// back as "{}".
				while ((line = br.readLine()) != null) {
					result += line;
				}
				return result;
			}else{
				if(replyHandler != null){
					//向主线程发送错误信息
					Message msg = new Message();
					msg.what = 223;
					msg.obj = "statusCode =" + statusCode;
					replyHandler.sendMessage(msg);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if(replyHandler != null)
				replyHandler.sendEmptyMessage(201);
		} catch (IOException e) {
			e.printStackTrace();
			if(replyHandler != null)
			replyHandler.sendEmptyMessage(200);
		}
		return null;
	}
	/**
	 * Writes params as UTF-8 and returns the body with its lines joined, or null after a 201 or
	 * 200 reply. For status 400 and above, HttpURLConnection.getInputStream throws an IOException,
	 * which reports 200.
	 */
	private String connectPOST(String path, String params){
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 打开读写属性，默认是false
			conn.setDoOutput(true);
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setDoInput(true);
			// 设置请求方式为post
			conn.setRequestMethod("POST");
			// post请求缓存设为false
			conn.setUseCaches(false);
			// Redirects are followed, so the returned body belongs to the final response.
			conn.setInstanceFollowRedirects(true);
			// 配置请求Content-Type
			conn.setRequestProperty("Content-Type", "application/json");
			// 开始连接
			conn.connect();

			//发送请求参数
			DataOutputStream dataout = new DataOutputStream(conn.getOutputStream());
			if(DBG) Log.i(TAG, "send strJson");
			// params must be non-null; a null here throws outside the caught exception types.
			byte[] writebyte = params.getBytes("utf-8");
			dataout.write(writebyte, 0, writebyte.length);
			dataout.flush();
			dataout.close();
			
			//读取返回数据
			InputStream in = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(in, "utf-8");
			// 生成输入流
			BufferedReader buffer = new BufferedReader(isr);
			String ret ="";
			String line = null;
			while ((line = buffer.readLine()) != null) {
				ret += line;
			}

			dataout.close();
			in.close();
			return ret;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if(replyHandler != null)
				replyHandler.sendEmptyMessage(201);
		} catch(IOException e){
			e.printStackTrace();
			if(replyHandler != null)
				replyHandler.sendEmptyMessage(200);
		}
		return null;
	}
	

	/**
	 * A success result_code sends an empty replyWhat message; any other code sends 223 with
	 * result_msg.
	 */
	private void createUser(String json_str){
		String url_str = "https://server.example:5678/user/create";
		String result = connectPOST(url_str, json_str);
		// A null result means connectPOST has already sent 200 or 201, so nothing more is sent.
		if(result == null)
			return;
		if(DBG) {
			Log.w(TAG, url_str);
			Log.w(TAG, result);
		}
		try {
			JSONObject jsonobj_result = new JSONObject(result);
			int result_code = jsonobj_result.getInt("result_code");

			if(result_code != HttpKey.SUCC){
				if(replyHandler != null){
					//向主线程发送错误信息
					Message msg = new Message();
					msg.what = 223;
					// If result_msg is missing, getString throws, and the catch below reports 202
					// with the raw body.
					msg.obj = jsonobj_result.getString("result_msg");
					replyHandler.sendMessage(msg);
				}
			}else if(replyHandler != null){
				replyHandler.sendEmptyMessage(replyWhat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if(replyHandler != null){
				//向主线程发送错误信息
				Message msg = new Message();
				msg.what = 202;
				msg.obj = result;
				replyHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Does no parsing, so a failure reported by the server still arrives as a success code with
	 * the raw body.
	 */
	private void CreateEndUser(String json_str){
		String url_str = "https://server.example:5678/user/register";
		String result = connectPOST(url_str, json_str);
		if(result == null)
			return;
		if(DBG) {
			Log.w(TAG, url_str);
			Log.w(TAG, result);
		}
		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
	}

	/**
	 * Same result_code handling as createUser, but posts to the update path.
	 */
	private void editUser(String json_str){
		String url_str = "https://server.example:5678/user/update";
		String result = connectPOST(url_str, json_str);
		if(result == null)
			return;
		if(DBG) {
			Log.w(TAG, url_str);
			Log.w(TAG, result);
		}
		
		try {
			JSONObject jsonobj_result = new JSONObject(result);
			int result_code = jsonobj_result.getInt("result_code");

			if(result_code != HttpKey.SUCC){
				if(replyHandler != null){
					//向主线程发送错误信息
					Message msg = new Message();
					msg.what = 223;
					msg.obj = jsonobj_result.getString("result_msg");
					replyHandler.sendMessage(msg);
				}
			}else if(replyHandler != null){
				replyHandler.sendEmptyMessage(replyWhat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if(replyHandler != null){
				//向主线程发送错误信息
				Message msg = new Message();
				msg.what = 202;
				msg.obj = result;
				replyHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Returns 0 on success, -1 when no response arrived, -2 when result_code is not 200, and -3 on
	 * a JSON error. Each failure has already notified replyHandler.
	 */
	private int signIn(String json_str){
		String url_str = "https://server.example:5678/user/login";

		if(DBG) {
			Log.w(TAG, "cmd = " + url_str);
		}

		String result = connectPOST(url_str, json_str);

		// Unlike the other workers, a null result here sends 201 even though connectPOST has
		// already sent its own reply, so the caller gets two messages.
		if(result == null) {
			if(replyHandler != null)
				replyHandler.sendEmptyMessage(201);
			return -1;
		}

		if(DBG) {
			Log.w(TAG, url_str);
			Log.w(TAG, result);
		}

		try {
			// The request must contain user and passwd. If either is missing, the JSONException
			// path returns -3 with 202.
			JSONObject jsonobj_request = new JSONObject(json_str);
			String user = jsonobj_request.getString("user");
			String pwd = jsonobj_request.getString("passwd");

			JSONObject jsonobj_result = new JSONObject(result);
			int result_code = jsonobj_result.getInt("result_code");

			if(result_code != HttpKey.SUCC){
				if(replyHandler != null){
					Message msg = new Message();
					msg.what = 223;
					msg.obj = jsonobj_result.getString("result_msg");
					replyHandler.sendMessage(msg);
				}
				return -2;
			}
			
			UserObj userObj = config.getUserObj();
			// When setUser returns false, the sync time is reset to 0 before clear wipes the
			// object.
			if(!userObj.setUser(user))
				config.setSyncTime(0);
			// Clearing first means fields missing from this response fall back to 0 or "" instead
			// of keeping old values.
			userObj.clear();
			
			userObj.setToken(jsonobj_result.getString("token"));
			userObj.setUser(user);
			// The password is stored only when the config says to save it; otherwise "" is stored.
			if(config.isSavePwd())
				userObj.setPwd(pwd);
			else
				userObj.setPwd("");
			
			if(jsonobj_result.has("type"))
				userObj.setType(jsonobj_result.getInt("type"));
			else
				userObj.setType(0);
			if(jsonobj_result.has("desc"))
				userObj.setDesc(jsonobj_result.getString("desc"));
			else
				userObj.setDesc("");
			if(jsonobj_result.has("Owner"))
				userObj.setOwer(jsonobj_result.getString("Owner"));
			else
				userObj.setOwer("");
			
			// user_info is required. If it is absent, the token, user and type are already set on
			// userObj but never saved, and -3 is returned.
			JSONObject jsonobj_user_info = jsonobj_result.getJSONObject("user_info");
			if(jsonobj_user_info.has("name"))
				userObj.setCompany(jsonobj_user_info.getString("name"));
			else
				userObj.setCompany("");
			if(jsonobj_user_info.has("contact"))
				userObj.setContact(jsonobj_user_info.getString("contact"));
			else
				userObj.setContact("");
			if(jsonobj_user_info.has("phone"))
				userObj.setPhone(jsonobj_user_info.getString("phone"));
			else
				userObj.setPhone("");
			if(jsonobj_user_info.has("email"))
				userObj.setEmail(jsonobj_user_info.getString("email"));
			else
				userObj.setEmail("");
			
			// The user object is saved before the ESL password and uuid checks, so a later
			// JSONException still leaves it saved.
			config.saveUserObj();
			
			// Leasing and times users take the Owner value; all other users take their login name.
			if(userObj.isLeasingUser() || userObj.isTimesUser())
				config.setEsl_pwd(userObj.getOwer());
			else
				config.setEsl_pwd(user);
			
			// The sync time is reset to 0 unless the response carries a uuid equal to the one in
			// config.
			if(jsonobj_result.has("uuid")){
				if(!jsonobj_result.getString("uuid").equals(config.getUuid()))
					config.setSyncTime(0);
			}else
				config.setSyncTime(0);
		} catch (JSONException e) {
			e.printStackTrace();
			if(replyHandler != null){
				//向主线程发送错误信息
				Message msg = new Message();
				msg.what = 202;
				msg.obj = result;
				replyHandler.sendMessage(msg);
			}
			return -3;
		}
		// A successful sign-in sends no reply message; only the 0 return marks it.
		return 0;
	}

	/**
	 * Sends {"phone": phone}. A null return means connectPOST already notified replyHandler.
	 */
	private int verCodeReg(String phone){
		JSONObject request = new JSONObject();
		try {
			request.put("phone", phone);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(DBG) {
			Log.w(TAG, "https://server.example:5678/user/register/verification");
			Log.w(TAG, request.toString());
		}
		String result = connectPOST("https://server.example:5678/user/register/verification", request.toString());
		if(result == null)
			return -1;
		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
		return 0;
	}
	
	/**
	 * Same as verCodeReg, but posts to the forget verification path and does no logging.
	 */
	private int verCodeForget(String phone){
		JSONObject request = new JSONObject();
		try {
			request.put("phone", phone);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String result = connectPOST("https://server.example:5678/user/forget/verification", request.toString());
		if(result == null)
			return -1;
		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
		return 0;
	}
	
	/**
	 * Posts param unchanged and forwards the raw body. A null result has already been reported by
	 * connectPOST.
	 */
	private int forget(String param){
		String result = connectPOST("https://server.example:5678/user/forget", param);
		if(DBG) {
			Log.w(TAG, "https://server.example:5678/user/forget");
		}
		if(result == null)
			return -1;
		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
		return 0;
	}
	
	private int pwd_change(String param){
		if(DBG) {
			Log.w(TAG, "https://server.example:5678/user/passwd");
		}
		String result = connectPOST("https://server.example:5678/user/passwd", param);
		if(result == null)
			return -1;
		if(DBG) {
			Log.w(TAG, result);
		}
		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
		return 0;
	}
	
	private int userinfo_change(String param){
		if(DBG) {
			Log.w(TAG, "https://server.example:5678/user/security");
		}
		String result = connectPOST("https://server.example:5678/user/security", param);
		if(result == null)
			return -1;
		if(DBG) {
			Log.w(TAG, result);
		}
		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
		return 0;
	}
	
	private int createGroup(String param){
		if(DBG) {
			Log.w(TAG, "https://server.example:5678/room/add");
			Log.w(TAG, param);
		}
		String result = connectPOST("https://server.example:5678/room/add", param);
		if(result == null)
			return -1;
		if(DBG) {
			Log.w(TAG, result);
		}
		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
		return 0;
	}
	
	/**
	 * Builds {"token": ..., "id": param}, so the room id is sent as a string.
	 */
	private int delgroup(String param){
		JSONObject request = new JSONObject();
		try {
			request.put("token", config.getToken());
			request.put("id", param);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(DBG) {
			Log.w(TAG, "https://server.example:5678/room/remove");
			Log.w(TAG, request.toString());
		}
		String result = connectPOST("https://server.example:5678/room/remove", request.toString());
		// The response is logged only when it exists, so the debug line never prints null.
		if(DBG && result != null) {
			Log.w(TAG, result);
		}
		if(result == null)
			return -1;
		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
		return 0;
	}
	
	/**
	 * Posts param unchanged to the participant path and forwards the raw body under replyWhat.
	 */
	private int addgroupInfo(String param){
		String result = connectPOST("https://server.example:5678/participant/add", param);
		if(result == null)
			return -1;
		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
		return 0;
	}
	
	/**
	 * The query is fixed apart from the token appended from config. The raw body, or null after
	 * connectGET's error reply, decides whether replyWhat is sent.
	 */
	private int check_VS(){
		String url = "https://server.example:5678/version/latest?color=7&width=600";
		url += "&token=" + config.getToken();
		if(DBG) {
			Log.w(TAG, url);
		}
		String result = connectGET(url);
		if(DBG) Log.w(TAG, "result = " + result);
		if(result == null)
			return -1;
		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
		return 0;
	}
	
	/**
	 * Adds token and color to the group's own JSON. If that JSON fails to parse, json_str stays ""
	 * and an empty body is posted.
	 */
	private int createDeviceGroup(DeviceGroupObj devGrp) {
		String json_str = "";
		try {
			JSONObject request = new JSONObject(devGrp.toJsonString());
			request.put("token", config.getToken());
			request.put("color", 7);
			json_str = request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "https://server.example:5678/esl/group/create";

		if(DBG) {
			Log.w(TAG, "createDeviceGroup");
			Log.w(TAG, url);
			Log.w(TAG, json_str);
		}

		String result = connectPOST(url, json_str);

		if(result == null)
			return -1;

		if(replyHandler != null){
			Message msg = new Message();
			msg.what = replyWhat;
			// The success reply carries the DeviceGroupObj itself, not the response body.
			msg.obj = devGrp;
			replyHandler.sendMessage(msg); 
		}
		return 0;
	}

	

	/**
	 * Saves the file only if fileName does not exist yet; an existing file is left unchanged.
	 * Failures are printed and never reported to replyHandler.
	 */
	private void downfile(String fileUrl,String fileName){
		try {
			URL url = new URL(fileUrl);
			url.openStream();
			InputStream in = url.openStream();
			File file = new File(fileName);
			if(file.exists())
				return ;
			FileOutputStream fos = new FileOutputStream(file);
			int b = 0;
			// Copies one byte per read call until read returns -1 at the end of the stream.
			while((b = in.read()) != -1)
				fos.write(b);
			fos.close();
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends the same 201 reply as the MalformedURLException paths in connectPOST and connectGET.
	 */
	private void resultIsNull(){
		if(replyHandler != null)
			replyHandler.sendEmptyMessage(201);
	}
	private void urlException(){
		if(replyHandler != null)
			replyHandler.sendEmptyMessage(201);
	}
	/**
	 * Sends the 223 error code with the given text as msg.obj, matching the result_msg replies in
	 * createUser and signIn.
	 */
	private void httpCodeErr(String result){
		if(replyHandler != null){
			//向主线程发送错误信息
			Message msg = new Message();
			msg.what = 223;
			msg.obj = result;
			replyHandler.sendMessage(msg); 
		}
	}
	/**
	 * Sends 202 with the unparsed body, matching the JSONException paths in createUser and signIn.
	 */
	private void jSONException(String result){
		if(replyHandler != null){
			//向主线程发送错误信息
			Message msg = new Message();
			msg.what = 202;
			msg.obj = result;
			replyHandler.sendMessage(msg);
		}
	}
	

}
