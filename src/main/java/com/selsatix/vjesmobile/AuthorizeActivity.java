/*
 * Shows a code derived from this device and checks an authorization code the user enters against
 * it. onCreate reads the Wi-Fi MAC address, removes colons, upper-cases it, passes it through
 * DES.getmd5 and keeps the first 16 characters as the device code. The copy and paste buttons move
 * text between the clipboard and the two fields. On authorize, DES.encode of the device code must
 * equal the entered text. A match is saved under KEY in the AUTHORIZE preferences, and the
 * activity returns RESULT_OK with Author set to true.
 */
package com.selsatix.vjesmobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.selsatix.vjesmobile.utils.DES;
import com.selsatix.vjesmobile.utils.WhiteDialog;

/**
 * 授权界面
 */
public class AuthorizeActivity extends Activity implements View.OnClickListener{

	private EditText edittext_encoding;
	private EditText edittext_authorize;
	private Button button_copy;
	private Button button_paste;
	private Button button_authorize;
	private Button button_later;
	
	/**
	 * The device code shown to the user and fed to DES.encode on authorize; it stays null when no
	 * MAC address could be read, and then every authorize attempt fails.
	 */
	private String md5;
	private String authorize;
	/**
	 * The colon-free, upper-cased MAC; it stays null if Wi-Fi info or its MAC is unavailable.
	 */
	private String mac_s;
	
	/**
	 * Fetched by the first copy or paste click and reused by later clicks.
	 */
	private ClipboardManager cm;
	
	private WhiteDialog myDialog;
	/**
	 * Replaced in onCreate by 250 density-independent pixels converted to physical pixels.
	 */
	private int dialogWidth = 600;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_authorize);
        
        edittext_encoding = (EditText) this.findViewById(R.id.edittext_encoding);
        edittext_authorize = (EditText) this.findViewById(R.id.edittext_authorize);
        button_copy = (Button) this.findViewById(R.id.button_copy);
        button_paste = (Button) this.findViewById(R.id.button_stick);
        button_authorize = (Button) this.findViewById(R.id.button_authorize);
        button_later = (Button) this.findViewById(R.id.button_later);
        
        button_copy.setOnClickListener(this);
        button_paste.setOnClickListener(this);
        button_authorize.setOnClickListener(this);
        button_later.setOnClickListener(this);
        
        WifiManager locmanager = (WifiManager) this.getSystemService(WIFI_SERVICE);
        WifiInfo info = (locmanager == null) ? null : locmanager.getConnectionInfo();
        if(info != null){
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
	        		 mac_s = mac.toUpperCase().trim();
	        	}
        	}
        }
        
        if(mac_s != null)
        {
	        String str = DES.getmd5(mac_s);
	        if(str != null)
	        {
	        	// Only the first 16 characters form the device code, so LoginActivity cuts its own
	        	// DES.getmd5 result the same way for the stored key to match.
	        	md5 = str.substring(0, 16).trim();
	        	edittext_encoding.setText(md5);
	        }
        }
        
        myDialog = new WhiteDialog(this);
     	float appscale = this.getResources().getDisplayMetrics().density;
        // Rounds 250 dp to the nearest pixel: with density 2.75, 687.5 + 0.5 truncates to 688.
        dialogWidth = (int) (250*appscale + 0.5f);
    }

	@Override
	public void onClick(View v) {
		if(v == button_copy)
		{
			String copytext = edittext_encoding.getText().toString().trim();
			if(copytext != null)
			{
		    	// Kept in the field so a later paste click reuses the same manager.
		    	cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	    		ClipData myClip = ClipData.newPlainText("test", copytext);
	    		cm.setPrimaryClip(myClip);
	    		myDialog.ShowDialog(getString(R.string.authorize_copy_title), getString(R.string.authorize_copy_msg), 
	    				getString(R.string.authorize_button), null, null, null, null, null, dialogWidth);
			}
		}
		else if(v == button_paste)
		{
			if(cm == null)
	    	{
	    		cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	    	}
			ClipData clip = cm.getPrimaryClip();
			if(clip != null)
			{
				// Only the first clip item is read; getText is null for an item without text, such
				// as a bare URI, and then the field is left unchanged.
				ClipData.Item pasteitem = clip.getItemAt(0);
				if(pasteitem != null)
				{
					CharSequence pasteinfo = pasteitem.getText();
					if(pasteinfo != null)
					{
						String pastestr = pasteinfo.toString().trim();
						if(pastestr != null)
						{
							edittext_authorize.setText(pastestr);
						}
					}
				}
			}
		}
		else if(v == button_authorize)
		{
			authorize = edittext_authorize.getText().toString().trim();
			// md5 is null when no MAC was available at startup, so authorization cannot succeed in
			// that case.
			if(authorize == null || md5 == null)
			{
				myDialog.ShowDialog(getString(R.string.authorize_fail_title), getString(R.string.authorize_fail_msg), 
						getString(R.string.authorize_button), null, null, null, null, null, dialogWidth);
			}
			else
			{
				try {
					// Recomputes the expected code from the device code; the entered text must
					// match it exactly after trimming.
					String myauthorize = DES.encode(md5).trim();
					if(myauthorize.equals(authorize) == true)
					{
						// Persisting the accepted code lets LoginActivity.judgmentAuthorize accept
						// this device on later starts, as long as the MAC-derived code still
						// matches.
						SharedPreferences sp = getSharedPreferences("AUTHORIZE", MODE_PRIVATE);
						SharedPreferences.Editor ed = sp.edit();
						ed.putString("KEY", authorize);
						ed.commit();
						
						Intent intent = new Intent();
						// LoginActivity reads this flag with getSerializableExtra and then marks
						// itself authorized.
						intent.putExtra("Author", true);
						setResult(RESULT_OK, intent);
						finish();
					}
					else
					{
						myDialog.ShowDialog(getString(R.string.authorize_fail_title), getString(R.string.authorize_fail_msg), 
								getString(R.string.authorize_button), null, null, null, null, null, dialogWidth);
					}
				} catch (Exception e) {
					// An exception from DES.encode is reported with the same dialog as a mismatch.
					e.printStackTrace();
					
					myDialog.ShowDialog(getString(R.string.authorize_fail_title), getString(R.string.authorize_fail_msg), 
							getString(R.string.authorize_button), null, null, null, null, null, dialogWidth);
				}
			}

		}
		else if(v == button_later)
		{
			// Finishes without setResult, so the caller receives RESULT_CANCELED and stays
			// unauthorized.
			finish();
		} 
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(myDialog != null)
		{
			// Cancels a dialog that is still showing when the activity stops, for example after
			// finish or when switching away.
			if(myDialog.dialogIsShowing() == true)
			{
				myDialog.dialogCancel();
			}
		}
	}
    
}
