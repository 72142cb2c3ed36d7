/*
 * Simulates data point (DP) handling for virtual devices, which have no hardware to send to.
 * sendDps checks each requested DP against the device schema. uploadToServer then reports the
 * accepted DPs to the cloud through reportDps and updates the cached bean's DP map. Results from
 * the cloud are only logged.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class VirtualBleDeviceHelper {

	private static final String TAG = "VirtualBleDeviceHelper";

	/**
	 * A single shared API instance that every report call goes through.
	 */
	private static BleDeviceApi business = new BleDeviceApi();


	public static String sendDps(String devId, String dps) {

		// Stays empty when the device is missing, is not virtual, or yields no DP ids.
		String acceptedDps = "";

		DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
		if (deviceBean != null && deviceBean.isVirtual()) {
			// The batch only confirms that the string parses into at least one DP id; the values
			// checked below come from a separate JSON parse.
			DpPackageBuilder.DpBatch batch = DpPackageBuilder.buildDpBatch(0, devId, dps);
			if (batch.dpIds == null || batch.dpTypes == null || batch.dpValues == null || batch.dpIds.size() == 0) {
				L.e(TAG, "sendDps dpIdList is empty");
			} else {
				Map<String, SchemaBean> schemaBeanMap = deviceBean.getSchemaMap();
				LinkedHashMap<String, Object> newDpsMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
				});

				Map<String, Object> returnDps = new HashMap<>();
				Map<String, Object> uploadMap = new HashMap<>();
				for (Map.Entry<String, Object> entry : newDpsMap.entrySet()) {
					// DPs not in the schema are skipped silently, so only known ids can be
					// accepted.
					SchemaBean schemaBean = schemaBeanMap.get(String.valueOf(entry.getKey()));
					if (schemaBean == null) {
						L.e(TAG, "updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
						continue;
					}
					boolean checkResult = DpValueValidator.checkValueValid(schemaBean, String.valueOf(entry.getKey()), entry.getValue());
					if (checkResult) {
						returnDps.put(String.valueOf(entry.getKey()), entry.getValue());
						uploadMap.put(String.valueOf(entry.getKey()), entry.getValue());
						// Raw DPs arrive as hex text: the cache and the returned JSON keep the hex
						// form, while the upload carries Base64. Example: "0a0b" becomes the bytes
						// 0x0a and 0x0b, which encode to "Cgs=".
						if (TextUtils.equals(DataTypeEnum.RAW.getType(), schemaBean.getType())) {
							uploadMap.put(String.valueOf(entry.getKey()), ByteStringUtil.bytesToUtf8String(Base64.encodeBase64(ByteArrayUtil.hexStringToBytes(String.valueOf(entry.getValue())))));
						}
					}
				}
				acceptedDps = new JSONObject(returnDps).toString();
				// When no DP passed validation, the result is "{}" and nothing is uploaded.
				if (TextUtils.isEmpty(acceptedDps) || TextUtils.equals(acceptedDps, "{}")) {
					L.e(TAG, "updateDpStatus: dps is null ****************************");
					return acceptedDps;
				}
				uploadToServer(deviceBean, devId, 0, acceptedDps, new JSONObject(uploadMap).toString());
			}
		}
		return acceptedDps;
	}
	/**
	 * 上传到服务器
	 * @param deviceBean
	 * @param mDevId
	 * @param dpsTime
	 * @param data
	 * @param uploadDps
	 */
	private static void uploadToServer(DeviceBean deviceBean, String mDevId, int dpsTime, String data, String uploadDps) {
		L.d(TAG, "uploadToServer uploadDps " + uploadDps + " mDevId  = " + mDevId);
		MeshLogReporter.logDps(mDevId, data, false);
		LinkedHashMap<String, Object> newDpsMap = JSONObject.parseObject(data, new TypeReference<LinkedHashMap<String, Object>>() {
		});

		// The cloud receives the upload form, with raw values in Base64, while the cache below is
		// compared and updated with the hex form.
		reportDps(mDevId, dpsTime, uploadDps);
		if (deviceBean != null) {
			Map<String, Object> dps = deviceBean.getDps();
			// The first key that is missing from the cache or holds a different value triggers a
			// merge of every new DP, and then the loop returns. If every value already matches,
			// the cache is left as is. Example: a cache of {"1":true} and data of {"1":true,"2":5}
			// skips key 1, then merges on key 2.
			for (Map.Entry<String, Object> newEntry : newDpsMap.entrySet()) {
				String key = newEntry.getKey();
				L.d(TAG, "oldDps:" + dps.get(key));
				if (null != dps.get(key)) {
					if (dps.get(key) != null && newEntry.getValue().equals(dps.get(key))) {
						continue;
					}
				}
				dps.putAll(newDpsMap);
				return;
			}
		}
	}
	/**
	 * 虚拟设备 dp 回传
	 * @param devId
	 * @param dpsTime
	 * @param dps
	 */
	private static void reportDps (String devId, int dpsTime, String dps) {
		// Neither outcome is passed back to sendDps, which returns whatever the cloud replies.
		business.reportDp(devId, dps, dpsTime, new Business.ResultListener<Boolean>() {
			@Override
			public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
				L.d(TAG, "bleDeviceDpReport  onFailure:" + businessResponse.getErrorCode() + "  " + businessResponse.getErrorMsg());
			}
			@Override
			public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
				L.d(TAG, "bleDeviceDpReport  onSuccess " + aBoolean);
			}
		});
	}
}
