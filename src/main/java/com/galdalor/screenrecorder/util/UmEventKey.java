/*
 * Holds string keys for counted or timed events: app starts and device plug-ins, the states read
 * at start-up (background keep-alive, battery optimization, orientation, picture quality,
 * permissions and Wi-Fi), and counts and durations for casting, Bluetooth paths and clicks. Every
 * value is the same text as its field name.
 */
package com.galdalor.screenrecorder.util;

/**
 * The string value, not the field name, identifies an event, so renaming a field keeps the
 * reported key, while changing a value starts a separate key.
 */
public class UmEventKey {
	//APP bging times--启动次数
	public static final String AppStart_ClickIcon="AppStart_ClickIcon";
	//APP usb插拔次数
	public static final String AppStart_DevicePlugin="AppStart_DevicePlugin";

	//启动时刻--后台保活允许数量
	public static final String OnStart_BgAlive_Allowed="OnStart_BgAlive_Allowed";
	//启动时刻--后台保活不允许数量
	public static final String OnStart_BgAlive_Permit="OnStart_BgAlive_Permit";
	//启动时刻--后台保活获取不到数量
	public static final String OnStart_BgAlive_unknown="OnStart_BgAlive_unknown";
	//启动时刻--电池优化允许数量
	public static final String OnStart_BatteryClose_Allowed="OnStart_BatteryClose_Allowed";
	//启动时刻--电池优化不允许数量
	public static final String OnStart_BatteryClose_Permit="OnStart_BatteryClose_Permit";
	//启动时刻--电池优化获取不到数量
	public static final String OnStart_BatteryClose_unknown="OnStart_BatteryClose_unknown";
	//启动时刻--上屏方式横屏数量
	public static final String OnStart_Picture_Landscape="OnStart_Picture_Landscape";
	//启动时刻--上屏方式最终显示竖屏数量
	public static final String OnStart_Picture_Veritical="OnStart_Picture_Veritical";
	//启动时刻--画质模式超清
	public static final String OnStart_PictureMode_Chaoqing="OnStart_PictureMode_Chaoqing";
	//启动时刻--画质模式流畅
	public static final String OnStart_PictureMode_Liuchang="OnStart_PictureMode_Liuchang";
	//-----打开modan时候的各种权限允许不允许数量
	//启动时刻--图片权限
	public static final String OnStart_Permisson_StorageDisk_allowed="OnStart_Permisson_StorageDisk_allowed";
	/**
	 * The not-allowed outcome of the storage check, using the _Permit meaning that the keep-alive
	 * and battery comments above give.
	 */
	public static final String OnStart_Permisson_StorageDisk_Permit="OnStart_Permisson_StorageDisk_Permit";
	/**
	 * Used when the storage permission state could not be read, like the other _unknown keys.
	 */
	public static final String OnStart_Permisson_StorageDisk_unknown="OnStart_Permisson_StorageDisk_unknown";
	//启动时刻--位置权限
	public static final String OnStart_Permisson_Location_allowed="OnStart_Permisson_Location_allowed";
	/**
	 * The not-allowed outcome of the location permission check.
	 */
	public static final String OnStart_Permisson_Location_Permit="OnStart_Permisson_Location_Permit";
	/**
	 * Used when the location permission state could not be read.
	 */
	public static final String OnStart_Permisson_Location_unknown="OnStart_Permisson_Location_unknown";
	//启动时刻--短信权限
	public static final String OnStart_Permisson_Message_allowed="OnStart_Permisson_Message_allowed";
	/**
	 * The not-allowed outcome of the message permission check.
	 */
	public static final String OnStart_Permisson_Message_Permit="OnStart_Permisson_Message_Permit";
	/**
	 * Used when the message permission state could not be read.
	 */
	public static final String OnStart_Permisson_Message_unknown="OnStart_Permisson_Message_unknown";
	//启动时刻--附近权限
	public static final String OnStart_Permisson_Nearby_allowed="OnStart_Permisson_Nearby_allowed";
	/**
	 * The not-allowed outcome of the nearby permission check.
	 */
	public static final String OnStart_Permisson_Nearby_Permit="OnStart_Permisson_Nearby_Permit";
	/**
	 * Used when the nearby permission state could not be read.
	 */
	public static final String OnStart_Permisson_Nearby_unknown="OnStart_Permisson_Nearby_unknown";
	//启动时刻--在应用上顶权限
	public static final String OnStart_Permisson_TopOnApp_allowed="OnStart_Permisson_TopOnApp_allowed";
	/**
	 * The not-allowed outcome of the permission named in the comment above this group.
	 */
	public static final String OnStart_Permisson_TopOnApp_Permit="OnStart_Permisson_TopOnApp_Permit";
	/**
	 * Used when that permission's state could not be read.
	 */
	public static final String OnStart_Permisson_TopOnApp_unknown="OnStart_Permisson_TopOnApp_unknown";
	//启动时刻--wifi连接状况
	public static final String OnStart_RxWifi_Configured="OnStart_RxWifi_Configured";
	/**
	 * Counterpart of OnStart_RxWifi_Configured, for a start where Wi-Fi is not configured.
	 */
	public static final String OnStart_RxWifi_UnConfigured="OnStart_RxWifi_UnConfigured";
	//上屏时间
	public static final String FirstPicture_Duration="FirstPicture_Duration";
	//Cast模式Automic--Cable有线连接点击次数
	public static final String Cast_Cable_times="Cast_Cable_times";
	//Cast模式--Cable有线连接时长
	public static final String Cast_Cable_Duration="Cast_Cable_Duration";
	//Cast模式Automic--Guarantee保证连接被点击次数
	public static final String Cast_Guarantee_times="Cast_Guarantee_times";
	//通路--蓝牙音频连接失败次数
	public static final String BT_Audio_Failed_times="BT_Audio_Failed_times";
	//通路--蓝牙音频连接失败时长
	public static final String BT_Audio_Failed_Duration="BT_Audio_Failed_Duration";
	//通路--蓝牙音频连接成功次数
	public static final String BT_Audio_Success_times="BT_Audio_Success_times";
	//通路--蓝牙音频连接成功时长
	public static final String BT_Audio_Success_Duration="BT_Audio_Success_Duration";
	//通路--连接蓝牙不在页面上失败次数
	public static final String BT_Control_Failed_times="BT_Control_Failed_times";
	//通路--连接蓝牙不在页面上失败时长
	public static final String BT_Control_Failed_Duration="BT_Control_Failed_Duration";
	//通路--连接蓝牙不再页面上成功次数
	public static final String BT_Control_Success_times="BT_Control_Success_times";
	//通路--连接蓝牙不再页面上成功时长
	public static final String BT_Control_Success_Duration="BT_Control_Success_Duration";
	//通路--蓝牙连接框被点击次数
	public static final String BT_Click_times="BT_Click_times";
	//WIFI图标的点击次数
	public static final String WIFI_Click_times="WIFI_Click_times";
	//moan里面画质选项卡点击次数
	public static final String PictureMode_Click_times="PictureMode_Click_times";
	//设置点击次数
	public static final String Setting_Click_times="Setting_Click_times";
	//后台保活允许次数
	public static final String BG_Allow_times="BG_Allow_times";
	//Battery禁止优化
	public static final String Battery_optimize_times="Battery_optimize_times";
	//旋转横屏竖屏的点击
	public static final String Rotate_Click_times="Rotate_Click_times";
}
