/*
 * Runs a live session from one handler on the main thread. onCreate starts the VJRCMobile push
 * from the first stored settings page, and also starts a packet reader, a test-message sender and
 * a player for the teacher's stream. VJRCMobile, the reader and the sender report back through
 * handler. Once a second, statusRunnable reads the encoder's status and connection, shows them,
 * and starts the push again when restartPush is set and the push is unconnected. Group commands
 * and the settings screen both go through changePush, which sets restartPush after a size change.
 * Every exit passes through release, which acts only once.
 */
package com.selsatix.vjesmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.vjrcmobile.jni.LibChatNative;
import com.selsatix.vjesmobile.entity.KeyAndValue;
import com.selsatix.vjesmobile.entity.LoginInfo;
import com.selsatix.vjesmobile.entity.RTMPStatus;
import com.selsatix.vjesmobile.entity.SettingInfo;
import com.selsatix.vjesmobile.entity.VJEncoderResolution;
import com.selsatix.vjesmobile.entity.VJEncoderStatus;
import com.selsatix.vjesmobile.thread.IjkplayerThread;
import com.selsatix.vjesmobile.thread.ReadPacketThread;
import com.selsatix.vjesmobile.thread.SendRTMPMessageThread;
import com.selsatix.vjesmobile.thread.SendTestMessageThread;
import com.selsatix.vjesmobile.utils.SendPacketMessage;
import com.selsatix.vjesmobile.utils.WhiteDialog;

import java.util.ArrayList;

/**
 * 主界面: pushes the camera live, keeps the course group's connection and plays the teacher's
 * video. It ends with RESULT_OK and "MainResult": QUITLOGIN, KICKOUT, ENDSESSION or NOTAUTHORIZE,
 * when the trial is over.
 */
public class MainActivity extends Activity implements View.OnClickListener
{
	/**
	 * Request code that onActivityResult matches to pick out the settings screen's answer.
	 */
	private final int SETTINGREQUEST = 1;
	/**
	 * Ten minutes in ms, 10 * 60 * 1000 = 600000; an unauthorized login is closed with
	 * NOTAUTHORIZE after this long.
	 */
	private final long TRIALTIME = 10 * 60 * 1000;

	/**
	 * Read from the intent in onCreate; its address and ids build both RTMP URLs and the speak
	 * messages.
	 */
	private LoginInfo info;
	private VJRCMobile vjrcMobile;
	private ReadPacketThread readPacketThread;
	private SendTestMessageThread sendTestMessageThread;
	private IjkplayerThread ijkplayerThread;

	private Button button_switching;
	private Button button_setting;
	private CheckBox checkbox_flash;
	private CheckBox checkbox_mute;
	private CheckBox checkbox_requestspeak;
	private TextView textview_connection;
	private TextView textview_server;

	private Handler handler;
	private WhiteDialog myDialog;
	/**
	 * Replaced in onCreate by 250 dp in pixels, so 600 only holds until then.
	 */
	private int dialogWidth = 600;
	/** The push is started again once the last one has ended. */
	private boolean restartPush = false;
	/**
	 * Lets finishWithResult and the later onDestroy both call release while the work is done once.
	 */
	private boolean released = false;

