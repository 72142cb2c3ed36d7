/*
 * Processes geofence broadcasts as queued background work. It decodes each intent into a
 * geofencing event, logs a readable message for error events, and otherwise hands every triggering
 * fence, together with the transition type, to GeoFenceManager. GeoFenceManager decides whether to
 * report or remove the fence.
 */
package com.tuya.smart.common;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeoFenceIntentService extends JobIntentService {
    private static final String TAG = GeoFenceIntentService.class.getSimpleName();

    public static void enqueue(@NonNull Context context,@NonNull Intent work) {
        // JobIntentService expects every enqueue for this service class to use the same job id, so
        // this constant must not change per call.
        enqueueWork(context, GeoFenceIntentService.class, 111, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleGeofenceIntent(intent);
    }

    protected void handleGeofenceIntent(@Nullable Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (null != geofencingEvent) {
            // Error events carry no usable fences, so only a message is logged.
            if (geofencingEvent.hasError()) {
                String errorMessage = getErrorMessage(
                        geofencingEvent.getErrorCode());
                L.e(TAG, errorMessage);
            } else {
                // Get the type of transition (entry or exit)
                int transitionType = geofencingEvent.getGeofenceTransition();

                List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
                // One event can contain several fences that share a single transition type.
                dispatchTransitions(geofences, transitionType);
            }
        }
    }

    private void dispatchTransitions(List<Geofence> fences, int transitionType) {
        List<String> fenceIds = new ArrayList<String>();
        for (Geofence geofence : fences) {
            fenceIds.add(geofence.getRequestId());
            // Each fence is handled on its own, and the collected ids are only used for the log
            // line below.
            GeoFenceManager.getInstance().handleTransition(transitionType, geofence);
        }
        L.d(TAG, "1: " + Arrays.toString(fenceIds.toArray()));
    }

    /**
     * Maps a geofencing error code to a readable message.
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {

            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence service is not available now";

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Your app has registered too many geofences";

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "You have provided too many PendingIntents to the addGeofences() call";

            default:
                // Any code not listed above, including ones added in later library releases, gets
                // this generic text.
                return " Unknown error: the Geofence service is not available now";
        }
    }


}
