/*
 * Static helpers over PackageManager's component enabled setting. Each builds a ComponentName from
 * the context's package and the given class.
 */
package com.assaabloy.mobilekeys.api.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Enables and disables the library's own Android components, and tells whether one is enabled. */
public final class AndroidComponentUtil {
    private AndroidComponentUtil() {
    }

    public static void toggleComponent(Context context, Class<?> component, boolean enable) {
        // DONT_KILL_APP asks the platform to keep the app's process running after the setting
        // changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isComponentEnabled(Context context, Class<?> component) {
        int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, component));
        // COMPONENT_ENABLED_STATE_DEFAULT counts as enabled here. A component left at its manifest
        // default therefore reports true, even if the manifest declares it disabled.
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    }
}
