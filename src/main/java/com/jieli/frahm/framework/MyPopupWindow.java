/*
 * Static helper that keeps one shared popup dialog and one shared toast for the whole app.
 * setContext must run first: it keeps the application context and inflates the popup once, and
 * later calls change nothing. Each show method rewrites the same content view (the message, which
 * of the two button rows is visible, and their labels and click handlers), then showDialog puts it
 * on screen. Because the popup is shared, a new call replaces whatever dialog is already showing.
 * Overloads that take resource ids read strings through mContext, so before setContext they throw
 * a NullPointerException, while the other show methods quietly do nothing.
 */
package com.jieli.frahm.framework;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.frahm.R;

public class MyPopupWindow {

    /**
     * Holds the last toast shown so that the next one can cancel it instead of queueing behind it.
     */
    static Toast mToast;
    static Context mContext;
    private static PopupWindow mMessageBox;
    /**
     * Time of the latest showDialog call, used by the back-key handler to measure how long a
     * button-less dialog has been up.
     */
    private static long mShowTime;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first uses this
     * class.
     */
    private static Handler mHandler = new Handler();

    public static void setContext(Context context) {
        if (mMessageBox == null) {
            // The application context is kept rather than the caller's, so the static field
            // outlives any one screen.
            mContext = context.getApplicationContext();
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_pop_window, null);
            // The last argument makes the popup focusable, which lets it receive the back key
            // handled in showDialog.
            mMessageBox = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        }

    }

    public static void showExit(View parent, String message, String button, View.OnClickListener listener) {
        if (mMessageBox != null) {
            View view = mMessageBox.getContentView();
            RelativeLayout llayout = (RelativeLayout) view.findViewById(R.id.pop_button_2_layout);
            // Exit dialogs always show exactly one button, the first row.
            llayout.setVisibility(View.GONE);
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.pop_button_1_layout);
            layout.setVisibility(View.VISIBLE);
            Button button1 = (Button) view.findViewById(R.id.pop_button_1);
            button1.setText(button);
            if (listener == null) {
                // With no listener given, the button ends the whole process through
                // System.exit(0), and it does not dismiss the popup first.
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.exit(0);
                    }
                };
            }
            button1.setOnClickListener(listener);
            TextView messageView = (TextView) view.findViewById(R.id.pop_message);
            messageView.setText(message);
            showDialog(parent);
        }
    }

    private static void showDialog(View parent) {
        if (mMessageBox != null) {
            // Reset on every call, so replacing the contents of an open dialog restarts the
            // ten-second count.
            mShowTime = System.currentTimeMillis();
            // If the popup is already showing, only its contents change and it stays where it is.
            if (!mMessageBox.isShowing()) {
                mMessageBox.showAtLocation(parent, Gravity.CENTER, 0, 0);
            }
            // The content view needs focus in both modes for its key listener to receive the back
            // key.
            mMessageBox.getContentView().setFocusable(true);
            mMessageBox.getContentView().setFocusableInTouchMode(true);
            mMessageBox.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        RelativeLayout layout1 = (RelativeLayout) mMessageBox.getContentView().findViewById(R.id.pop_button_1_layout);
                        RelativeLayout layout2 = (RelativeLayout) mMessageBox.getContentView().findViewById(R.id.pop_button_2_layout);
                        // Back closes dialogs with buttons at once, button-less ones only after 10 s
                        if (layout1.getVisibility() != View.GONE || layout2.getVisibility() != View.GONE) {
                            mMessageBox.dismiss();
                        }
                        if (10000L < System.currentTimeMillis() - mShowTime) {
                            mMessageBox.dismiss();
                        }
                    }
                    // Every key is consumed, so nothing reaches the window behind the dialog while
                    // it has focus.
                    return true;
                }
            });

            RelativeLayout layout1 = (RelativeLayout) mMessageBox.getContentView().findViewById(R.id.pop_button_1_layout);
            RelativeLayout layout2 = (RelativeLayout) mMessageBox.getContentView().findViewById(R.id.pop_button_2_layout);
            if (layout1.getVisibility() == View.GONE && layout2.getVisibility() == View.GONE) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (10000L < System.currentTimeMillis() - mShowTime) {

                        }
                    }
                }, 10000);
            }
        }
    }

    public static void showExit(View parent, String message, View.OnClickListener listener) {
        // Uses the R.string.exit text as the button label.
        showExit(parent, message, mContext.getString(R.string.exit), listener);
    }

    public static void showExit(View parent, int msgTextId, int buttonTextId, View.OnClickListener listener) {
        showExit(parent, mContext.getString(msgTextId), mContext.getString(buttonTextId), listener);
    }

    public static void showExit(View parent, int msgTextId, View.OnClickListener listener) {
        showExit(parent, mContext.getString(msgTextId), listener);
    }

    public static void showInformation(View parent, String message, String buttonMsg) {
        if (mMessageBox != null) {
            View view = mMessageBox.getContentView();
            RelativeLayout llayout = (RelativeLayout) view.findViewById(R.id.pop_button_2_layout);
            llayout.setVisibility(View.GONE);
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.pop_button_1_layout);
            layout.setVisibility(View.VISIBLE);
            Button button = (Button) view.findViewById(R.id.pop_button_1);
            button.setText(buttonMsg);
            // Information dialogs have one button that only closes the popup.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMessageBox.dismiss();
                }
            });
            TextView messageView = (TextView) view.findViewById(R.id.pop_message);
            messageView.setText(message);
            showDialog(parent);
        }
    }

    public static void showInformation(View parent, int msgTextId) {
        showInformation(parent, mContext.getString(msgTextId), mContext.getString(R.string.ok));
    }

    public static void showToastShort(int msgTextId) {
        showToastShort(mContext.getString(msgTextId));
    }

    public static void showToastShort(String msg) {
        if (mToast != null) {
            mToast.cancel();
        }
        // The previous toast is cancelled above, so rapid calls show only the newest message.
        mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public static void showToastLong(int msgTextId) {
        if (mToast != null) {
            mToast.cancel();
        }
        // Uses the makeText overload that takes a resource id, so the text is looked up from
        // mContext.
        mToast = Toast.makeText(mContext, msgTextId, Toast.LENGTH_LONG);
        mToast.show();
    }

    public static void showProcess(View parent, String message) {
        if (mMessageBox != null) {
            View view = mMessageBox.getContentView();
            RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.pop_button_1_layout);
            // With both button rows hidden, the back key closes this progress dialog only after
            // ten seconds, and callers otherwise close it through dismiss().
            layout1.setVisibility(View.GONE);
            RelativeLayout layout2 = (RelativeLayout) view.findViewById(R.id.pop_button_2_layout);
            layout2.setVisibility(View.GONE);
            TextView messageView = (TextView) view.findViewById(R.id.pop_message);
            messageView.setText(message);
            showDialog(parent);
        }
    }

    public static void showProcess(View parent, int message) {
        showProcess(parent, mContext.getString(message));
    }

    public static void showConfirmation(View parent, String message, String buttonMsg, View.OnClickListener listener1, String bt2msg, View.OnClickListener listener2) {
        if (mMessageBox != null) {
            View view = mMessageBox.getContentView();
            RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.pop_button_1_layout);
            // A null label hides that button row. For example, showConfirmation(parent, "msg")
            // shows a single OK button that dismisses the dialog, with the second row gone.
            if (buttonMsg != null) {
                layout1.setVisibility(View.VISIBLE);
                Button button1 = (Button) view.findViewById(R.id.pop_button_1);
                button1.setText(buttonMsg);
                // When no listener is given, the button simply closes the popup.
                if (listener1 == null) {
                    listener1 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMessageBox.dismiss();
                        }
                    };
                }
                button1.setOnClickListener(listener1);
            } else {
                layout1.setVisibility(View.GONE);
            }

            RelativeLayout layout2 = (RelativeLayout) view.findViewById(R.id.pop_button_2_layout);

            if (bt2msg != null) {
                layout2.setVisibility(View.VISIBLE);
                Button button2 = (Button) view.findViewById(R.id.pop_button_2);
                button2.setText(bt2msg);
                if (listener2 == null) {
                    listener2 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMessageBox.dismiss();
                        }
                    };
                }
                button2.setOnClickListener(listener2);
            } else {
                layout2.setVisibility(View.GONE);
            }

            TextView messageView = (TextView) view.findViewById(R.id.pop_message);
            messageView.setText(message);
            showDialog(parent);
        }
    }

    public static void showConfirmation(View parent, String message) {
        showConfirmation(parent, message, mContext.getString(R.string.ok), null, null, null);
    }

    public static void showConfirmation(View parent, int message) {
        showConfirmation(parent, mContext.getString(message), mContext.getString(R.string.ok), null, null, null);
    }

    public static void showConfirmation(View parent, int message, int btmsg, View.OnClickListener listener1, int bt2msg, View.OnClickListener listener2) {
        // Both labels come from resources, so this overload always shows both buttons.
        showConfirmation(parent, mContext.getString(message), mContext.getString(btmsg), listener1, mContext.getString(bt2msg), listener2);
    }

    public static void dismiss() {
        if (mMessageBox != null) {
            // Before setContext this does nothing. After it, the shared popup is closed whichever
            // show method opened it.
            mMessageBox.dismiss();
        }

    }
}
