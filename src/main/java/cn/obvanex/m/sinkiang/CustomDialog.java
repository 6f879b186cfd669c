/*
 * Dialog styled with R.style.dialog whose content is a layout inflated once in the constructor.
 * getChildView finds views inside that layout, and setSize resizes the window.
 */
package cn.obvanex.m.sinkiang;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 以指定布局为内容的对话框
 */
public class CustomDialog extends Dialog {
	private View view;

	public CustomDialog(Context context, int layoutId) {
		super(context, R.style.dialog);
		view = LayoutInflater.from(context).inflate(layoutId, null);
		setContentView(view);
	}

	public View getChildView(int id) {
		// Returns null when the id is not in the inflated layout.
		return view.findViewById(id);
	}

	public void setSize(int width, int height) {
		getWindow().setLayout(width, height);
	}
}
