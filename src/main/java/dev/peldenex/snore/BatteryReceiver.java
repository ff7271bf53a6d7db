/*
 * Turns battery broadcasts into a low or not-low state kept on the service, and sends a batteryLow
 * event to the page through RecorderService.pluginRef only when that state flips.
 */
package dev.peldenex.snore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.getcapacitor.JSObject;

/**
 * 배터리가 15% 이하이고 충전 중이 아니면 low. 바뀔 때만 웹 페이지에 batteryLow 이벤트를 보낸다.
 */
public class BatteryReceiver extends BroadcastReceiver {

    private final RecorderService service;

    public BatteryReceiver(RecorderService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int percent = level * 100 / scale;
        boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // A missing level arrives as -1 and never counts as low. For example, level 10 of scale
        // 100 while unplugged gives percent 10 and low true, while the same level on AC gives
        // false.
        boolean low = level >= 0 && percent <= 15 && !plugged;
        if (low == service.batteryLow) return;
        service.batteryLow = low;
        BackgroundRecorderPlugin.PluginRef ref = RecorderService.pluginRef;
        if (ref != null) {
            ref.plugin.notifyListeners("batteryLow", new JSObject().put("low", low).put("level", percent));
        }
    }
}
