/*
 * Registers server-defined geofences with the Play services geofencing API and reports transitions
 * back to the server. syncGeofences fetches the fence list through GeoFenceBusiness, converts each
 * entry into a LocationInfo and passes it to addGeofence. addGeofence first removes any old
 * registration with that id and then registers it again. A set of registered ids is kept in memory
 * and mirrored to preferences, so later adds of the same id are skipped. The set is emptied when
 * the computed boot time has moved forward, because the system clears geofences on reboot.
 * Transitions are delivered to GeoFenceReceiver through one cached PendingIntent.
 */
package com.tuya.smart.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.tuya.sdk.map.bean.TuyaGeoFence;
import com.tuya.smart.android.base.utils.PreferencesUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.scene.ConditionExtraInfoBean;
import com.tuya.smart.sdk.api.OnTuyaGeoFenceStatusListener;
import com.tuya.smart.sdk.bean.LocationInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GeoFenceClient implements GeoFenceController {

    private static final String TAG = GeoFenceClient.class.getSimpleName();
    private Context context;
    private PendingIntent pendingIntent;
    /**
     * Tolerance for drift in the computed boot time, since two readings taken in the same boot
     * rarely give exactly the same value.
     */
    public static final int DEDUP_INTERVAL_MS = 5000;

    /**
     * Ids that were added successfully, stored under "key_geofence_ids". addGeofence skips any id
     * found here, so the set must shrink whenever a fence is removed, or the fence would never be
     * added again.
     */
    private HashSet<String> registeredIds;
    /**
     * Created lazily inside removeGeofence and removeAllGeofences. registerGeofence relies on one
     * of them having run first.
     */
    private GeofencingClient geofencingClient;

    public GeoFenceClient(Context context) {
        this.context = context.getApplicationContext();
        registeredIds = PreferencesUtil.getStringSet("key_geofence_ids");
        if (shouldResync()) {
            clearRegisteredIds();
        }
    }

    // Stores the current boot time and reports whether it moved by more than the interval.
    private boolean shouldResync() {
        long old = PreferencesUtil.getLong("key_start_time");
        // Wall time minus time since boot gives the moment the device booted. It stays nearly
        // constant within one boot and jumps after a reboot.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        PreferencesUtil.set("key_start_time", bootTime);
        // Only a forward move counts. For example, old 1,000,000 and new 1,003,000 differ by 3000,
        // which does not exceed 5000, so nothing is cleared. A reboot an hour later gives a
        // difference near 3,600,000, which clears the set.
        return bootTime - old > DEDUP_INTERVAL_MS;
    }

    private void clearRegisteredIds() {
        if (registeredIds != null) {
            registeredIds.clear();
        }
        // Stores a new empty set rather than the cleared field, so the persisted copy is empty
        // even when registeredIds was null.
        PreferencesUtil.set("key_geofence_ids", new HashSet<String>());
    }

    private GeofencingRequest buildRequest(Geofence fence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // If the device is already inside the circle when the fence is added, an enter event fires
        // at once instead of waiting for the next crossing.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofence(fence);
        return builder.build();
    }

    /**
     * Cached so that every add uses the same intent, which lets removeAllGeofences remove all of
     * them in one call. FLAG_UPDATE_CURRENT reuses an existing matching intent instead of creating
     * a second one.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeoFenceReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    @Override
    public void addGeofence(final int transation, final LocationInfo info, final OnTuyaGeoFenceStatusListener onTuyaGeoFenceStatusListener) {
        try {
            // The transition mask comes from the caller, and expiration is disabled so the fence
            // stays until it is removed or the device reboots.
            final Geofence geofence = new Geofence.Builder()
                    .setRequestId(info.getGeoFenceId())
                    .setCircularRegion(
                            info.getLat(),
                            info.getLng(),
                            info.getGeoFenceRadius()
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transation)
                    .build();


            // If fine location is not granted, or the id is already registered, the method only
            // logs and the listener receives no callback.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if (registeredIds.contains(info.getGeoFenceId())) {
                    L.d(TAG, info.getGeoFenceId() + " is already register");
                } else {
                    // Remove any previous registration of this id, then add it again either way.
                    removeGeofence(info.getGeoFenceId(), new OnTuyaGeoFenceStatusListener() {
                        @Override
                        public void onSuccess() {
                            // Registration runs in both outcomes. The remove step also creates
                            // geofencingClient, which registerGeofence dereferences, so it must
                            // not be skipped.
                            registerGeofence(geofence, info, onTuyaGeoFenceStatusListener);
                        }

                        @Override
                        public void onFail(Exception e) {
                            registerGeofence(geofence, info, onTuyaGeoFenceStatusListener);
                        }
                    });
                }
            } else {
                L.d(TAG, android.Manifest.permission.ACCESS_FINE_LOCATION + " is denied");
            }
        } catch (Throwable throwable) {
            // Exceptions raised while building the fence or checking the permission are passed to
            // the listener as onFail.
            if (onTuyaGeoFenceStatusListener != null) {
                onTuyaGeoFenceStatusListener.onFail(new Exception(throwable));
            }
        }
    }

    private void registerGeofence(final Geofence geofence, final LocationInfo info, final OnTuyaGeoFenceStatusListener onTuyaGeoFenceStatusListener) {
        geofencingClient.addGeofences(buildRequest(geofence), getPendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Geofences added.
                        L.d(TAG, info.getGeoFenceId() + " geofence add success");
                        // The id is recorded only after the system confirms the add and is
                        // persisted at once, so the skip in addGeofence still works after the
                        // process restarts.
                        registeredIds.add(info.getGeoFenceId());
                        PreferencesUtil.set("key_geofence_ids", registeredIds);
                        if (onTuyaGeoFenceStatusListener != null) {
                            onTuyaGeoFenceStatusListener.onSuccess();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failed to add geofences.
                        L.d(TAG, info.getGeoFenceId() + " geofence add fail " + e.toString());
                        // On failure the id stays out of registeredIds, so a later sync will try
                        // this fence again.
                        if (onTuyaGeoFenceStatusListener != null) {
                            onTuyaGeoFenceStatusListener.onFail(e);
                        }
                    }
                });
    }

    @Override
    public void removeAllGeofences(final OnTuyaGeoFenceStatusListener listener) {
        try {
            if (geofencingClient == null) {
                geofencingClient = LocationServices.getGeofencingClient(context);
            }
            // Removing by PendingIntent drops every fence registered through this client in a
            // single request.
            geofencingClient.removeGeofences(getPendingIntent())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (listener != null) {
                                listener.onFail(e);
                            }
                            L.d(TAG, "geofence remove all fail " + e.toString());
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            // The id set is cleared only on success. It runs after the listener is
                            // notified.
                            clearRegisteredIds();
                            L.d(TAG, "geofence remove all success");
                        }
                    });
        } catch (Throwable throwable) {

        }
    }

    @Override
    public void removeGeofence(final String geoFenceId, final OnTuyaGeoFenceStatusListener listener) {
        try {
            if (geofencingClient == null) {
                geofencingClient = LocationServices.getGeofencingClient(context);
            }
            List<String> ids = new ArrayList<>();
            ids.add(geoFenceId);
            // Removes only the given request id. Removing an id that is not registered still goes
            // through the system call.
            geofencingClient.removeGeofences(ids)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (listener != null) {
                                listener.onFail(e);
                            }
                            L.d(TAG, geoFenceId + " geofence remove fail" + e.toString());
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            // On success the id leaves the set, which lets a later addGeofence
                            // register it again. On failure the set is unchanged.
                            removeRegisteredId(geoFenceId);
                            L.d(TAG, geoFenceId + " geofence remove success");
                        }
                    });
        } catch (Throwable throwable) {

        }
    }

    private void removeRegisteredId(String id) {
        registeredIds.remove(id);
        PreferencesUtil.set("key_geofence_ids", registeredIds);
    }

    @Override
    public void syncGeofences() {
        fetchFences();
    }

    private void fetchFences() {
        GeoFenceBusiness business = new GeoFenceBusiness();
        business.queryFences(new Business.ResultListener<ArrayList<TuyaGeoFence>>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ArrayList<TuyaGeoFence> tuyaGeoFences, String s) {
                L.d(TAG, businessResponse.getErrorCode() + " " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<TuyaGeoFence> geoFences, String s) {
                L.d(TAG, businessResponse.getResult());
                // A null or empty list leaves the current registrations untouched.
                if (geoFences != null && geoFences.size() > 0) {
                    for (TuyaGeoFence tuyaGeoFence : geoFences) {
                        registerFence(tuyaGeoFence);
                    }
                }
            }
        });
    }

    private void registerFence(TuyaGeoFence fence) {
        // Fences without an id, without parsable extra info, or without a center holding both
        // "latitude" and "longitude" are skipped silently.
        if (fence.getFenceId() != null) {
            final LocationInfo info = new LocationInfo();
            info.setGeoFenceId(fence.getFenceId());
            ConditionExtraInfoBean conditionExtraInfoBean = JSON.parseObject(fence.getExtraInfo(), ConditionExtraInfoBean.class);
            if (conditionExtraInfoBean == null) {
                return;
            }
            Map<String, Double> center = conditionExtraInfoBean.getCenter();
            if (center == null) {
                return;
            }
            Double lat = center.get("latitude");
            Double lng = center.get("longitude");
            if (lat == null || lng == null) {
                return;
            }
            info.setLat(lat);
            info.setLng(lng);
            info.setGeoFenceRadius(conditionExtraInfoBean.getRadius());
            // Any expr containing "enter" watches entry, and every other expr watches exit. For
            // example, an expr holding "enter" yields GEOFENCE_TRANSITION_ENTER.
            final int type = fence.getExpr().contains("enter") ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            addGeofence(type, info, new OnTuyaGeoFenceStatusListener() {
                @Override
                public void onSuccess() {
                    L.d(TAG, info.getGeoFenceId() + (type == Geofence.GEOFENCE_TRANSITION_ENTER ? " enter" : " exit") + " add GeoFence success");
                }

                @Override
                public void onFail(Exception e) {
                    L.d(TAG, info.getGeoFenceId() + (type == Geofence.GEOFENCE_TRANSITION_ENTER ? " enter" : " exit") + " add GeoFence Fail");
                }
            });
        }
    }

    @Override
    public void reportFence(final String fenceId, final String action) {
        GeoFenceBusiness geoBusiness = new GeoFenceBusiness();
        // An empty or null id returns before any request is sent. The server result is only
        // logged.
        if (TextUtils.isEmpty(fenceId)) {
            return;
        }
        geoBusiness.reportFence(fenceId, action, new Business.ResultListener<Boolean>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean object, String errorMsg) {
                L.d(TAG, fenceId + " " + action + " report onFailure");
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean object, String errorMsg) {
                L.d(TAG, fenceId + " " + action + " report onSuccess");
            }
        });
    }
}
