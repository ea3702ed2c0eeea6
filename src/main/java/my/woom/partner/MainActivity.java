/*
 * Hosts the Capacitor bridge, registers both native plugins, and mirrors whether this activity is
 * in the foreground into the flag the driver service checks before raising offer alerts.
 */
package my.woom.partner;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(WoomLocationPlugin.class);
        registerPlugin(WoomDriverPlugin.class);
        super.onCreate(savedInstanceState);
    }
    @Override public void onResume() { super.onResume(); WoomDriverService.appVisible = true; }
    @Override public void onPause() { WoomDriverService.appVisible = false; super.onPause(); }
}
