/*
 * Finds mesh devices during a Bluetooth LE scan by one of four criteria: mesh name plus MAC, mesh
 * name plus mesh address, mesh name alone, or a set of advertised service UUIDs. Each start method
 * stores its criteria in fields and registers a ScanRequest whose filter parses the raw
 * advertisement into a SearchDeviceBean, stores it in scanLeBean.parseObject and accepts or
 * rejects it. Because the searcher is the request's LeScanResponse, accepted results arrive in
 * onDeviceFounded, which passes the parsed bean to the caller's SearchResponse. The criteria,
 * callback and request fields are shared, so each new search overwrites the previous one's.
 * stopSearch removes the current request and sets a flag that drops later results.
 */
package com.tuya.smart.common;

import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.ITuyaBleScanner;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanFilter;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.sdk.sigmesh.bean.ScanRecord;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BlueMeshSearcher implements LeScanResponse {
    private static final String TAG = "BlueMeshSearch";
    private static final int TYPE_UUID = 0;
    private static final int TYPE_MAC_FILTER = 1;
    private static final int TYPE_MAC = 1;
    private static final int TYPE_ADDRESS = 2;
    /**
     * Service UUIDs a device must advertise in a UUID search; it is cleared at the start of every
     * search.
     */
    private List<ParcelUuid> serviceUuids = new ArrayList<>();
    private SearchResponse searchResponse;
    /**
     * Set by stopSearch and reset by each start method; while true, onDeviceFounded discards
     * results.
     */
    private boolean stopped;
    private int searchType;
    private String meshName;
    private String mac;
    /**
     * -1 is the wildcard: the address search then accepts any mesh address.
     */
    private int meshAddress = -1;
    /**
     * Holds only the most recent request, so stopSearch can remove only that one.
     */
    private ScanRequest request;
    private ITuyaBleScanner scanner;

    public BlueMeshSearcher(Context context) {
        scanner = TuyaBleScanner.newInstance(context);
    }


    /**
     * Accepts a device only when its parsed mesh name and MAC both equal the given values.
     * TextUtils.equals treats two nulls as equal, so a null name matches only beans whose mesh
     * name is also null.
     */
    public void startSearchByMac(final String name, long timeout, final String mac, SearchResponse searchResponse) {
        this.stopped = false;
        this.meshName = name;
        this.mac = mac;

        searchType = TYPE_MAC;
        serviceUuids.clear();
        ScanRequest.Builder builder = new ScanRequest.Builder().setDuration(timeout).setType(FilterTypeEnum.ADD).setResponse(this).setScanFilter(new ScanFilter() {
            @Override
            public boolean filter(ScanLeBean scanLeBean) {
                TuyaBleLogger.debug(TAG, "filter: scanLeBean = " + scanLeBean.address + ", name = " + scanLeBean.name);
                boolean isOk = false;
                // A null result means the advertisement could not be parsed, and such devices are
                // rejected.
                SearchDeviceBean searchDeviceBean = SearchDeviceBeanFactory.build(scanLeBean.device, scanLeBean.scanRecord, scanLeBean.rssi);
                if (searchDeviceBean != null) {
                    // The bean is stored before the match test; onDeviceFounded later reads it
                    // back from parseObject.
                    scanLeBean.parseObject = searchDeviceBean;
                    if (TextUtils.equals(meshName, searchDeviceBean.getMeshName()) && TextUtils.equals(BlueMeshSearcher.this.mac, searchDeviceBean.getMacAdress())) {
                        isOk = true;
                    }
                }
                return isOk;
            }

            @Override
            public boolean filterOnly(ScanLeBean scanLeBean) {
                return false;
            }
        });
        // The callback and request are set before the request is added, so callbacks fired once
        // scanning begins find them.
        this.searchResponse = searchResponse;
        this.request = builder.build();
        scanner.addScanRequest(request);
    }

    /**
     * A device passes when its mesh name matches and its mesh address equals the given one, or any
     * address when address is -1.
     */
    public void startSearchByMeshAddress(final String name, final int address, long timeout, SearchResponse searchResponse) {
        this.stopped = false;
        this.meshName = name;
        this.meshAddress = address;

        serviceUuids.clear();
        searchType = TYPE_ADDRESS;
        ScanRequest.Builder builder = new ScanRequest.Builder().setDuration(timeout).setType(FilterTypeEnum.ADD).setResponse(this).setScanFilter(new ScanFilter() {
            @Override
            public boolean filter(ScanLeBean scanLeBean) {
                SearchDeviceBean searchDeviceBean = SearchDeviceBeanFactory.build(scanLeBean.device, scanLeBean.scanRecord, scanLeBean.rssi);
                // The bean is stored even when it is null, but the filter below then returns
                // false, so a null bean is never delivered.
                scanLeBean.parseObject = searchDeviceBean;
                // The null test comes first so getMeshAddress is never called on a null bean. With
                // meshAddress 5 and a matching name, a device at address 5 passes and one at
                // address 7 is rejected.
                return searchDeviceBean != null && (meshAddress == -1 || searchDeviceBean.getMeshAddress() == meshAddress) && TextUtils.equals(meshName, searchDeviceBean.getMeshName());
            }

            @Override
            public boolean filterOnly(ScanLeBean scanLeBean) {
                return false;
            }
        });
        this.searchResponse = searchResponse;
        this.request = builder.build();
        scanner.addScanRequest(request);
    }

    /**
     * For a null or empty array no request is added and no callback fires. The log line is the
     * only trace, and searchResponse keeps its previous value.
     */
    public void startSearchByServiceUuids(UUID[] serviceUUIDs, long timeout, SearchResponse searchResponse) {
        this.stopped = false;
        searchType = TYPE_UUID;
        serviceUuids.clear();
        if (serviceUUIDs != null && serviceUUIDs.length != 0) {
            if (serviceUUIDs != null) {
                for (UUID item : serviceUUIDs) {
                    serviceUuids.add(new ParcelUuid(item));
                }
            }
            ScanRequest.Builder builder = new ScanRequest.Builder().setDuration(timeout).setType(FilterTypeEnum.ADD).setResponse(this).setScanFilter(new ScanFilter() {
                @Override
                public boolean filter(ScanLeBean scanLeBean) {
                    boolean isOk = false;
                    if (scanLeBean.device != null) {
                        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanLeBean.scanRecord);
                        // containsAll requires every requested UUID to be advertised, while extra
                        // ones are allowed: requesting {A} passes a device advertising {A, B}.
                        if (scanRecord != null && scanRecord.getServiceUuids() != null && scanRecord.getServiceUuids().containsAll(serviceUuids)) {
                            MeshLogger.debug(TAG, "found name:" + scanLeBean.device.getAddress());
                            // Service data is taken for the first requested UUID only.
                            // buildSearchDevice always builds a SigMeshSearchDeviceBean, so the
                            // cast holds.
                            SigMeshSearchDeviceBean searchResult = (SigMeshSearchDeviceBean) SigMeshSearchUtils.buildSearchDevice(
                                    scanLeBean.device, scanLeBean.scanRecord,scanRecord.getServiceData(serviceUuids.get(0)), scanLeBean.rssi);
                            // The parsed record is attached so consumers of the bean need not
                            // parse the raw bytes again.
                            searchResult.setScanRecordBean(scanRecord);
                            scanLeBean.parseObject = searchResult;
                            isOk = true;
                        }
                    }
                    return isOk;
                }

                @Override
                public boolean filterOnly(ScanLeBean scanLeBean) {
                    return false;
                }
            });
            this.searchResponse = searchResponse;
            this.request = builder.build();
            scanner.addScanRequest(request);
        } else {
            MeshLogger.info(TAG, "serviceUUIDs is empty");
        }
    }

    /**
     * Accepts devices whose mesh name equals the given name or equals "out_of_mesh". It shares
     * TYPE_UUID with the service-UUID search; isMatch tells the two apart by whether meshName is
     * empty.
     */
    public void startSearchByMeshName(final String name, long timeout, SearchResponse searchResponse) {
        stopped = false;
        searchType = TYPE_UUID;
        meshName = name;
        serviceUuids.clear();
        ScanRequest.Builder builder = new ScanRequest.Builder().setDuration(timeout).setType(FilterTypeEnum.ADD).setResponse(this).setScanFilter(new ScanFilter() {
            @Override
            public boolean filter(ScanLeBean scanLeBean) {
                boolean isOk = false;
                SearchDeviceBean searchDeviceBean = SearchDeviceBeanFactory.build(scanLeBean.device, scanLeBean.scanRecord, scanLeBean.rssi);
                if (searchDeviceBean != null) {
                    if (TextUtils.equals(meshName, searchDeviceBean.getMeshName()) || TextUtils.equals("out_of_mesh", searchDeviceBean.getMeshName())) {
                        scanLeBean.parseObject = searchDeviceBean;
                        isOk = true;
                    }
                }
                return isOk;
            }

            @Override
            public boolean filterOnly(ScanLeBean scanLeBean) {
                return false;
            }
        });
        this.searchResponse = searchResponse;
        this.request = builder.build();
        scanner.addScanRequest(request);
    }

    /**
     * A non-empty meshName takes precedence, and serviceUUIDs are then ignored; a null or empty
     * name falls back to the UUID search.
     */
    public void startSearch(String meshName, UUID[] serviceUUIDs, long timeout, SearchResponse searchResponse) {
        if (!TextUtils.isEmpty(meshName)) {
            startSearchByMeshName(meshName, timeout, searchResponse);
        } else {
            startSearchByServiceUuids(serviceUUIDs, timeout, searchResponse);
        }
    }

    @Override
    public void onScanStart() {
    }

    @Override
    public synchronized void onDeviceFounded(ScanLeBean scanLeBean) {
        if (stopped) {
            return;
        }
        if (null != searchResponse) {
            SearchDeviceBean parseResult = (SearchDeviceBean) scanLeBean.parseObject;
            searchResponse.onDeviceFound(parseResult);
        }
    }

    /**
     * Repeats the filter criteria on an already built bean, chosen by searchType. Under TYPE_UUID,
     * a non-empty meshName means a name search, and otherwise the advertised UUIDs are checked.
     */
    private boolean isMatch(SearchDeviceBean searchResult) {
        boolean isOk = false;
        if (searchType == TYPE_UUID) {
            if (!TextUtils.isEmpty(meshName)) {
                if (TextUtils.equals(meshName, searchResult.getMeshName())) {
                    isOk = true;
                } else if (TextUtils.equals("out_of_mesh", searchResult.getMeshName())) {
                    isOk = true;
                }
            } else if (searchResult.getDevice() != null) {
                MeshLogger.debug(TAG, "name:" + searchResult.getDevice().getName());
                ScanRecord scanRecord = ScanRecord.parseFromBytes(searchResult.getScanRecord());
                if (scanRecord != null && scanRecord.getServiceUuids() != null && scanRecord.getServiceUuids().containsAll(this.serviceUuids)) {
                    // Only sig mesh beans get the parsed record attached; other bean types still
                    // match without it.
                    if (searchResult instanceof SigMeshSearchDeviceBean) {
                        ((SigMeshSearchDeviceBean) searchResult).setScanRecordBean(scanRecord);
                    }
                    isOk = true;
                }
            }
        } else if (searchType == TYPE_MAC) {
            if (TextUtils.equals(meshName, searchResult.getMeshName())) {
                if (TextUtils.equals(mac, searchResult.getMacAdress())) {
                    isOk = true;
                }
            }
        } else if (searchType == TYPE_ADDRESS) {
            if (meshAddress == -1 || searchResult.getMeshAddress() == meshAddress) {
                isOk = TextUtils.equals(meshName, searchResult.getMeshName());
            }
        }
        return isOk;
    }

    @Override
    public void onScanStop() {
        MeshLogger.debug(TAG, "onSearchStopped");
        if (null != searchResponse) {
            searchResponse.onSearchStopped();
        }
    }

    /**
     * Idempotent: a second call returns early, so the request is removed only once.
     */
    public void stopSearch() {
        MeshLogger.debug(TAG, "stopSearch");
        if (stopped) {
            return;
        }
        stopped = true;
        scanner.removeScanRequest(request);
    }

    @Override
    public void onScanCancel() {
        MeshLogger.debug(TAG, "onSearchCanceled");
        if (null != searchResponse) {
            searchResponse.onSearchCanceled();
        }
    }

}
