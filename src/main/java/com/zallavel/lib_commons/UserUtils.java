/*
 * Reads a text asset and shows it in a dialog. initAssets opens the asset and getString decodes it
 * as UTF-8. showUserPrivate then inflates the dialog layout, fills in the title and the text, and
 * gives the cancel button a listener built around the shown dialog.
 */
package com.zallavel.lib_commons;

import listeners.ClickDismissListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class UserUtils {

    /**
     * Reads line by line and appends "\n" after each line. As a result, "\r\n" endings come back
     * as "\n" and the result always ends with a newline unless the input is empty. An IOException
     * part way through returns whatever text was read before it.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns null when the asset cannot be opened, for example when the name does not exist.
     */
    public static String initAssets(Activity activity, String fileName) {
        try (InputStream is = activity.getAssets().open(fileName)) {
            return getString(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void showUserPrivate(Activity activity, String fileName, String title) {
        String content = initAssets(activity, fileName);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_xieyi_yinsi_style, null);
        TextView tv_content = view.findViewById(R.id.tv_content);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(title);
        tv_content.setText(content);
        // show() creates and displays the dialog in one step, so getWindow() below returns the
        // window of the visible dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).show();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(params);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Button tv_cancle = view.findViewById(R.id.tv_cancle);
        tv_cancle.setOnClickListener(new ClickDismissListener(dialog));
    }
}