	/**
	 * Reposts itself every 1000 ms on handler until release removes it.
	 */
	private final Runnable statusRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			showStatus();
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Posted only when the login is not authorized.
	 */
	private final Runnable trialRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			finishWithResult(RTMPStatus.NOTAUTHORIZE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		info = (LoginInfo) getIntent().getSerializableExtra("LoginInfo");
		// Authorize defaults to false, so a caller that leaves it out gets the trial timer.
		boolean authorize = getIntent().getBooleanExtra("Authorize", false);

		button_switching = (Button) findViewById(R.id.button_switching);
		button_setting = (Button) findViewById(R.id.button_setting);
		checkbox_flash = (CheckBox) findViewById(R.id.checkbox_flash);
		checkbox_mute = (CheckBox) findViewById(R.id.checkbox_mute);
		checkbox_requestspeak = (CheckBox) findViewById(R.id.checkbox_requestspeak);
		textview_connection = (TextView) findViewById(R.id.textview_connection);
		textview_server = (TextView) findViewById(R.id.textview_server);
		button_switching.setOnClickListener(this);
		button_setting.setOnClickListener(this);
		checkbox_flash.setOnClickListener(this);
		checkbox_mute.setOnClickListener(this);
		checkbox_requestspeak.setOnClickListener(this);
		textview_server.setText(getString(R.string.main_network));

		myDialog = new WhiteDialog(this);
		// Converts 250 dp to pixels with rounding: at density 2.0, 250 * 2.0 + 0.5 = 500.5 gives
		// 500.
		dialogWidth = (int) (250 * getResources().getDisplayMetrics().density + 0.5f);
		// The handler must exist before VJRCMobile and the threads below, which are all given it.
		InitHandler();

		SurfaceView surfaceView = new SurfaceView(this);
		((FrameLayout) findViewById(R.id.framelayoyt_mainsurfaceview)).addView(surfaceView);
		// The first page holds the normal push settings; the second page is used only between
		// AgreeConnect and EndConnect.
		SettingInfo setting = readSetting("SETINFOONE");
		vjrcMobile = VJRCMobile.getInstance(this, surfaceView);
		vjrcMobile.Init(setting.getWidth(), setting.getHeight(), setting.getBitrate(), setting.getFrameinterval(),
				setting.getFramerate(), setting.getSampleRateInHz(),
				"rtmp://" + info.getAddress() + "/live/" + info.getPeer_id(), 0, 0, handler);

		readPacketThread = new ReadPacketThread(handler);
		readPacketThread.start();
		sendTestMessageThread = new SendTestMessageThread(handler, SendPacketMessage.getInstanse(), info);
		sendTestMessageThread.start();
		// The teacher's stream is named activity id, underscore, operator id (activity 7 and
		// operator 3 give live/7_3), the same name speak requests use as remotePeerId.
		ijkplayerThread = new IjkplayerThread(this, (SurfaceView) findViewById(R.id.surfaceview_min),
				(ProgressBar) findViewById(R.id.progressbar_teachertips),
				"rtmp://" + info.getAddress() + "/live/" + info.getActivityID() + "_" + info.getOperatorID());
		ijkplayerThread.start();

		// The first status check runs one second after start.
		handler.postDelayed(statusRunnable, 1000);
		if (!authorize)
		{
			handler.postDelayed(trialRunnable, TRIALTIME);
		}
	}

