/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry reachable here
 * serves: the callback of a permission request.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** The permissions that were granted; all is true when every asked permission was. */
    void onGranted(List<String> permissions, boolean all);

    /** The permissions that were refused; never is true when one of them was refused for good. */
    void onDenied(List<String> permissions, boolean never);
}
