/*
 * Confirmation dialog for hiding the float ball, laid out in code rather than from a layout
 * resource: a title, a message and a row of cancel and confirm buttons. What hiding means is left
 * to the callback set after construction. Both buttons read that field at click time, so without a
 * callback they only close the dialog.
 */
package com.iqiyi.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderia.iqiyi.R;

/**
 * Asks the user to confirm hiding the float ball. Confirm and cancel each tell the callback and
 * close the dialog.
 */
public class GameHideFloatMenuWarningDialog extends Dialog {

    public interface FloatMenuHideWarningCallBack {
        void onHideFloatMenu();

        void onCancel();
    }

    private FloatMenuHideWarningCallBack callBack;

    // uid is the signed-in account the ball belongs to; the question does not depend on it.
    public GameHideFloatMenuWarningDialog(Context context, String uid) {
        super(context);
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // One 16 dp padding, converted to pixels, is used for the root on all sides and for the
        // message above and below.
        int pad = SmallFloatMenu.dip2px(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(R.string.widget_hide_float_menu_title);
        title.setTextSize(18);
        TextView message = new TextView(context);
        message.setText(R.string.widget_hide_float_menu_message);
        message.setPadding(0, pad, 0, pad);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        // The platform's standard dialog button ids give both buttons ids without a resource file.
        cancel.setId(android.R.id.button2);
        cancel.setText(R.string.widget_hide_float_menu_cancel);
        Button confirm = new Button(context);
        confirm.setId(android.R.id.button1);
        confirm.setText(R.string.widget_hide_float_menu_confirm);
        // Zero width with weight 1 splits the row evenly between the two buttons.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        buttons.addView(cancel, half);
        // A copy of the params, so each button holds its own LayoutParams object.
        buttons.addView(confirm, new LinearLayout.LayoutParams(half));
        root.addView(title);
        root.addView(message);
        root.addView(buttons);
        setContentView(root);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.onHideFloatMenu();
                }
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.onCancel();
                }
                dismiss();
            }
        });
    }

    public void setFlatMenuWarningDialogCallBack(FloatMenuHideWarningCallBack callBack) {
        this.callBack = callBack;
    }
}
