/*
 * Capacitor host activity. Plugins are registered before super.onCreate because the bridge it
 * builds loads only plugins that are already registered.
 */
package dev.peldenex.snore;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BackgroundRecorderPlugin.class);
        registerPlugin(PushBridgePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
