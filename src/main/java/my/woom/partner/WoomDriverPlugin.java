/*
 * Gives the page two methods under the plugin name WoomDriver. start checks location permission
 * and then starts WoomDriverService in the foreground, passing the call's token, mid and vt
 * strings as extras. stop sends that service an intent whose action is "stop".
 */
package my.woom.partner;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Goes online and offline for the page: starts WoomDriverService with the driver's session, or
 * sends it the "stop" action.
 */
@CapacitorPlugin(name = "WoomDriver")
public class WoomDriverPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        // The service sends the driver's position, so going online needs location, as WoomLocation does.
        if (!WoomDriverService.hasLocation(getContext())) {
            // The page sees DENIED as error.code, and no intent goes out in that case.
            call.reject("Location permission denied", "DENIED");
            return;
        }
        Intent i = new Intent(getContext(), WoomDriverService.class)
            .putExtra("token", call.getString("token"))
            .putExtra("mid", call.getString("mid"))
            .putExtra("vt", call.getString("vt"));
        ContextCompat.startForegroundService(getContext(), i);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // stop does no location check, and a plain startService hands the action to the service's
        // onStartCommand.
        getContext().startService(new Intent(getContext(), WoomDriverService.class).setAction("stop"));
        call.resolve();
    }
}
