/*
 * Shows short centered toasts built from custom layouts, inflated with the context held by
 * MirrorPreferenceHelper. Any thread can post text through threadToastMyView, which sends a
 * message to a Handler made in the constructor. The handler drops text equal to the last text
 * shown within 2000 ms, and otherwise shows it and records it. getInstance keeps one shared
 * instance, and init replaces it, resetting that duplicate check.
 */
package com.galdalor.screenrecorder.util;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galdalor.screenrecorder.R;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;

public class ToastUtil {
	/**
	 * 实例.
	 */
	private static ToastUtil instance = null;
	/**
	 * 保存的handler.
	 */
	private Handler handler;
	/**
	 * 消息.
	 */
	private final int VIEWMSG = 2;
    /**
     * 最后的消息
     */
    private String lastMsg = "";
    /**
     * 最后的时间
     */
    private long lastTime = 0;


	/**
	 * Creates the instance on first use, so the thread of that first call supplies the Looper for
	 * the handler.
	 */
	public static ToastUtil getInstance() {
		if (instance == null) {
			instance = new ToastUtil();
		}
		return instance;
	}

	public static void init() {
		instance = new ToastUtil();
	}

	public ToastUtil() {
		// The no-argument Handler binds to the Looper of the constructing thread, so messages sent
		// from any thread are handled, and toasts shown, on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == VIEWMSG) {
					String tip = msg.obj.toString();
                    long nowTime = System.currentTimeMillis();
                    // 相同消息在2秒内不重复显示
                    if (!lastMsg.equals(tip) || (nowTime - lastTime) >= 2000) {
                        // Example: 'hi' at 0 ms is shown, 'hi' at 1500 ms is dropped and 'hi' at
                        // 2000 ms is shown, while different text is shown at once.
                        showToast(tip);
                        lastMsg = tip;
                        lastTime = nowTime;
                    }
				}
			}
		};
	}

	/**
	 * 线程中的toast.
	 * @param msg
	 */
	public void threadToastMyView(String msg) {
		Message message = new Message();
		message.obj = msg;
		message.what = VIEWMSG;
		handler.sendMessage(message);
	}

	@SuppressWarnings("unused")
	private void showView(String msg) {
		//醒目toast
		LayoutInflater inflater = LayoutInflater.from(MirrorPreferenceHelper
				.getContext());
		//将自定义的toast布局文件转化为view对象
		View view = inflater.inflate(R.layout.toast_view, null);
		//获取布局文件中的textview控件
		TextView tv = (TextView) view.findViewById(R.id.text_id);
		//修改文字内容
		tv.setText(msg);
		//实例化toast对象
		Toast toast = new Toast(MirrorPreferenceHelper.getContext());
		//设置toast显示的位置，居中显示
		toast.setGravity(Gravity.CENTER, 0, 0);
		//设置toast显示的时长
		toast.setDuration(Toast.LENGTH_SHORT);
		//设置toast要显示的view对象
		toast.setView(view);
		//显示toast
		toast.show();
	}

	/**
	 * 显示系统Toast.
	 * @param msg
	 */
	public void showToast(String msg) {
		//顶部提示toast
		LayoutInflater inflater = LayoutInflater.from(MirrorPreferenceHelper
				.getContext());
		//将自定义的toast布局文件转化为view对象
		View view = inflater.inflate(R.layout.toast_top_view, null);
		//获取布局文件中的textview控件
		TextView tv = (TextView) view.findViewById(R.id.tv_tips);
		//修改文字内容
		tv.setText(msg);
		//实例化toast对象
		Toast toast = new Toast(MirrorPreferenceHelper.getContext());
		//设置toast显示的位置，居中显示
		toast.setGravity(Gravity.CENTER, 0, 0);
		//设置toast显示的时长
		toast.setDuration(Toast.LENGTH_SHORT);
		//设置toast要显示的view对象
		toast.setView(view);
		//显示toast
		toast.show();
	}
}
