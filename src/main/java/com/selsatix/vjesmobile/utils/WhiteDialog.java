/*
 * Builds and shows a styled dialog from a layout, with a title, an optional message and one to
 * three buttons, and keeps the last one in the dialog field. ShowDialog cancels a still-visible
 * dialog, then chooses which views to fill from which arguments are null. Each button gets the
 * given listener or a fallback that cancels the dialog. dialogCancel and dialogIsShowing act on
 * whichever dialog was shown last.
 */
package com.selsatix.vjesmobile.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selsatix.vjesmobile.R;

public class WhiteDialog {

    private Context context;
    private Dialog dialog;
    /**
     * Window width in pixels for the layout params; each ShowDialog sets it to the given width or
     * 650.
     */
    private int width = 650;
    public WhiteDialog(Context context) {
        this.context = context;
    }

    /**
     * @param title                    标题 为null是将不会显示 该项
     * @param msg                      默认显示的消息文字
     * @param nagativeName             消极Button的文字 用来作为取消使用
     * @param nagativeOnClickListener  消极ButtON点击时间
     * @param neutralName              中立的Button文字显示
     * @param neutralOnClicklistener   中立的Button事件点击
     * @param positiveName             积极的Button文字显示
     * @param positiveOnClickListener  积极的ButtOn事件点击
     * @param dialogWidth              Diloag的宽度
     *                                 <p>
     *                                 最后在DiloagDismiss时不会有任何事件 需要自己添加
     *                                 </p>
     */

    public void ShowDialog(final String title, final String
            msg, final String nagativeName, final View.OnClickListener nagativeOnClickListener,
                           final String neutralName,
                           final View.OnClickListener neutralOnClicklistener, final String
                                   positiveName, final View.OnClickListener positiveOnClickListener,
                           final int dialogWidth) {
        // With both title and msg null nothing happens, not even cancelling an open dialog.
        if (title != null || msg != null) {
            // Only a showing dialog is cancelled; the field is then replaced, so this instance can
            // reach only the newest dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            dialog = new Dialog(context, R.style.AutoDialog);
            View contentView = LayoutInflater.from(context).inflate(R
                    .layout.dialog_layout, null);
            TextView dialogtitle = (TextView) contentView.findViewById(R.id.textview_dialoglayout_title);
            TextView dialogmsg = (TextView) contentView.findViewById(R.id.textview_dialoglayout_message);
            Button dialogNegativeButton = (Button) contentView.findViewById(R.id
                    .button_dialoglayout_NegativeButton);
            Button dialogNeutralButton = (Button) contentView.findViewById(R.id.button_dialoglayout_NeutralButton);
            Button dialogPositiveButton = (Button) contentView.findViewById(R
                    .id.button_dialoglayout_PositiveButton);
            // A message alone goes into the title view and the message view is hidden; a title
            // alone leaves the message view as inflated.
            if (title == null && msg != null) {
                dialogmsg.setVisibility(View.GONE);
                dialogtitle.setText(msg);
            } else if (title != null && msg == null) {
                dialogtitle.setText(title);
            } else {
                dialogtitle.setText(title);
                dialogmsg.setText(msg);
            }
            // In each of the three single-name branches the negative button view carries the text
            // and listener, whichever name was given. Any other mix, such as negative with neutral
            // only or no names at all, matches no branch and leaves the buttons as inflated, with
            // no listeners set.
            if (nagativeName != null && positiveName == null && neutralName
                    == null) {
                dialogNegativeButton.setText(nagativeName);
                if (nagativeOnClickListener != null) {
                    // A supplied listener replaces the fallback, so the dialog stays open after
                    // the click unless the listener closes it, for example through dialogCancel.
                    dialogNegativeButton.setOnClickListener(nagativeOnClickListener);
                } else {
                    // The fallback reads the dialog field when clicked, so it cancels whichever
                    // dialog this instance showed last.
                    dialogNegativeButton.setOnClickListener(new View
                            .OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });
                }
            } else if (nagativeName == null && positiveName != null && neutralName == null) {
                dialogNegativeButton.setText(positiveName);
                if (positiveOnClickListener != null) {
                    dialogNegativeButton.setOnClickListener(positiveOnClickListener);
                } else {
                    dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });
                }
            } else if (nagativeName == null && positiveName == null && neutralName != null) {
                dialogNegativeButton.setText(neutralName);
                if (neutralOnClicklistener != null) {
                    dialogNegativeButton.setOnClickListener(neutralOnClicklistener);
                } else {
                    dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });
                }
            } else if (nagativeName != null && positiveName != null && neutralName == null) {
                // Negative plus positive: the positive view is made visible and the two get left
                // and right drawables; the neutral view stays as inflated.
                dialogNegativeButton.setText(nagativeName);
                dialogPositiveButton.setText(positiveName);
                dialogPositiveButton.setVisibility(View.VISIBLE);
                dialogNegativeButton.setBackgroundResource(R.drawable.buttonleft_white_gray);
                dialogPositiveButton.setBackgroundResource(R.drawable.buttonright_white_gray);
                if (nagativeOnClickListener != null) {
                    dialogNegativeButton.setOnClickListener(nagativeOnClickListener);
                } else {
                    dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });
                }
                if (positiveOnClickListener != null) {
                    dialogPositiveButton.setOnClickListener(positiveOnClickListener);
                } else {
                    dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });
                }
            } else if (nagativeName != null && positiveName != null && neutralName != null) {
                // All three names: all three views are shown with left, centre and right
                // drawables, each with its own listener or the cancel fallback.
                dialogNegativeButton.setText(nagativeName);
                dialogPositiveButton.setText(positiveName);
                dialogNeutralButton.setText(neutralName);
                dialogPositiveButton.setVisibility(View.VISIBLE);
                dialogNeutralButton.setVisibility(View.VISIBLE);
                dialogNegativeButton.setBackgroundResource(R.drawable.buttonleft_white_gray);
                dialogNeutralButton.setBackgroundResource(R.drawable.buttoncenter_white_gray);
                dialogPositiveButton.setBackgroundResource(R.drawable.buttonright_white_gray);
                if (nagativeOnClickListener != null) {
                    dialogNegativeButton.setOnClickListener(nagativeOnClickListener);
                } else {
                    dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });
                }
                if (positiveOnClickListener != null) {
                    dialogPositiveButton.setOnClickListener(positiveOnClickListener);
                } else {
                    dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });
                }
                if (neutralOnClicklistener != null) {
                    dialogNeutralButton.setOnClickListener(neutralOnClicklistener);
                } else {
                    dialogNeutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });
                }
            }
            // Widths of 300 or less fall back to 650: 280 gives 650, 720 gives 720.
            if (dialogWidth > 300) {
                width = dialogWidth;
            } else {
                width = 650;
            }
            dialog.setContentView(contentView);
            dialog.show();
            // The width and background are applied after show(): the window's attributes are read,
            // changed and written back with setAttributes.
            WindowManager.LayoutParams vm = dialog.getWindow().getAttributes();
            // 设置宽度
            vm.width = width;
            dialog.getWindow().setAttributes(vm);
            dialog.getWindow().setBackgroundDrawableResource(R.color.newtransparent);
        }
    }


    /**
     * Cancels only a showing dialog; the null check covers calls made before any ShowDialog.
     */
    public void dialogCancel() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * False until a dialog has been shown, and again once it is cancelled or dismissed.
     */
    public boolean dialogIsShowing() {
        return dialog != null && dialog.isShowing();
    }
}
