/*
 * Runs the login flow for a server address, user name and password, behind a device authorization
 * check. onCreate restores the saved address and any remembered credentials from LOGININFO, then
 * opens AuthorizeActivity unless judgmentAuthorize finds a matching stored key. A login click
 * posts the account and hashed password in MyAsyncTask, and CheckResult turns tag values from the
 * reply into a LoginInfo and starts a GroupJoinThread. That thread's RTMPStatus codes reach the
 * handler, which shows an error or opens MainActivity; MainActivity's MainResult later sets the
 * status text.
 */
package com.selsatix.vjesmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.vjrcmobile.jni.LibChatNative;
import com.selsatix.vjesmobile.entity.LoginInfo;
import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.thread.GroupJoinThread;
import com.selsatix.vjesmobile.utils.ConnectionNetwork;
import com.selsatix.vjesmobile.utils.DES;
import com.selsatix.vjesmobile.utils.WhiteDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener
{
    private String TAG = "LoginActivity";
    
    private EditText editText_url;
    private EditText editText_username;
    private EditText editText_password;
    private CheckBox checkBox_record;
    private Button button_login;
    private TextView textview_info;

    private SharedPreferences sp;
    
    /**
     * Request code for MainActivity; its MainResult is read only when it comes back with
     * RESULT_OK.
     */
    private final int REQUSET = 1;
    /**
     * Request code for AuthorizeActivity, whose Author extra sets authorize.
     */
    private final int AUTHORIZEREQUESTCODE = 2;
    
    private Toast mToast;
    /**
     * Volatile because the Timer thread resets it two seconds after the first back press, while
     * the UI thread reads it.
     */
    private volatile boolean isExit = false;
    
    /**
     * Holds the typed address, then the full login URL after a click; CheckRecordLoginInfo rereads
     * the text field, so the saved value stays the raw input.
     */
    private String address;
    private String userName;
    private String passWord;
    
    private Handler handler;
    
    /**
     * Built by CheckResult before GroupJoinThread starts, and passed to MainActivity on
     * REQUESTSUCCESS.
     */
    private LoginInfo info;
    
    /**
     * True after judgmentAuthorize finds a matching stored key or AuthorizeActivity returns Author
     * true; it is passed on to MainActivity.
     */
    private boolean authorize = false;
    /**
     * Set when MainActivity is launched; onResume clears it after showing the quit-login text.
     */
    private boolean loginsuccess = false;
    
    /**
     * Cleared when MainActivity is launched and set once its result carries a known MainResult;
     * while it is false, onResume shows the quit-login text. For example, leaving MainActivity
     * without RESULT_OK keeps it false, so the text appears.
     */
    private boolean intentresult = false;
    
    private WhiteDialog myDialog;
    private SharedPreferences authorizeSP;
    
    private ConnectionNetwork connectionNetwork;
    
    private int dialogWidth=600;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        editText_url = (EditText) this.findViewById(R.id.edittext_login_address);
        editText_username = (EditText) this.findViewById(R.id.edittext_login_username);
        editText_password = (EditText) this.findViewById(R.id.edittext_login_passwd);
        checkBox_record = (CheckBox) this.findViewById(R.id.checkbox_login_record);
        textview_info = (TextView) this.findViewById(R.id.textview_login_logininfo);
        button_login = (Button) this.findViewById(R.id.button_login_login);
        
        button_login.setOnClickListener(this);
        
        sp = this.getSharedPreferences("LOGININFO", MODE_PRIVATE);
        // ISRECORD mirrors the remember checkbox; credentials are restored only when it was saved
        // as true.
        boolean record = sp.getBoolean("ISRECORD", false);
        
        // The address is restored whether or not credentials are remembered.
        address = sp.getString("ADDRESS", "");
        if(address != null && address.isEmpty() == false)
        {
        	editText_url.setText(address);
        }
        
        if(record == true)
        {
        	userName = sp.getString("USERNAME", "");
        	passWord = sp.getString("PASSWORD", "");
        	checkBox_record.setChecked(true);
        	
        	if(userName != null && userName.isEmpty() == false)
        	{
        		editText_username.setText(userName);
        	}
        	
        	if(passWord != null && passWord.isEmpty() == false)
        	{
        		editText_password.setText(passWord);
        	}
        }

        // The handler must exist before CheckResult can start a GroupJoinThread that reports to
        // it.
        InitHandler();
        
        // Authorization is checked on every creation; a missing or mismatching key opens
        // AuthorizeActivity on top of the login screen.
        judgmentAuthorize();
        if(authorize == false)
        {
        	Intent authorizeintent = new Intent(LoginActivity.this, AuthorizeActivity.class);
            startActivityForResult(authorizeintent, AUTHORIZEREQUESTCODE);
        }
        
        myDialog = new WhiteDialog(this);
      	float appscale = this.getResources().getDisplayMetrics().density;
        // With density 3.0, 750 + 0.5 truncates to 750 pixels.
        dialogWidth = (int) (250*appscale + 0.5f);
    }

	@Override
	public void onClick(View v)
	{
		address = editText_url.getText().toString().trim();
		
		userName = editText_username.getText().toString().trim();
		passWord = editText_password.getText().toString().trim();
		// Rejects a user name or password that is empty after trimming.
		if(userName == null || passWord == null || userName.length() < 1 || passWord.length() < 1)
		{
			textview_info.setText(getString(R.string.login_nameorpass_isnull));
		}
		else
		{
			if(address == null || address.isEmpty())
			{
				textview_info.setText(getString(R.string.login_address_isnull));
			}
			else
			{
				address = "http://"+address+"/vjems2/plugins/callLogin.jsp";
				if(this.connectionNetwork == null)
				{
					connectionNetwork = new ConnectionNetwork(this);
				}
				// The request starts only when ConnectionNetwork reports a connection; the button
				// then stays disabled until the handler or a failure path re-enables it.
				if(connectionNetwork.isConnect() == true)
				{
					button_login.setEnabled(false);
					textview_info.setText(getString(R.string.login_textview_loging));
		        	// The argument order must match doInBackground: URL, user name, password.
		        	new MyAsyncTask().execute(address, userName, passWord);
				}
				else
				{
					textview_info.setText(getString(R.string.login_network_error));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Other result codes from MainActivity leave intentresult false, so onResume shows the
		// quit text.
		if((requestCode == REQUSET) & (resultCode == Activity.RESULT_OK))
		{
			intentresult = true;
			// A missing extra reads as 0 and reaches the default branch unless 0 equals one of the
			// listed codes.
			int value = data.getIntExtra("MainResult",0);
			switch (value) 
			{
				case RTMPStatus.QUITLOGIN: //主动退出登录
					textview_info.setText(getString(R.string.login_quit_login));
					break;
				case RTMPStatus.NOTAUTHORIZE:
					// Reopens authorization only if this device is not yet authorized; otherwise
					// nothing changes.
					if(authorize == false)
					{
						textview_info.setText(getString(R.string.login_quit_login));
						
						Intent authorizeintent = new Intent(LoginActivity.this, AuthorizeActivity.class);
				        startActivityForResult(authorizeintent, AUTHORIZEREQUESTCODE);
					}
					break;
				case RTMPStatus.KICKOUT:
					textview_info.setText(getString(R.string.login_line_kickout));
					break;
				case RTMPStatus.ENDSESSION:
					textview_info.setText(getString(R.string.login_line_endsession));
					break;
				default:
					// An unrecognized code counts as no result, so onResume shows the quit-login
					// text.
					intentresult = false;
					break;
			}
		}
		else if(requestCode == AUTHORIZEREQUESTCODE)
		{
			if(resultCode == RESULT_OK)
			{
				// AuthorizeActivity put this extra as a boolean and it comes back boxed; its later
				// button returns RESULT_CANCELED, which skips this block.
				boolean author = (Boolean)data.getSerializableExtra("Author");
				if(author == true)
				{
					authorize = true;
					
					String title = getString(R.string.authorize_success_title);
					String msg = getString(R.string.authorize_success_msg);
					String button = getString(R.string.authorize_button);
					
					myDialog.ShowDialog(title, msg, button, null, null, null, null, null, dialogWidth);
				}
			}
		}
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs right after onActivityResult when returning from MainActivity. It shows the quit
		// text only for a login without a recognized result, then clears loginsuccess so the text
		// appears once.
		if(loginsuccess == true && intentresult != true)
		{
			textview_info.setText(getString(R.string.login_quit_login));
			loginsuccess = false;
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(mToast != null)
		{
			mToast.cancel();
		}
		
		if(myDialog != null)
		{
			if(myDialog.dialogIsShowing() == true)
			{
				myDialog.dialogCancel();
			}
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// The form is saved first because the process is ended below.
		CheckRecordLoginInfo();
		
		LibChatNative.close();
		
		// Ends the process, stopping any remaining threads of the app.
		System.exit(0);
	}
	
	private void InitHandler()
	{
		// A Handler created without a looper binds to the creating thread's looper, the UI thread
		// here, so handleMessage may update views.
		handler = new Handler(){
        	@Override
        	public void handleMessage(Message msg)
        	{
        		super.handleMessage(msg);
        		
        		
        		// Every message re-enables login, because the button was disabled when the request
        		// began.
        		button_login.setEnabled(true);
        		
        		switch (msg.what) 
        		{
					case RTMPStatus.VALUEISNULL:
						textview_info.setText(getString(R.string.login_error_joingroup));
						break;
					case RTMPStatus.CONNECTERROR:
						textview_info.setText(getString(R.string.login_error_joingroup));
						break;
					case RTMPStatus.SENDPACKETERROR:
						textview_info.setText(getString(R.string.login_error_joingroup));
						break;
					case RTMPStatus.REQUESTSUCCESS:
					{
						// Only a successful join opens MainActivity, carrying the parsed LoginInfo
						// and the authorization flag.
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						intent.putExtra("LoginInfo", info);
						intent.putExtra("Authorize", authorize);
						
						startActivityForResult(intent, REQUSET);
						
						loginsuccess = true;
						intentresult = false;
						
						textview_info.setText(getString(R.string.login_login_success));
						break;
					}
					case RTMPStatus.REQUESTERROR_GROUPISEXIST:
						textview_info.setText(getString(R.string.login_error_joingroup));
						break;
					case RTMPStatus.REQUESTERROR_NOTGROUP:
						textview_info.setText(getString(R.string.login_error_group_null));
						break;
					case RTMPStatus.REQUESTERROR_NULL:
						textview_info.setText(getString(R.string.login_error_joingroup));
						break;
					case RTMPStatus.RECONNECTERROR:
						textview_info.setText(getString(R.string.main_not_peer));
						break;
					default:
						break;
				}
        	}
        };
	}
	
	/**
	 * Saves the form to LOGININFO. The remember flag is always saved; the address only when
	 * non-empty, so clearing the field keeps the last one. The typed user name and password are
	 * saved when remembering, otherwise empty strings. Called after each login request and in
	 * onDestroy.
	 */
	private void CheckRecordLoginInfo()
	{
		if(sp == null)
		{
			sp = this.getSharedPreferences("LOGININFO", MODE_PRIVATE);
		}
		
		boolean record = false;
		if(checkBox_record.isChecked() == true)
        {
        	record = true;
        }
		
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("ISRECORD", record);
		
		address = editText_url.getText().toString().trim();
		if(address != null && address.isEmpty() == false)
        {
        	ed.putString("ADDRESS", address);
        }

		if(record == true)
		{
			userName = editText_username.getText().toString().trim();
			passWord = editText_password.getText().toString().trim();
			
			if(userName != null)
	        {
	        	ed.putString("USERNAME", userName);
	        }
			
			if(passWord != null)
	        {
	        	ed.putString("PASSWORD", passWord);
	        }
		}
		else
		{
			// Empty strings make onCreate's isEmpty checks leave the fields blank.
			ed.putString("USERNAME", "");
        	ed.putString("PASSWORD", "");
		}
		
		// commit writes synchronously, which matters in onDestroy because the process exits right
		// after.
		ed.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//点击返回键
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			exitByTwoClick();
		}
		return false;
	}
	
 	/**
 	 * The first back press arms a two-second window and shows a hint; a second press inside that
 	 * window finishes the activity.
 	 */
 	private void exitByTwoClick()
 	{
 		if(isExit == false)
 		{
 			isExit = true;
 			showToast(getString(R.string.login_quit));
 			final Timer tExit = new Timer(); 
 			// After 2000 ms the timer thread clears the flag and cancels its Timer, so the thread
 			// ends.
 			tExit.schedule(new TimerTask()
 			{
	            @Override
	            public void run() 
	            {  
	            	isExit = false;
	            	tExit.cancel();
	            }
            }, 2000); 
 		}
 		else
 		{
 			finish();
 		}
 	}
 	
 	private void showToast(String msg)
 	{
 		// Cancels the previous toast, so repeated presses replace messages instead of queuing
 		// them.
 		if(mToast!=null)
 		{	
 			mToast.cancel(); 
 		}
 		mToast = Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT);
 		mToast.show(); 
 	}
	
	/**
	 * Performs the HTTP login off the UI thread; doInBackground returns the reply text or null,
	 * and onPostExecute handles it on the UI thread.
	 */
	class MyAsyncTask extends AsyncTask<String, Void, String>
    {

		@Override
		protected String doInBackground(String... params) 
		{
			String result = null;
			
			int slen = params.length;
			// Fewer than three arguments, or any null argument, give null, and onPostExecute then
			// shows the URL error.
			if(slen < 3)
			{
				return result;
			}
			
			String address = params[0];
			String username = params[1];
			String pass = params[2];
			if(address == null || username == null || pass == null)
			{
				return result;
			}
			
			HttpURLConnection connection = null;
			try 
			{
				URL url = new URL(address);
				connection = (HttpURLConnection) url.openConnection();
				// A connect that takes longer than 2000 ms fails with an IOException and gives a
				// null result.
				connection.setConnectTimeout(2000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				
				String body = getBody(username, pass);
				byte[] mydata = body.getBytes("utf-8");
				
				// Content-Length is the byte count of the UTF-8 encoded body.
				connection.setRequestProperty("Content-Length", String.valueOf(mydata.length));
				
				connection.connect();
				
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(mydata,0,mydata.length);
				
				// Any status other than 200 leaves the result null.
				int responseCode = connection.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					ByteArrayOutputStream myoutputByteBuffer = new ByteArrayOutputStream();
					byte[] mybyte = new byte[1024];
					InputStream myinputstream = connection.getInputStream();
					if(myinputstream != null)
					{
						int mylen = -1;
						// Reads 1024-byte chunks until end of stream and decodes the whole body
						// once, so a multi-byte character split across chunks still decodes
						// intact.
						while((mylen = myinputstream.read(mybyte)) != -1)
						{
							myoutputByteBuffer.write(mybyte, 0, mylen);
						}
						result = new String(myoutputByteBuffer.toByteArray(), "utf-8");
					}
				}
			}
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Disconnects on every path, including after exceptions.
				if(connection != null)
				{
					connection.disconnect();
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			
			// Saves the form before the reply is checked, whether or not the request succeeded.
			CheckRecordLoginInfo();

			if(result != null)
			{
				CheckResult(result);
			}
			else
			{
				textview_info.setText(getString(R.string.login_network_url_error));
				button_login.setEnabled(true);
			}
		}
    	
    }
	
	/**
	 * Builds the form body: the name is URL-encoded and the DES.getmd5 value is appended
	 * unencoded, or NULL when it returns null. For example, the name a b gives account=a+b&passwd=
	 * followed by the hash, then &auth=2.
	 */
	private String getBody(String name, String pass) throws UnsupportedEncodingException
	{
		StringBuilder builder = new StringBuilder();
		builder.append("account=");
		builder.append(URLEncoder.encode(name, "utf-8"));
		builder.append("&passwd=");
		
		String nextpass = DES.getmd5(pass);
		if(nextpass != null)
		{
			builder.append(nextpass);
		}
		else
		{
			builder.append("NULL");
		}
		
		builder.append("&auth=2");
		
		return builder.toString();
	}
	
	/**
	 * Result 0 shows the server's reason, 1 extracts the server address, course ids and the user's
	 * own id and starts GroupJoinThread, and other values are shown raw. Every failure path
	 * re-enables the login button; the success path leaves it disabled until the handler receives
	 * a status.
	 */
	private void CheckResult(String result)
	{
		String resultvalue = getSubString(result, "<result>", "</result>");
		if(resultvalue == null)
		{
			textview_info.setText(getString(R.string.login_error_rtmpmsg_null));
			button_login.setEnabled(true);
			return;
		}
		
		// The tag content must be a decimal integer; otherwise Integer.valueOf throws
		// NumberFormatException.
		int value = Integer.valueOf(resultvalue);
		if(value == 0)
		{
			String reason = getSubString(result, "<reason>", "</reason>");
			if(reason == null)
			{
				textview_info.setText(getString(R.string.login_error_rtmpmsg_null));
				button_login.setEnabled(true);
			}
			else
			{
				textview_info.setText(reason);
				button_login.setEnabled(true);
			}
		}
		else if(value == 1)
		{
			String address = getSubString(result, "<address>", "</address>");
			if(address == null)
			{
				textview_info.setText(getString(R.string.login_error_rtmpmsg_null));
				button_login.setEnabled(true);
				return;
			}
			
			String activityvalue = getSubString(result, "<course>", "</course>");
			if(activityvalue == null)
			{
				textview_info.setText(getString(R.string.login_error_rtmpmsg_null));
				button_login.setEnabled(true);
				return;
			}
			
			// id is searched within the course block here and within myinfo below, because
			// getSubString returns the first match in the text it is given.
			String activityID = getSubString(activityvalue, "<id>", "</id>");
			if(activityID == null)
			{
				textview_info.setText(getString(R.string.login_error_rtmpmsg_null));
				button_login.setEnabled(true);
				return;
			}
			
			String operatorid = getSubString(activityvalue, "<teacher_id>", "</teacher_id>");
			if(operatorid == null)
			{
				textview_info.setText(getString(R.string.login_error_rtmpmsg_null));
				button_login.setEnabled(true);
				return;
			}
			
			String master_id = getSubString(activityvalue, "<caster_id>", "</caster_id>");
			if(master_id == null)
			{
				textview_info.setText(getString(R.string.login_error_rtmpmsg_null));
				button_login.setEnabled(true);
				return;
			}
			
			String myinfo = getSubString(result, "<myinfo>", "</myinfo>");
			if(myinfo == null)
			{
				textview_info.setText(getString(R.string.login_error_rtmpmsg_null));
				button_login.setEnabled(true);
				return;
			}
			
			String myid = getSubString(myinfo, "<id>", "</id>");
			if(myid == null)
			{
				textview_info.setText(getString(R.string.login_error_rtmpmsg_null));
				button_login.setEnabled(true);
				return;
			}
			
			// Joins the course id and the user's own id; for example, 12 and 7 give 12_7.
			String peer_id = activityID+"_"+myid;
			
			info = new LoginInfo(address, peer_id, activityID, operatorid, master_id, myid, null);
			
			// The thread reports back through handler, which re-enables the button.
			GroupJoinThread jointhread = new GroupJoinThread(info, handler);
			jointhread.start();
		}
		else
		{
			textview_info.setText("result:"+resultvalue);
			button_login.setEnabled(true);
		}
	}
	
	/**
	 * Returns the text between the first occurrence of startStr and the first occurrence of endStr
	 * in form, or null. Example: form "[a]x[/a]" with startStr "[a]" and endStr "[/a]" gives start
	 * 0+3=3 and end 4, so "x". Empty content, as in "[a][/a]", gives 3 and 3 and returns null.
	 */
	private String getSubString(String form, String startStr, String endStr)
	{
		String s = null;
		if(form == null || (startStr == null && endStr == null)){
			return s;
		}
		
		if(startStr != null){
			int startstr = form.indexOf(startStr);
			if(startstr < 0){
				return s;
			}
			
			if(endStr != null){
				// endStr is searched from the start of form, so an endStr that occurs before
				// startStr ends also yields null.
				int endstr = form.indexOf(endStr);
				if(endstr < 0){
					return s;
				}else{
					startstr += startStr.length();
					if(startstr < endstr){
						s = form.substring(startstr, endstr);
					}
				}
			}else{
				// Without endStr, returns everything after startStr, or null if nothing follows
				// it.
				startstr += startStr.length();
				if(startstr < form.length()){
					s = form.substring(startstr);
				}
			}
		}else{
			// Without startStr, returns the prefix before endStr; a match at index 0 yields null.
			int endstr = form.indexOf(endStr);
			if(endstr > 0){
				s = form.substring(0, endstr);
			}
		}
		
		return s;
	}
	
	/**
	 * Sets authorize only when the stored KEY equals the code rederived from this device: MAC
	 * without colons, upper-cased, through DES.getmd5, cut to 16 characters and through
	 * DES.encode. This is the same chain AuthorizeActivity uses. A missing key, an unreadable MAC,
	 * a hash shorter than 16 characters or an exception leaves authorize false.
	 */
	private void judgmentAuthorize()
    {
    	if(authorizeSP == null)
    	{
    		authorizeSP = this.getSharedPreferences("AUTHORIZE", MODE_PRIVATE);
    	}
		String key = authorizeSP.getString("KEY", null);
		if(key != null)
		{
			WifiManager locmanager = (WifiManager) this.getSystemService(WIFI_SERVICE);
			WifiInfo info = (locmanager == null) ? null : locmanager.getConnectionInfo();
			if(info != null)
			{
				String fistmac = info.getMacAddress();
				if(fistmac != null)
				{
					String mac;
					if(fistmac.contains(":") == true)
					{
						mac = fistmac.replace(":", "");
					}
					else
					{
						mac = fistmac;
					}
					
					if(mac != null)
					{
						String mac_s = mac.toUpperCase().trim();
						String md5 = DES.getmd5(mac_s);
						if(md5.length() >= 16)
						{
							String cutmd5 = md5.substring(0, 16).trim();
							String encoding;
							try
							{
								encoding = DES.encode(cutmd5).trim();
								if(key.equals(encoding) == true)
								{
									authorize = true;
								}
							} 
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
    }
	
}
