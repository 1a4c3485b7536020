package cn.net.belmerix.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Tells the user that the server could not be reached or refused the device (DownloadDB's
 * register, login and token calls). The button only closes it.
 */
public class ExceptionDialog extends AlertDialog {

	public ExceptionDialog(Context context) {
		super(context);
		setTitle("网络异常");
		setMessage("无法连接服务器，数据未能更新。请检查网络后重试。");
		setButton(BUTTON_POSITIVE, "确定", (OnClickListener) null);
	}
}
