/*
 * Supplies per-user values taken from the user plugin's current user: a topic prefix, the session
 * id and a shortened ecode. Each getter looks up the plugin again on every call and returns an
 * empty string when the plugin or the user is missing.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.user.bean.User;

public class UserTraceInfo implements UserDataProvider {
    @Override
    public String getTopicPrefix() {
        UserPlugin plugin = PluginManager.getPlugin(UserPlugin.class);
        if (plugin != null) {
            User user = plugin.getUserService().getUser();
            if (user != null) {
                // For example, uid 42 gives the prefix smart/mb/42.
                return "smart/mb/" + user.getUid();
            }
        }
        // An empty string, never null, means no current user.
        return "";
    }

    @Override
    public String getSid() {
        UserPlugin plugin = PluginManager.getPlugin(UserPlugin.class);
        if (plugin != null) {
            User user = plugin.getUserService().getUser();
            if (user != null) {
                return user.getSid();
            }
        }
        return "";
    }

    @Override
    public String getShortEcode() {
        UserPlugin plugin = PluginManager.getPlugin(UserPlugin.class);
        if (plugin != null) {
            User user = plugin.getUserService().getUser();
            if (user != null) {
                // middle 16 characters of the ecode digest
                return EcodeDigest.digest(user.getEcode()).substring(8, 24);
            }
        }
        return "";
    }
}