	private void InitHandler()
	{
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
					case 1: // VJRCMobile: the surface is ready; a push already going on goes on
						if (vjrcMobile.getRtmpConnection() == VJEncoderStatus.RTMP_UNCONNECTED)
						{
							vjrcMobile.startPlugFlow();
						}
						break;
					case RTMPStatus.SENDPACKETERROR: // SendRTMPMessageThread
						showToast(getString(R.string.main_rtmpconnection_fail));
						break;
					// The teacher has left, so the pending speak request is dropped and the
					// checkbox is reset to match.
					case RTMPStatus.REQUESTERROR_NOTPEER: // ReadPacketThread
						showToast(getString(R.string.main_teacher_out));
						checkbox_requestspeak.setChecked(false);
						// Clears the flag the test-message thread reads, in step with the
						// unchecked box.
						sendTestMessageThread.requestConnect = false;
						break;
					// msg.obj carries the text of a group message.
					case RTMPStatus.READ_MESSAGE:
						onGroupMessage((String) msg.obj);
						break;
					// The three reconnect statuses only change the server label; the push is not
					// touched.
					case RTMPStatus.RECONNECTERROR:
						textview_server.setText(getString(R.string.main_noserver));
						break;
					case RTMPStatus.RECONNECTSUCCESS:
						textview_server.setText(getString(R.string.main_network));
						break;
					case RTMPStatus.RECONNECTING:
						textview_server.setText(getString(R.string.main_group_join));
						break;
					default:
						break;
				}
			}
		};
	}

	private void onGroupMessage(String message)
	{
		// Only the first CRLF-separated line is the command; an empty message gives an empty
		// command, which like any unknown command matches nothing.
		String command = message.split("\r\n")[0];
		if (command.equals("KickOut"))
		{
			finishWithResult(RTMPStatus.KICKOUT);
		}
		else if (command.equals("EndSession"))
		{
			finishWithResult(RTMPStatus.ENDSESSION);
		}
		else if (command.equals("AgreeConnect"))
		{
			// After this prompt the push moves to the second settings page; EndConnect moves it
			// back to the first.
			myDialog.ShowDialog(getString(R.string.main_interactive_title), getString(R.string.main_interactive_msg),
					getString(R.string.main_ok), null, null, null, null, null, dialogWidth);
			changePush(readSetting("SETINFOTWO"));
		}
		else if (command.equals("EndConnect"))
		{
			showToast(getString(R.string.main_interactive_end));
			checkbox_requestspeak.setChecked(false);
			sendTestMessageThread.requestConnect = false;
			changePush(readSetting("SETINFOONE"));
		}
	}

	/**
	 * The values the settings screen stores for one page, or its defaults.
	 */
	private SettingInfo readSetting(String name)
	{
		// Starts from the SettingInfo defaults, so each key missing from the preferences keeps its
		// default value.
		SettingInfo setting = new SettingInfo();
		// The preference file is named after the page, SETINFOONE or SETINFOTWO here.
		SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
		setting.setWidth(sp.getInt("WIDTH_KEY", setting.getWidth()));
		setting.setHeight(sp.getInt("HEIGHT_KEY", setting.getHeight()));
		setting.setFrameinterval(sp.getInt("FRAMEINTERVAL_KEY", setting.getFrameinterval()));
		setting.setBitrate(sp.getInt("BITRATE_KEY", setting.getBitrate()));
		setting.setFramerate(sp.getInt("FRAMERATE_KEY", setting.getFramerate()));
		setting.setSampleRateInHz(sp.getInt("SAMPLERATE_KEY", setting.getSampleRateInHz()));
		return setting;
	}

	/**
	 * Moves the push to these settings; a new size needs the push started again.
	 */
	private void changePush(SettingInfo setting)
	{
		// The size is compared as VJRCMobile reports it before and after ChangeInfo, not with the
		// asked size, and only a width or height change forces a restart.
		VJEncoderResolution old = vjrcMobile.getResolution();
		vjrcMobile.ChangeInfo(setting.getWidth(), setting.getHeight(), setting.getBitrate(), setting.getFrameinterval(),
				setting.getFramerate(), setting.getSampleRateInHz(), null);
		VJEncoderResolution now = vjrcMobile.getResolution();
		if (old.getWidth() != now.getWidth() || old.getHeight() != now.getHeight())
		{
			// The push is only stopped here; showStatus starts it again once the connection reads
			// unconnected, so going from 1280x720 to 640x480 stops it and a later tick restarts
			// it.
			vjrcMobile.stopPlugFlow();
			restartPush = true;
		}
	}

	private void showStatus()
	{
		// Each tick shows a toast or dialog for the status VJRCMobile reports at that moment.
		switch (vjrcMobile.getStatus())
		{
			case VJEncoderStatus.RTMPCONNECTEDERROR:
				myDialog.ShowDialog(getString(R.string.main_rtmpconnect_error_title),
						getString(R.string.main_rtmpconnect_error_message), getString(R.string.main_cancle), null,
						null, null, getString(R.string.main_again), new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								myDialog.dialogCancel();
								// Retry only marks the restart; the next tick with an unconnected
								// push starts it.
								restartPush = true;
							}
						}, dialogWidth);
				break;
			case VJEncoderStatus.RESOLUTIONCHANGE:
				showToast(getString(R.string.main_resolution_change));
				// A resolution change also asks for a restart at the next unconnected tick.
				restartPush = true;
				break;
			case VJEncoderStatus.VIDEOENCODERERROR:
				showToast(getString(R.string.main_videoencoder_fail));
				break;
			case VJEncoderStatus.AUDIOENCODERERROR:
				showToast(getString(R.string.main_audioencoder_fail));
				break;
			case VJEncoderStatus.NETWORKERROR:
				showToast(getString(R.string.main_nonetwork));
				break;
			case VJEncoderStatus.UNSUPPORT_VIDEOENCODER:
				showToast(getString(R.string.main_videoencoder_unsupport));
				break;
			case VJEncoderStatus.VIDEOENCODER_INITERROR:
				showToast(getString(R.string.main_videoencoder_initerror));
				break;
			default:
				break;
		}
		int connection = vjrcMobile.getRtmpConnection();
		// restartPush is cleared before starting, so one request starts the push once; while still
		// connected, the flag waits for a later tick.
		if (restartPush && connection == VJEncoderStatus.RTMP_UNCONNECTED)
		{
			restartPush = false;
			vjrcMobile.startPlugFlow();
			// Read again so the label shows the state right after the start.
			connection = vjrcMobile.getRtmpConnection();
		}
		if (connection == VJEncoderStatus.RTMP_CONNECTED)
		{
			textview_connection.setText(getString(R.string.main_connection));
		}
		else if (connection == VJEncoderStatus.RTMP_CONNECTING)
		{
			textview_connection.setText(getString(R.string.main_connecting));
		}
		else
		{
			textview_connection.setText(getString(R.string.main_noconnection));
		}
		// Set again on every tick, so the checkbox follows a camera switch.
		checkbox_flash.setEnabled(vjrcMobile.getSupportFlashLight());
	}

	@Override
	public void onClick(View v)
	{
		if (v == button_switching)
		{
			// On failure the status tells a device with one camera apart from one with none.
			if (!vjrcMobile.SwitchingCamera())
			{
				showToast(getString(vjrcMobile.getStatus() == VJEncoderStatus.ONLYONECAMERA ? R.string.main_one_camera : R.string.main_camera_null));
			}
		}
		else if (v == checkbox_flash)
		{
			vjrcMobile.openFlashMode(checkbox_flash.isChecked());
		}
		else if (v == checkbox_mute)
		{
			vjrcMobile.setMute(checkbox_mute.isChecked());
		}
		else if (v == checkbox_requestspeak)
		{
			// isChecked already holds the new state when onClick runs.
			boolean request = checkbox_requestspeak.isChecked();
			ArrayList<KeyAndValue> list = new ArrayList<KeyAndValue>();
			// Addressed to the teacher's peer, named activity id, underscore, operator id.
			list.add(new KeyAndValue("remotePeerId", info.getActivityID() + "_" + info.getOperatorID()));
			// The body lines are the command, the operator id and the user's own id, joined by
			// CRLF, e.g. RequestConnect\r\n3\r\n42.
			list.add(new KeyAndValue("Message", (request ? "RequestConnect" : "CancelConnect") + "\r\n"
					+ info.getOperatorID() + "\r\n" + info.getMyID()));
			// Sent on its own thread; a send failure comes back as SENDPACKETERROR.
			new SendRTMPMessageThread(handler, "NetStreamGroupSendMessage", list, SendPacketMessage.getInstanse()).start();
			sendTestMessageThread.requestConnect = request;
		}
		else if (v == button_setting)
		{
			startActivityForResult(new Intent(this, SettingActivity.class), SETTINGREQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK answer that carries SetInfoOne changes the push; a cancel or a missing extra
		// leaves it as it is.
		if (requestCode == SETTINGREQUEST && resultCode == RESULT_OK && data != null)
		{
			SettingInfo setting = (SettingInfo) data.getSerializableExtra("SetInfoOne");
			if (setting != null)
			{
				changePush(setting);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back never closes the screen directly; it asks first, and only OK finishes with
		// QUITLOGIN.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			myDialog.ShowDialog(getString(R.string.main_quit_tips), null, getString(R.string.main_cancle), null, null,
					null, getString(R.string.main_ok), new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							myDialog.dialogCancel();
							finishWithResult(RTMPStatus.QUITLOGIN);
						}
					}, dialogWidth);
			// Returning true consumes the key, so the default handling does not finish the
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishWithResult(int value)
	{
		Intent intent = new Intent();
		intent.putExtra("MainResult", value);
		setResult(RESULT_OK, intent);
		// Release runs before finish, so the threads and the connection stop at once rather than
		// at destruction.
		release();
		finish();
	}

	/**
	 * Stops the push, the camera, the reader, the heartbeat and the player, and closes the group
	 * connection so that logging in again works.
	 */
	private void release()
	{
		if (released)
		{
			return;
		}
		released = true;
		// The callbacks are removed first, so no status tick or trial end runs against released
		// objects.
		handler.removeCallbacks(statusRunnable);
		handler.removeCallbacks(trialRunnable);
		vjrcMobile.Release();
		// The reader and sender threads are only flagged to stop; release does not join them.
		readPacketThread.flag = false;
		sendTestMessageThread.flag = false;
		ijkplayerThread.EndIjkMediaPlayerThread();
		LibChatNative.close();
		myDialog.dialogCancel();
	}

	@Override
	protected void onDestroy()
	{
		// Covers exits that skip finishWithResult; for the others the released flag makes this
		// call do nothing.
		release();
		super.onDestroy();
	}

	private void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
