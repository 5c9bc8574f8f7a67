/*
 * Opens the diagnostic link in the background and reports the outcome back to the chat service.
 * doInBackground picks one connect method on the worker thread and returns its boolean.
 * onPostExecute then passes that result, on the UI thread, to the service's success or failure
 * callback.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.renvenix.golo.inspection.diag.BluetoothChatService;
import com.renvenix.golo.inspection.main.DiagEnter;

public final class ConnectTask extends AsyncTask {
    private BluetoothChatService service;

    public ConnectTask(BluetoothChatService service) {
        this.service = service;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean connected = (Boolean) result;
        super.onPostExecute(connected);
        // Unboxing here relies on doInBackground always returning a Boolean, which holds because
        // its result starts as false.
        if (connected) {
            BluetoothChatService.onConnectSuccess(this.service);
        } else {
            BluetoothChatService.onConnectFailed(this.service);
        }
    }

    protected final Object doInBackground(Object... params) {
        boolean result = false;
        Log.e("launch", "wifi or bt:  " + SharedCounter.connectionType);
        // A socket handed in through DiagEnter.startDiagMobile is used as it is. Otherwise 0
        // selects the WiFi socket and 1 selects Bluetooth. Any other value yields false and
        // reports failure.
        if (DiagEnter.getInstance().getBluetoothSocket() != null) {
            result = this.service.mobileBluetoothSocket();
        } else if (SharedCounter.connectionType == 0) {
            result = this.service.connectWIFISocket();
        } else if (SharedCounter.connectionType == 1) {
            result = this.service.connectBluetoothSocketNew();
        }
        return result;
    }
}
