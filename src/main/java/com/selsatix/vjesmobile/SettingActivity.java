/*
 * Shows a two-page settings screen as a window sized to the display, with each page a
 * SettingOneFragment bound to its own SettingInfo. The radio group and the ViewPager keep each
 * other in step and record which page is showing, so reset acts on that page only. Confirm saves
 * both fragments and returns both SettingInfo objects as extras. Cancel, the back key and any
 * pause that is not flagged as a close all end the screen without those extras.
 */
package com.selsatix.vjesmobile;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsatix.vjesmobile.entity.SettingInfo;
import com.selsatix.vjesmobile.fragment.ChatFragmentPagerAdapter;
import com.selsatix.vjesmobile.fragment.SettingOneFragment;

import java.util.ArrayList;

public class SettingActivity extends FragmentActivity implements View.OnClickListener
{
	private ViewPager viewPager;
	private RadioGroup radiogroup;
	private RadioButton radiobutton_setting_one;
	private RadioButton radiobutton_setting_two;
	private RadioButton[] radiobutton;

	private TextView reset;
	private TextView cancel;
	private TextView determine;
	private SettingOneFragment fistFragment, secondFragment;
	private ArrayList<Fragment> fragmentArrayList;
	private ChatFragmentPagerAdapter pagerAdapter;

	private SettingInfo setInfoOne, setInfoTwo;

	/**
	 * Tracks the page the radio group last selected; Resetinfo uses it to choose which fragment to
	 * reset.
	 */
	private boolean fistpage = true;
	/**
	 * Set true just before the screen finishes itself, so onPause does not call finish a second
	 * time; any other pause closes the screen.
	 */
	private boolean autoClose = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高

		int wid = d.getWidth();
		int hei = d.getHeight();
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值

		// Screen width picks the window size. For example, 1920x1080 gives 1344x648 (70% width,
		// 60% height), 1024x768 gives 819x614 (80% each), and 800 or less fills the screen.
		if (wid > 1200)
		{

			p.height = (int) (hei * 0.60); // 高度
			p.width = (int) (wid * 0.70); // 宽度
			p.dimAmount = 0.0f; // 设置背景
		}
		else if(wid > 800)
		{
			p.height = (int) (hei * 0.80); // 高度
			p.width = (int) (wid * 0.80); // 宽度
			p.dimAmount = 0.0f; // 设置背景
		}
		else
		{
			p.height = hei; // 高度
			p.width = wid; // 宽度
			p.dimAmount = 0.0f; // 设置背景
		}

		getWindow().setAttributes(p); // 设置生效

		setContentView(R.layout.activity_setting);
		this.InitView();
		autoClose = false;
	}

	private void InitView()
	{
		final TextView textview_setting_height = (TextView) this
				.findViewById(R.id.textview_setting_height);
		// 监听键盘变化
		final View decorView = getWindow().getDecorView();
		if (decorView != null)
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							Rect r = new Rect();
							decorView.getWindowVisibleDisplayFrame(r);

							int screenHeight = decorView.getRootView()
									.getHeight();
							// The part of the root view below the visible frame is what the
							// keyboard covers. For example, a root height of 1920 with a visible
							// bottom of 1200 gives 720, which becomes the text view's bottom
							// margin so the layout sits above the keyboard.
							int heightDifference = screenHeight - r.bottom;
							FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textview_setting_height
									.getLayoutParams();
							if (layoutParams != null)
								layoutParams.setMargins(0, 0, 0, heightDifference);
							textview_setting_height.requestLayout();
						}
					});

		viewPager = (ViewPager) this.findViewById(R.id.viewpager_setting);
		radiogroup = (RadioGroup) this.findViewById(R.id.radiogroup_setting);
		this.radiobutton_setting_one = (RadioButton) this
				.findViewById(R.id.radiobutton_setting_one);
		this.radiobutton_setting_two = (RadioButton) this
				.findViewById(R.id.radiobutton_setting_two);
		// The array order matches pager positions 0 and 1, so onPageSelected can index it directly
		// by position.
		radiobutton = new RadioButton[] { radiobutton_setting_one, radiobutton_setting_two };

		reset = (TextView) this.findViewById(R.id.textview_reset);
		cancel = (TextView) this.findViewById(R.id.textview_cancle);
		determine = (TextView) this.findViewById(R.id.textview_define);

		
		reset.setOnClickListener(this);
		cancel.setOnClickListener(this);
		determine.setOnClickListener(this);

		setInfoOne = new SettingInfo();
		setInfoTwo = new SettingInfo();

		// The same SettingInfo objects passed here are put into the result intent by
		// OnClickDetermine.
		fistFragment = SettingOneFragment.newInstance(setInfoOne,"SETINFOONE","PREVIEWSIZES");
		secondFragment = SettingOneFragment.newInstance(setInfoTwo,"SETINFOTWO","PREVIEWSIZES");

		fragmentArrayList = new ArrayList<Fragment>();
		fragmentArrayList.add(fistFragment);
		fragmentArrayList.add(secondFragment);

		pagerAdapter = new ChatFragmentPagerAdapter(getSupportFragmentManager(), fragmentArrayList);
		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
				// Checking the button fires the radio group listener, which sets the same page
				// again and updates fistpage.
				radiobutton[position].setChecked(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});

		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Any checked id other than the second button maps to page 0.
				if(checkedId == R.id.radiobutton_setting_two)
				{
					viewPager.setCurrentItem(1);
					fistpage = false;
				}
				else
				{
					viewPager.setCurrentItem(0);
					fistpage = true;
				}
			}
		});

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.textview_cancle: // 取消按钮
			this.OnClickCancle();
			break;
		case R.id.textview_reset: // 重置按钮
			this.Resetinfo();
			break;
		case R.id.textview_define: // 确认按钮
			this.OnClickDetermine();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Leaving the screen without going through confirm or cancel, for example by switching
		// apps, closes it.
		if (!autoClose)
		{
			this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key follows the same path as the cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			OnClickCancle();
		}
		return false;
	}

	/**
	 * 重置的方法
	 */
	private void Resetinfo()
	{
		// If the second page is showing, or the first fragment is missing, the reset goes to the
		// second fragment.
		if(fistpage && fistFragment != null)
		{
			fistFragment.ResetInfo();
		}
		else
		{
			if(secondFragment != null)
				secondFragment.ResetInfo();
		}
	}

	/**
	 * 保存设置信息
	 */
	public void SaveInfo()
	{
		if(fistFragment != null)
			fistFragment.SaveInfo();
		if(secondFragment != null)
			secondFragment.SaveInfo();
	}

	/**
	 * 点击确认时执行的方法
	 */
	public void OnClickDetermine()
	{
		autoClose = true;

		// Both pages are saved, not only the visible one, before their SettingInfo objects are
		// attached.
		this.SaveInfo();

		Intent intent = new Intent();

		intent.putExtra("SetInfoOne", setInfoOne);
		intent.putExtra("SetInfoTwo", setInfoTwo);

		// setResult 传入主界面的必须参数有 int类型的RESULT_OK或者RESULT_CANCELED 指代该activity的返回状态,还有
		// Intent类型的数据,承载着需要传出去的数据
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	/**
	 * 点击取消执行的方法
	 */
	private void OnClickCancle()
	{
		autoClose = true;
		Intent intent = new Intent();
		// Cancel also reports RESULT_OK, but with an intent that has no extras, so the caller can
		// only tell it apart from confirm by the missing SettingInfo objects.
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

}
