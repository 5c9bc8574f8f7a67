/*
 * Shows a list of Bluetooth devices kept by DeviceManager and lets the user pick the one to
 * diagnose. onCreate wires the buttons and list, enables the adapter, adds bonded devices and
 * registers DeviceFoundReceiver for discovery and bond-state broadcasts, which onDestroy
 * unregisters. The reset button posts message 1 and runs BluetoothRestartTask on a new thread, and
 * the search button posts message 3, clears the device list and starts a scan. Picking a row
 * stores its address under "bt_address" and starts DiagnoseService; the Bluetooth connect methods
 * of BluetoothChatService read that key back. The static methods expose the private dialog,
 * adapter and handler to code outside the class.
 */
package com.renvenix.golo.bluetooth.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.renvenix.golo.inspection.diag.DiagnoseService;
import com.renvenix.golo.inspection.main.DiagEnter;

import unnamed.BluetoothController;
import unnamed.BluetoothRestartTask;
import unnamed.DeviceEntity;
import unnamed.DeviceFoundReceiver;
import unnamed.DeviceListAdapter;
import unnamed.DeviceListHandler;
import unnamed.DeviceManager;
import unnamed.DiagProtocol;
import unnamed.DiagnoseDialog;
import unnamed.PreferenceHelper;

public class DeviceListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Button resetButton;
    private Button searchButton;
    private ListView listView;
    private DeviceListAdapter deviceAdapter = null;
    private Context context = null;
    /**
     * Stays null until showProgress first runs, and dismissProgress checks for that.
     */
    private DiagnoseDialog progressDialog = null;
    /**
     * Built when the activity object is constructed, before onCreate, and never reassigned, so
     * posting to it is never a null access.
     */
    private Handler handler = new DeviceListHandler(this);
    /**
     * Registered at the end of onCreate and unregistered in onDestroy; the two must stay paired,
     * since unregistering a receiver that was never registered throws.
     */
    private BroadcastReceiver receiver = new DeviceFoundReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts FEATURE_NO_TITLE before setContentView, so this call must stay
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layouts and view ids are looked up by name at run time through
        // DiagProtocol.getResourceId, not through generated R constants.
        setContentView(DiagProtocol.getResourceId(getApplication(), "layout", "bluetooth_device_list"));
        this.context = this;
        this.listView = findViewById(DiagProtocol.getResourceId(getApplication(), "id", "bluetooth_device_list"));
        this.resetButton = findViewById(DiagProtocol.getResourceId(getApplication(), "id", "bluetooth_title_reset"));
        this.searchButton = findViewById(DiagProtocol.getResourceId(getApplication(), "id", "bluetooth_title_search"));
        this.resetButton.setOnClickListener(this);
        this.searchButton.setOnClickListener(this);
        this.listView.setOnItemClickListener(this);
        // The adapter is built over the list DeviceManager returns, and onItemClick indexes that
        // same manager list by row position.
        this.deviceAdapter = new DeviceListAdapter(DeviceManager.getInstance().getDevices(), this);
        this.listView.setAdapter(this.deviceAdapter);
        BluetoothController.getInstance().enableAdapter();
        DeviceManager.getInstance().addBondedDevices();
        // The filter covers found devices, discovery start and finish, and bond-state changes.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(this.receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.receiver);
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by identity against the stored fields, so any other view routed
        // here does nothing.
        if (view == this.resetButton) {
            this.handler.sendEmptyMessage(1);
            // The restart runs off the main thread; message 1 is posted before the thread is
            // started.
            new Thread(new BluetoothRestartTask(this)).start();
        } else if (view == this.searchButton) {
            this.handler.sendEmptyMessage(3);
            // The list is emptied before the scan begins, and the adapter is then told its data
            // changed.
            DeviceManager.getInstance().clearDevices();
            BluetoothController.getInstance().startScan();
            this.deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Further row clicks are blocked while the service is started and the activity finishes.
        this.listView.setClickable(false);
        PreferenceHelper.getInstance(this.context);
        // The row position indexes DeviceManager's list directly. getInstance with a context comes
        // before the static putString, the same order BluetoothChatService uses before getString
        // on this key.
        PreferenceHelper.putString("bt_address", ((DeviceEntity) DeviceManager.getInstance().getDevices().get(position)).getAddress());
        // DiagnoseService.onStart then connects through BluetoothChatService, and this activity
        // closes right after.
        this.context.startService(new Intent(this.context, DiagnoseService.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Back the diagnose callback is told before the activity closes, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DiagEnter.getInstance().getDiagCallBack().diagBackPressed();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * message is a string resource id, resolved through the new dialog's activity; each call
     * builds a new dialog.
     */
    public static void showProgress(DeviceListActivity deviceListActivity, int message) {
        deviceListActivity.progressDialog = new DiagnoseDialog(deviceListActivity);
        deviceListActivity.progressDialog.setContent(deviceListActivity.progressDialog.activity.getResources().getString(message));
        deviceListActivity.progressDialog.show();
    }

    public static void dismissProgress(DeviceListActivity deviceListActivity) {
        // Does nothing if showProgress never ran or the dialog is already hidden.
        if (deviceListActivity.progressDialog != null && deviceListActivity.progressDialog.dialog.isShowing()) {
            deviceListActivity.progressDialog.dialog.dismiss();
        }
    }

    public static DeviceListAdapter getDeviceAdapter(DeviceListActivity deviceListActivity) {
        return deviceListActivity.deviceAdapter;
    }

    public static Handler getHandler(DeviceListActivity deviceListActivity) {
        return deviceListActivity.handler;
    }
}
