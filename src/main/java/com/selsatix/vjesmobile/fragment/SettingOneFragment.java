/*
 * Lets the user view and edit video and audio encoding settings, backed by a SettingInfo object
 * and two SharedPreferences files whose names arrive as fragment arguments. newInstance packs
 * those arguments, and onCreate unpacks them and opens both preference files, so the fragment must
 * be built through newInstance. onCreateView calls InitView, which seeds the settings preferences
 * from SettingInfo on first use, shows the saved values and checks the radio buttons that match
 * them. Picking a video preset refills the text fields. SaveInfo parses the fields back into
 * SettingInfo and preferences, and ResetInfo refills the fields from SettingInfo; both need the
 * view to exist.
 */
package com.selsatix.vjesmobile.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selsatix.vjesmobile.R;
import com.selsatix.vjesmobile.entity.SettingInfo;

public class SettingOneFragment extends Fragment {
	
	/**
	 * The preset sizes stay zero until InitView reads them from the size preferences.
	 */
	private int sdwidth = 0;
	private int sdheight = 0;
	private int hdwidth = 0;
	private int hdheight = 0;
	private int superhdwidth = 0;
	private int superhdheight = 0;
	private int pwidth = 0;
	private int pheight = 0;
	/**
	 * These hold the values last saved in the settings preferences. They are compared against the
	 * presets to decide which video radio starts checked.
	 */
	private int setwidth = 0;
	private int setheight = 0;
	private int setframerate = 0;
	/**
	 * A preset pick reuses this saved frame interval rather than a preset value.
	 */
	private int setframeinterval = 0;
	private int setbitrate = 0;

	private EditText edittext_width;
	private EditText edittext_height;
	private EditText edittext_frameInterval;
	private EditText edittext_bitRate;
	private EditText edittext_frameRate;
	
	private RadioButton radio_videoSD;
	private RadioButton radio_videoHD;
	private RadioButton radio_videoSuperHD;
	private RadioButton radio_videoP;
	private RadioGroup radiogroup_video;
	private RadioGroup radiogroup_audio;
	private RadioButton radio_audio11;
	private RadioButton radio_audio22;
	private RadioButton radio_audio32;
	private RadioButton radio_audio44;
	private RadioButton radio_audio48;
	private SettingInfo setInfo;
	private SharedPreferences sp;
	private SharedPreferences sizesp;
	
