/*
 * Checks whether the app may draw overlay windows and opens the system screen where the user
 * grants that right. The check picks a strategy by API level. Below KitKat it always answers true,
 * and from Oreo it asks AppOpsManager. From Marshmallow to Nougat it uses
 * Settings.canDrawOverlays, and from KitKat to Lollipop it reaches AppOpsManager through
 * reflection. Requesting the permission only does something on Marshmallow and later; earlier
 * versions return without action.
 */
package com.galdalor.screenrecorder.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FloatWindowUtils {

    private static final String TAG = "FloatWindowManager";
    private static Dialog dialog;

    public static boolean checkFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        // The Oreo test is nested inside the Marshmallow one, so versions from Marshmallow up
        // never reach the reflective branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsMgr == null) {
                    return false;
                }
                // checkOpNoThrow returns a mode instead of throwing on failure, so the result can
                // be compared directly.
                int mode = appOpsMgr.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), context
                        .getPackageName());
                // In default mode the result depends on the granted permission
                if (mode == AppOpsManager.MODE_DEFAULT) {
                    return context.checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
                }
                // Any other mode, such as MODE_IGNORED or MODE_ERRORED, means no overlay rights.
                return mode == AppOpsManager.MODE_ALLOWED;
            } else {
                return Settings.canDrawOverlays(context);
            }
        } else {
            // Reflection reads APP_OPS_SERVICE and calls checkOp by name. A missing member, a
            // failed cast or an exception from checkOp all end in the catch and give false.
            try {
                Class clazz = Class.forName("android.content.Context");
                Field declaredField = clazz.getDeclaredField("APP_OPS_SERVICE");
                declaredField.setAccessible(true);
                // The argument to get is ignored for a static field, so passing the class works;
                // the same holds for getInt below.
                Object obj = declaredField.get(clazz);
                if (!(obj instanceof String)) {
                    return false;
                }
                String appOpsService = (String) obj;
                obj = clazz.getMethod("getSystemService", String.class).invoke(context, appOpsService);
                Class appOpsClass = Class.forName("android.app.AppOpsManager");
                Field modeAllowedField = appOpsClass.getDeclaredField("MODE_ALLOWED");
                modeAllowedField.setAccessible(true);
                Method checkOp = appOpsClass.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
                // Binder.getCallingUid equals the app's own uid when no incoming binder call is
                // being handled, and the result is compared against MODE_ALLOWED read from the
                // class.
                int result = (Integer) checkOp.invoke(obj, 24, Binder.getCallingUid(), context.getPackageName());
                return result == modeAllowedField.getInt(appOpsClass);
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static void applyPermission(Context context) {
        commonROMPermissionApply(context);
    }

    /**
     * Below Marshmallow nothing happens: no settings screen is opened and no callback runs.
     */
    private static void commonROMPermissionApply(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This two-argument overload confirms at once, so the settings screen opens without
            // any dialog being shown.
            showConfirmDialog(context, new OnConfirmResult() {
                @Override
                public void confirmResult(boolean confirm) {
                    if (confirm) {
                        try {
                            Class clazz = Settings.class;
                            // The intent action is read by name from Settings; if the lookup or
                            // startActivity fails, the error is logged and the user sees nothing.
                            Field field = clazz.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
                            Intent intent = new Intent(field.get(null).toString());
                            // NEW_TASK is required because the context may not be an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                    } else {
                        Log.d(TAG, "user manually refuse OVERLAY_PERMISSION");
                    }
                }
            });
        }
    }

    private interface OnConfirmResult {
        void confirmResult(boolean confirm);
    }

    /**
     * Calls back with true immediately, without any user interface.
     */
    private static void showConfirmDialog(Context context, OnConfirmResult result) {
        result.confirmResult(true);
    }

    private static void showConfirmDialog(Context context, String message, final OnConfirmResult result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton("现在去开启",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("暂不开启",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirmResult(false);
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }
}
