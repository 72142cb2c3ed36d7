/*
 * Turns a geofence transition into a server action through a process-wide singleton. Enter and
 * exit map to "enter" and "exit". If a user is logged in, the action is reported through the
 * GeoFenceController plugin. Otherwise the fence is removed, so that no events keep arriving for a
 * logged-out user.
 */
package com.tuya.smart.common;

import com.google.android.gms.location.Geofence;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.OnTuyaGeoFenceStatusListener;

public class GeoFenceManager {

    private static final String TAG = GeoFenceManager.class.getSimpleName();
    private GeoFenceBusiness business = new GeoFenceBusiness();

    private GeoFenceManager() {
    }

    static class SingletonHolder {
        /**
         * The holder class makes the instance load lazily on the first getInstance call, and the
         * class loader makes that creation thread-safe.
         */
        static final GeoFenceManager INSTANCE = new GeoFenceManager();
    }

    static GeoFenceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Handles geofence transitions reported by Location Services.
     */

    public void handleTransition(int transitionType, final Geofence geofence) {

        String action;
        // Map the transition type to the action that gets reported.
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "enter";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "exit";
                break;
            // Other transition types, such as dwell, are logged and ignored without reporting or
            // removing anything.
            default:
                L.d(TAG, String.format("Geofence transition error: invalid transition type %1$d",
                    transitionType));
                return;
        }
        final String _action = action;
        GeoFenceController geoFence = PluginManager.getPlugin(GeoFenceController.class);
        UserPlugin userPlugin = PluginManager.getPlugin(UserPlugin.class);

        // Reporting needs both plugins, a user object, and a logged-in state. If any of these is
        // missing, the code falls through to removal.
        if (geoFence != null && userPlugin != null && userPlugin.getUser() != null && userPlugin.getUser().isLogin()) {
            geoFence.reportFence(geofence.getRequestId(), action);
        } else if (geoFence != null) {
            OnTuyaGeoFenceStatusListener listener = new OnTuyaGeoFenceStatusListener() {
                @Override
                public void onSuccess() {
                    L.d(TAG, "user is logout,remove " + geofence.getRequestId() + " " + _action + " geofence Success");
                }

                @Override
                public void onFail(Exception e) {
                    L.d(TAG, "user is logout,remove " + geofence.getRequestId() + " " + _action + " geofence Fail");
                }
            };
            geoFence.removeGeofence(geofence.getRequestId(), listener);
        }
    }

    public void destroy() {
        if (business != null) {
            // Releases the business object's pending requests. It does not touch any registered
            // geofences.
            business.onDestroy();
        }
    }
}