	/**
	 * The three argument keys must match the ones onCreate reads back.
	 */
	public static SettingOneFragment newInstance(SettingInfo setinfo,String spinfoname,String spsizename){
        SettingOneFragment f = new SettingOneFragment();        
        Bundle args = new Bundle();
        args.putSerializable("SETTINGINFO", setinfo);
        args.putString("SPINFONAME", spinfoname);
        args.putString("SPSIZENAME", spsizename);
        f.setArguments(args);       
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is null for an instance not made by newInstance, so this line would then
		// throw.
		setInfo = (SettingInfo) getArguments().getSerializable("SETTINGINFO");
		String spinfoname = getArguments().getString("SPINFONAME");
		String spsizename =  getArguments().getString("SPSIZENAME");
		sp = getActivity().getSharedPreferences(spinfoname, Context.MODE_PRIVATE);
		sizesp = getActivity().getSharedPreferences(spsizename, Context.MODE_PRIVATE);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settingone_fragment_layout, null);
		InitView(view);
		return view;
	}
	
	private void InitView(View v){
		this.radiogroup_video = (RadioGroup) v.findViewById(R.id.radiogroup_video);
		this.radiogroup_audio = (RadioGroup) v.findViewById(R.id.radiogroup_audio);
		this.radio_videoSD = (RadioButton) v.findViewById(R.id.radiobutton_video_SD);
		this.radio_videoHD = (RadioButton) v.findViewById(R.id.radiobutton_video_HD);
		this.radio_videoSuperHD = (RadioButton) v.findViewById(R.id.radiobutton_video_SUPERHD);
		this.radio_videoP = (RadioButton) v.findViewById(R.id.radiobutton_video_1080P);
		this.radio_audio11 = (RadioButton) v.findViewById(R.id.radiobutton_audio_11Hz);
		this.radio_audio22 = (RadioButton) v.findViewById(R.id.radiobutton_audio_22Hz);
		this.radio_audio32 = (RadioButton) v.findViewById(R.id.radiobutton_audio_32Hz);
		this.radio_audio44 = (RadioButton) v.findViewById(R.id.radiobutton_audio_44Hz);
		this.radio_audio48 = (RadioButton) v.findViewById(R.id.radiobutton_audio_48Hz);
        this.edittext_width = (EditText) v.findViewById(R.id.edittext_width);
        this.edittext_height = (EditText) v.findViewById(R.id.edittext_height);
        this.edittext_frameInterval = (EditText) v.findViewById(R.id.edittext_zhenjiange);
        this.edittext_bitRate = (EditText) v.findViewById(R.id.edittext_rate);
        this.edittext_frameRate = (EditText) v.findViewById(R.id.edittext_framerate);
        // The listener is registered before the saved state is applied, so the setChecked calls
        // near the end of this method also trigger it and overwrite the fields just filled.
        radiogroup_video.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {					
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radiobutton_video_SD:
					// With the default size preferences, SD fills in 320x240 at a bitrate of 300,
					// keeping the saved frame interval and taking the frame rate from setInfo.
					setEditTextValue(sdwidth, sdheight, setframeinterval, 300, setInfo.getFramerate());
					break;
                case R.id.radiobutton_video_HD:	
                	setEditTextValue(hdwidth, hdheight, setframeinterval, 600, setInfo.getFramerate());
					break;
                case R.id.radiobutton_video_SUPERHD:	
                	// Unlike the other presets, SuperHD takes its bitrate from setInfo instead of
                	// a fixed number.
                	setEditTextValue(superhdwidth, superhdheight, setframeinterval, setInfo.getBitrate(), setInfo.getFramerate());
					break;
                case R.id.radiobutton_video_1080P:	
                	setEditTextValue(pwidth, pheight, setframeinterval, 4000, setInfo.getFramerate());
                    break;
                default:
                	break;
				}
			}
		});
        // A width of zero means nothing has been saved yet, so all six keys are first written from
        // setInfo. After this, the defaults below apply only if setInfo itself held zero.
        int wid = sp.getInt("WIDTH_KEY", 0);
        if(wid == 0){
        	SharedPreferences.Editor editor = sp.edit();
        	editor.putInt("WIDTH_KEY", setInfo.getWidth());
        	editor.putInt("HEIGHT_KEY", setInfo.getHeight());
        	editor.putInt("FRAMEINTERVAL_KEY", setInfo.getFrameinterval());
        	editor.putInt("BITRATE_KEY", setInfo.getBitrate());
        	editor.putInt("FRAMERATE_KEY", setInfo.getFramerate());
        	editor.putInt("SAMPLERATE_KEY", setInfo.getSampleRateInHz());
			editor.commit();		
        }       
        int sample = sp.getInt("SAMPLERATE_KEY", 44100);
        setwidth = sp.getInt("WIDTH_KEY", 1280);
        setheight = sp.getInt("HEIGHT_KEY", 720);
        setframerate = sp.getInt("FRAMERATE_KEY", 25);
        setbitrate = sp.getInt("BITRATE_KEY", 2000);
        setframeinterval = sp.getInt("FRAMEINTERVAL_KEY", 25);
        
        // A sample rate outside these five values leaves the audio group as the layout sets it.
        if(sample == 44100){
    		radio_audio44.setChecked(true);
    	}else if(sample == 11025){
    		radio_audio11.setChecked(true);
    	}else if(sample ==22050){
    		radio_audio22.setChecked(true);
    	}else if(sample ==32000){
    		radio_audio32.setChecked(true);
    	}else if(sample ==48000){
    		radio_audio48.setChecked(true);
    	}
        
        //将保存的设置值显示在对应的控件上
		setEditTextValue(sp.getInt("WIDTH_KEY", 1280), 
				    		sp.getInt("HEIGHT_KEY", 720), 
				    		sp.getInt("FRAMEINTERVAL_KEY", 25), 
				    		sp.getInt("BITRATE_KEY", 2000), 
				    		sp.getInt("FRAMERATE_KEY", 25));
		// The preset sizes must be loaded before the preset match below, and before any listener
		// call, which reads them.
		sdwidth = sizesp.getInt("SDWIDTH_KEY", 320);
		sdheight = sizesp.getInt("SDHEIGHT_KEY", 240);
		hdwidth = sizesp.getInt("HDWIDTH_KEY", 640);
		hdheight = sizesp.getInt("HDHEIGHT_KEY", 480);
		superhdwidth = sizesp.getInt("SUPERHDWIDTH_KEY", 1280);
		superhdheight = sizesp.getInt("SUPERHDHEIGHT_KEY", 720);
		pwidth = sizesp.getInt("PWIDTH_KEY", 1920);
		pheight = sizesp.getInt("PHEIGHT_KEY", 1080);
		
        // A preset is checked only when size, a frame rate of 25 and the preset's bitrate all
        // match. For example, 640x480 at 25 fps and 600 kbps checks HD with the default sizes. If
        // nothing matches, no video radio is checked here.
        if(setwidth==sdwidth&&setheight==sdheight&&setframerate == 25&&setbitrate == 300){
        	radio_videoSD.setChecked(true);
        }else if(setwidth==hdwidth&&setheight==hdheight&&setframerate == 25&&setbitrate == 600){
        	radio_videoHD.setChecked(true);
        }else if(setwidth==superhdwidth&&setheight==superhdheight&&setframerate == 25&&setbitrate == 2000){
        	radio_videoSuperHD.setChecked(true);
        }else if(setwidth==pwidth&&setheight==pheight&&setframerate == 25&&setbitrate == 4000){
        	radio_videoP.setChecked(true);
        }	
	}

	/**
	 * The parameter order is width, height, interval, bitrate, frame rate; the last two are easy
	 * to swap.
	 */
	public void setEditTextValue(int w, int h, int interval, int rate ,int frame) {
		edittext_width
				.setText(String.valueOf(w));
		edittext_height
				.setText(String.valueOf(h));
		edittext_frameInterval
				.setText(String.valueOf(interval));
		edittext_bitRate
				.setText(String.valueOf(rate));
		edittext_frameRate
		.setText(String.valueOf(frame));

	}
	
    /**
     * Checking SuperHD first fires the preset listener, and the following call then overwrites the
     * fields with setInfo's values. setInfo may already hold values stored by an earlier SaveInfo,
     * and nothing is written to preferences here.
     */
    public void ResetInfo(){
    	radio_videoSuperHD.setChecked(true);
		radio_audio44.setChecked(true);
		setEditTextValue(setInfo.getWidth(), setInfo.getHeight(), setInfo.getFrameinterval(), setInfo.getBitrate(), setInfo.getFramerate());
    }
	
	public void SaveInfo(){
		String wid = edittext_width.getText().toString().trim();
		String hei = edittext_height.getText().toString().trim();
		String interval = edittext_frameInterval.getText().toString().trim();
		String bit = edittext_bitRate.getText().toString().trim();
		String frame = edittext_frameRate.getText().toString().trim();
		// With no audio radio checked this returns -1, which falls to the default case. audioHz
		// then stays 0 and the previous sample rate is kept.
		int audioid = radiogroup_audio.getCheckedRadioButtonId();
		int audioHz = 0;
		switch (audioid) {
		case R.id.radiobutton_audio_11Hz:
			audioHz = 11025;
			break;
		case R.id.radiobutton_audio_22Hz:
			audioHz = 22050;
			break;
		case R.id.radiobutton_audio_32Hz:
			audioHz = 32000;
			break;
		case R.id.radiobutton_audio_44Hz:
			audioHz = 44100;
			break;
		case R.id.radiobutton_audio_48Hz:
			audioHz = 48000;
			break;
		default:
			break;
		}
		if(audioHz!=0)
			setInfo.setSampleRateInHz(audioHz);
		// empty fields keep the previous value
		if(wid!=null && wid.length()>0)
			setInfo.setWidth(Integer.valueOf(wid));
		if(hei!=null && hei.length()>0)
			setInfo.setHeight(Integer.valueOf(hei));
		if(interval!=null && interval.length()>0)
			setInfo.setFrameinterval(Integer.valueOf(interval));
		if(bit!=null && bit.length()>0)
			setInfo.setBitrate(Integer.valueOf(bit));
		if(frame!=null && frame.length()>0)
			setInfo.setFramerate(Integer.valueOf(frame));
		if(audioHz!=0)
			setInfo.setSampleRateInHz(audioHz);
		// After a save that completes, the preferences hold the same six values as setInfo. commit
		// writes them before returning.
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("WIDTH_KEY", setInfo.getWidth());
		editor.putInt("HEIGHT_KEY", setInfo.getHeight());
		editor.putInt("FRAMEINTERVAL_KEY", setInfo.getFrameinterval());
		editor.putInt("BITRATE_KEY", setInfo.getBitrate());
		editor.putInt("FRAMERATE_KEY", setInfo.getFramerate());
		editor.putInt("SAMPLERATE_KEY", setInfo.getSampleRateInHz());
		editor.commit();
	}
	
}
