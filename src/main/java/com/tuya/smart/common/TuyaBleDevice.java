/*
 * Acts as the device handle for one Bluetooth device, found by a device id for cloud and cache
 * lookups and by a uuid for local Bluetooth calls. publishDps picks one route per call: virtual
 * devices go to VirtualBleDeviceHelper, a device in local-connection status 12 goes over
 * Bluetooth, a cloud-online device goes through the gateway, and anything else fails as offline.
 * Remove, reset, rename and icon changes go through a cloud device object and, for remove and
 * reset, then through the Bluetooth manager. A BleDeviceMonitor is created only by
 * registerDevListener and released by onDestroy. Until then, publishDps skips its logging and DP
 * echo steps.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.manager.WiFiOperateController;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;
import com.tuya.smart.home.sdk.api.IWarningMsgListener;
import com.tuya.smart.home.sdk.callback.ITuyaDeviceUpgradeStatusCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IDeviceListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.WifiSignalListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.io.File;
import java.util.List;
import java.util.Map;

public class TuyaBleDevice implements ITuyaDevice {

	private static final String TAG = "tyble_TuyaDevice";

	/**
	 * Used for cache and cloud lookups, for the Bluetooth status check and for local publishing.
	 */
	private String devId;

	/**
	 * Passed to the Bluetooth manager for removal, factory reset and local publishing.
	 */
	private String uuid;

	/**
	 * Null until registerDevListener runs and again after onDestroy, so every use checks it first.
	 */
	private BleDeviceMonitor channel;

	public TuyaBleDevice(String devId, String uuid) {
		this.devId = devId;

		this.uuid = uuid;
	}

	@Override
	public void onDestroy() {
		if (null != channel) {
			channel.onDestroy();
			// Clearing the reference makes the next registerDevListener build a fresh monitor
			// instead of reusing a destroyed one.
			channel = null;
		}
	}

	@Override
	public void removeDevice(final IResultCallback iControlCallback) {

		// The cloud step runs first, and local cleanup only starts after it succeeds, so a cloud
		// failure leaves the Bluetooth side untouched.
		ITuyaDevice wifiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);

		if (wifiDevice != null) {
			wifiDevice.removeDevice(new IResultCallback() {
				@Override
				public void onError(String s, String s1) {
					if (null != iControlCallback) {
						iControlCallback.onError(s, s1);
					}
				}

				@Override
				public void onSuccess() {
					// The local removal result is discarded, and the caller's onSuccess below is
					// sent right away without waiting for it.
					TuyaBleManager.INSTANCE.removeDevice(uuid, new IResultCallback() {
						@Override
						public void onError(String s, String s1) {
						}

						@Override
						public void onSuccess() {
						}
					});
					if (null != iControlCallback) {
						iControlCallback.onSuccess();
					}
				}
			});
		} else {
			if (null != iControlCallback) {
				iControlCallback.onError("error", "not found device");
			}
		}


	}

	@Override
	public void renameDevice(String name, final IResultCallback iControlCallback) {

		DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
		if (deviceBean == null) {
			if (null != iControlCallback) {
				iControlCallback.onError("error", "device not found");
			}
			return;
		}


		// A device whose parent has a cached bean is renamed through the Bluetooth manager using
		// the parent id. Without such a parent, the rename goes through the cloud device object.
		DeviceBean bean = ModuleBusiness.INSTANCE.getDeviceBean(deviceBean.getParentId());
		if (bean != null) {
			TuyaBleManager.INSTANCE.renameDevice(deviceBean.getParentId(), deviceBean.getDevId(),
					name, iControlCallback);

		} else {


			ITuyaDevice wifiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);

			if (wifiDevice != null) {
				wifiDevice.renameDevice(name, new IResultCallback() {
					@Override
					public void onError(String s, String s1) {
						if (null != iControlCallback) {
							iControlCallback.onError(s, s1);
						}
					}

					@Override
					public void onSuccess() {
						if (null != iControlCallback) {
							iControlCallback.onSuccess();
						}
					}
				});
			} else {
				if (null != iControlCallback) {
					iControlCallback.onError("error", "device not found");
				}
			}

		}

	}

	@Override
	public void publishDps(String s, TYDevicePublishModeEnum tyDevicePublishModeEnum, IResultCallback iControlCallback) {

	}

	@Override
	public void publishDps(final String data, final IResultCallback iControlCallback) {

		L.d(TAG, "TuyaBleDevice publishDps:" + data+ " this "+this );
		if (channel != null) {
			channel.log("TuyaBleDevice publishDps:" + data + " this " + this);
		}
		DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
		if (deviceBean == null) {
			if (null != iControlCallback) {
				iControlCallback.onError("error", "device not found");
			}
			return;
		}
		if (deviceBean.isVirtual()) {
			// Returns the JSON of the DPs that passed schema checks, or an empty string when
			// nothing could be sent. A result of "{}" is not empty, so it still reaches onSuccess
			// below.
			String acceptedDps = VirtualBleDeviceHelper.sendDps(deviceBean.getDevId(), data);
			if (channel != null) {
				// Echoes the accepted DPs to registered listeners locally, because a virtual
				// device has no real report to wait for.
				channel.handleDpUpdate(acceptedDps);
			}
			if (null != iControlCallback) {
				if (acceptedDps == null || acceptedDps.isEmpty()) {
					iControlCallback.onError("error", "dps not accepted");
				} else {
					iControlCallback.onSuccess();
				}
			}
			return;
		}

		// 12: device connected over the local BLE channel
		if (TuyaBleManager.INSTANCE.getBleDeviceStatus(devId) == 12) {
			L.w(TAG, "publishDps: Local Channel");
			if (channel != null) {
				channel.log("publishDps: Local Channel");
			}
			TuyaBleManager.INSTANCE.publishDps(devId, data, uuid, iControlCallback);
		} else if (WiFiOperateController.INSTANCE.isBleDeviceCloudOnline(devId)) {
			L.w(TAG, "publishDps: WiFi Channel");
			if (channel != null) {
				channel.log("publishDps: WiFi Channel");
			}
			WiFiOperateController.INSTANCE.sendDpsByGateway(deviceBean, data, iControlCallback);
		} else {
			if (null != iControlCallback) {
				iControlCallback.onError("error", "device is offline");
			}
		}
	}

	@Override
	public void registerDevListener(IDevListener listener) {

		// One monitor per instance: later registrations reuse it, so every listener is handed to
		// the same monitor.
		if (channel == null) {
			channel = new BleDeviceMonitor(devId, uuid);
		}

		channel.registerDevListener(listener);
	}

	@Override
	public void requestWifiSignal(WifiSignalListener wifiSignalListener) {
		if (null != wifiSignalListener) {
			wifiSignalListener.onError("error", "not support");
		}
	}

	@Override
	public void getInitiativeQueryDpsInfoWithDpsArray(List<Integer> list, IResultCallback iResultCallback) {

	}

	@Override
	public void unRegisterDevListener() {
		if (channel != null) {
			// Only detaches the listener; the monitor object stays, so publishDps keeps logging to
			// it until onDestroy.
			channel.unregisterDevListener();
		}

	}

	@Override
	public void getDataPointStat(DataPointTypeEnum dataPointTypeEnum, long l, int i, String s, IGetDataPointStatCallback iGetDataPointStatCallback) {
		if (null != iGetDataPointStatCallback) {
			iGetDataPointStatCallback.onError("error", "not support");
		}


	}

	@Override
	public void getDp(String productId, IResultCallback callback) {
		if (null != callback) {
			callback.onError("error", "not support");
		}

	}

	@Override
	public void getDpList(List<String> list, IResultCallback iControlCallback) {

	}

	@Override
	public void resetFactory(final IResultCallback iControlCallback) {
		// Same order as removeDevice: cloud reset first, then a local reset whose result is
		// ignored, with success reported immediately.
		ITuyaDevice wifiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);

		if (wifiDevice != null) {
			wifiDevice.resetFactory(new IResultCallback() {
				@Override
				public void onError(String s, String s1) {
					if (null != iControlCallback) {
						iControlCallback.onError(s, s1);
					}
				}

				@Override
				public void onSuccess() {
					TuyaBleManager.INSTANCE.resetFactory(uuid, new IResultCallback() {
						@Override
						public void onError(String s, String s1) {
						}

						@Override
						public void onSuccess() {
						}
					});
					if (null != iControlCallback) {
						iControlCallback.onSuccess();
					}
				}
			});
		} else {
			if (null != iControlCallback) {
				iControlCallback.onError("error", "not found device");
			}
		}
	}

	@Override
	public void getDeviceProperty(IPropertyCallback<Map> iPropertyCallback) {
		if (null != iPropertyCallback) {
			iPropertyCallback.onError("error", "not support");
		}

	}

	@Override
	public void saveDeviceProperty(String key, String s, IResultCallback iControlCallback) {
		if (null != iControlCallback) {
			iControlCallback.onError("error", "not support");
		}

	}

	@Override
	public void queryData(String s, IResultCallback iControlCallback) {

	}

	@Override
	public void updateIcon(File file, final IResultCallback callback) {
		// The icon change is handled entirely by the cloud device object; no Bluetooth step is
		// involved.
		ITuyaDevice wifiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);

		if (wifiDevice != null) {
			wifiDevice.updateIcon(file, callback);
		} else if (callback != null) {
			callback.onError("error", "device not found");
		}
	}

	@Override
	public void registerWarnMessageListener(IWarningMsgListener iWarningMsgListener) {

	}

	@Override
	public void registerDeviceListener(IDeviceListener iDeviceListener) {

	}

	@Override
	public void registerUpgradeStatusListener(ITuyaDeviceUpgradeStatusCallback iTuyaDeviceUpgradeStatusCallback) {

	}

	@Override
	public void publishCommands(Map<String, Object> map, IResultCallback iResultCallback) {

	}
}
