/*
 * Builds and shows two modal dialogs, each with a minimum width of 70% of the screen width stored
 * in SPStorage. The first is a yes/no question whose answer goes to an IDialogCallBack. The second
 * is a rename prompt that checks the typed name and reports the new path to an IRenameCallBack.
 * The shorter queryBox overloads fill in null button labels or cancelable true and pass everything
 * to the six-argument form. Each button listener dismisses the dialog before it calls the
 * callback.
 */
package com.ly.sbtvd.D203player.Common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ly.sbtvd.D203player.Interface.IDialogCallBack;
import com.ly.sbtvd.D203player.Interface.IRenameCallBack;
import com.ly.sbtvd.D203player.R;

import java.io.File;

public class CurDialog {

    /**
     * Keeps the layout's own button labels and lets the back key or an outside touch close the
     * dialog.
     */
    public static void queryBox(Context context, String msg, IDialogCallBack callBackIF) {
        queryBox(context, msg, null, null, true, callBackIF);
    }

    public static void queryBox(Context context, String msg, boolean canCancel,
                                IDialogCallBack callBackIF) {
        queryBox(context, msg, null, null, canCancel, callBackIF);
    }

    public static void queryBox(Context context, String msg, String yes, String no,
                                IDialogCallBack callBackIF) {
        queryBox(context, msg, yes, no, true, callBackIF);
    }

    /**
     * Null or empty yes/no keep the layout's labels. When canCancel is true, closing by back key
     * or outside touch calls no callback, so the caller gets no answer in that case.
     */
    public static void queryBox(Context context, String msg, String yes, String no,
                                boolean canCancel, final IDialogCallBack callBackIF) {
        View view;
        view = View.inflate(context, R.layout.network_dialog, null);
        // For example, a stored width of 1280 gives a minimum width of 896; the cast drops any
        // fraction.
        int fw = (int) (SPStorage.getInstance().getScreenWidth() * 0.7);
        view.setMinimumWidth(fw);
        final Dialog dialog = new Dialog(context, R.style.user_dialog);
        final Button btnYes = (Button) view.findViewById(R.id.btnYes);
        if (!TextUtils.isEmpty(yes)) {
            btnYes.setText(yes);
        }
        final Button btnNo = (Button) view.findViewById(R.id.btnNo);
        if (!TextUtils.isEmpty(no)) {
            btnNo.setText(no);
        }
        TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
        tvMsg.setText(msg);

        View.OnClickListener ocl = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean re = false;
                // Both buttons share this listener, so the clicked view picks the answer: yes
                // gives true and no gives false.
                if (v == btnYes) {
                    re = true;
                } else if (v == btnNo) {
                    re = false;
                }
                dialog.dismiss();
                // A null callback just closes the dialog.
                if (callBackIF != null) {
                    callBackIF.onSuccess(re);
                }
            }
        };
        btnYes.setOnClickListener(ocl);
        btnNo.setOnClickListener(ocl);
        dialog.setContentView(view);
        dialog.setCancelable(canCancel);
        dialog.setCanceledOnTouchOutside(canCancel);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * On yes, reports true and a new path only when the trimmed name is non-empty, differs from
     * the old name ignoring case, passes Validate.hasNoSpecialCh and names no existing file. An
     * empty or unchanged name closes the dialog with false and a null path.
     */
    public static void rename(Activity activity, String oldPath, final IRenameCallBack callback) {
        View view = View.inflate(activity, R.layout.newfolder, null);
        int fw = (int) (SPStorage.getInstance().getScreenWidth() * 0.7);
        view.setMinimumWidth(fw); // 设定宽度
        final Dialog dialog = new Dialog(activity, R.style.user_dialog);
        final Button btnYes = (Button) view.findViewById(R.id.btnYes);
        final Button btnNo = (Button) view.findViewById(R.id.btnNo);
        TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
        tvMsg.setText(R.string.rename);
        final EditText etName = (EditText) view.findViewById(R.id.etName);
        final String fileName = Unit.getNameByPath(oldPath);
        etName.setText(fileName);
        etName.requestFocus();
        // Places the cursor before the extension: "clip.final.mp4" gives 10 (after "clip.final"),
        // and a name with no dot puts it at the end. The value never exceeds 50.
        int len = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")).length() : fileName
                .length();
        if (len > 50) {
            len = 50;
        }
        etName.setSelection(len);

        View.OnClickListener ocl = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean re = false;
                String path = null;
                if (v == btnYes) {
                    String editName = etName.getText().toString().trim();
                    if (!TextUtils.isEmpty(editName) && !editName.equalsIgnoreCase(fileName)) {
                        // A true result from Validate.hasNoSpecialCh lets the name through. False
                        // shows the error and keeps the dialog open.
                        if (Validate.hasNoSpecialCh(editName)) {
                            path = Unit.getNewPath(oldPath, editName);
                            File newFile = new File(path);
                            // An existing target returns early without dismissing, so the user can
                            // edit the name again.
                            if (!newFile.exists()) {
                                re = true;
                            } else {
                                Unit.showToast(R.string.file_already_exists);
                                return;
                            }
                        }else {
                            String str = Unit.formatString(R.string.the_name_cannot_contain_special_characters,
                                    "/:*?\"<>!|\\\\");
                            // The formatted message is shown without its last character, and the
                            // dialog stays open.
                            Unit.showToast(str.substring(0, str.length() - 1));
                            return;
                        }
                    }
                } else if (v == btnNo) {
                    re = false;
                }
                dialog.dismiss();
                // callback is used without a null check. It is also skipped when the dialog is
                // closed by the back key, because this dialog is cancelable by default.
                callback.onBack(re, path);
            }
        };

        btnYes.setOnClickListener(ocl);
        btnNo.setOnClickListener(ocl);
        dialog.setContentView(view);
        // Nothing is shown for a finishing activity, and the callback then never runs.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }


}
