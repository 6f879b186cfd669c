/*
 * Activity shown as a dialog for a link passed as the "url" extra. It shows the file name taken
 * from the address, fills the save name with it, and on OK starts a DownloadTask with the edited
 * name before closing. Tasks are kept in a static list shared by every instance.
 */
package cn.obvanex.m.sinkiang;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.obvanex.m.sinkiang.util.DownloadTask;

import java.util.ArrayList;

/**
 * 歌曲下载对话框：显示文件名，填写保存名称，确定后开始下载
 */
public class DownloadDialog extends Activity {
	/**
	 * Each new task gets the list's current size as its index, so indexes run 0, 1, 2 until
	 * initTask replaces the list and numbering starts again at 0.
	 */
	private static ArrayList<DownloadTask> taskList = new ArrayList<DownloadTask>();
	private String url;

	public static void initTask() {
		taskList = new ArrayList<DownloadTask>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_dialog);
		url = getIntent().getStringExtra("url");
		// Called with no connection, because nothing has been fetched yet.
		String fileName = HttpUtils.getFileName(null, url);
		((TextView) findViewById(R.id.filename)).setText(fileName);
		final EditText saveName = (EditText) findViewById(R.id.savename);
		saveName.setText(fileName);

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DownloadTask task = new DownloadTask(DownloadDialog.this, url, saveName.getText().toString(), taskList.size());
				taskList.add(task);
				task.execute();
				finish();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
