/*
 * Holds the state of one diagnosis run in a lazily created singleton and starts that run.
 * startDiag and startDiagMobile store the callback and context, look up a "serial,directory"
 * string for the tuid through UnZipFileUtils.getSNbyTuid, build a DiagModel from it, and then
 * either open DeviceListActivity or start DiagnoseService, chosen by the serial prefix. Other code
 * reads the run back through the getters. diagFailed and diagCancel end a run by stopping
 * DiagnoseService and clearing the singleton, so the next getInstance builds a fresh object with
 * empty fields.
 */
package com.renvenix.golo.inspection.main;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.renvenix.golo.bluetooth.activity.DeviceListActivity;
import com.renvenix.golo.inspection.diag.DiagnoseService;
import com.renvenix.golo.inspection.interfaces.DiagCallBack;
import com.renvenix.golo.inspection.model.DiagModel;

import java.io.File;

import unnamed.DiagCommandSender;
import unnamed.DiagProtocol;
import unnamed.SharedCounter;

public class DiagEnter {
    /**
     * Set to null by diagFailed and diagCancel; getInstance then builds a new object, while
     * callers still holding the old one keep its fields.
     */
    private static DiagEnter instance = null;
    private DiagModel diagModel = null;
    private DiagCallBack diagCallBack = null;
    private Context context = null;
    /**
     * Static, unlike the other fields, so the flag outlives the instance reset in diagFailed and
     * diagCancel and is shared by every object getInstance returns.
     */
    private static boolean userCancel = false;
    /**
     * Set only by startDiagMobile or setBluetoothSocket; startDiag sets it back to null.
     */
    private BluetoothSocket bluetoothSocket;

    /**
     * Synchronized so that two threads calling while instance is null still end up with a single
     * object.
     */
    public synchronized static DiagEnter getInstance() {
        if (instance == null) {
            instance = new DiagEnter();
        }
        return instance;
    }

    private DiagEnter() {

    }

    /**
     * Start diagnosis
     * 
     * @param callBack
     *            The callback
     */
    public void startDiag(String tuid, DiagCallBack callBack,Context mContext) {
        // Clears any cancel flag left by an earlier diagCancel before the new run begins.
        userCancel = false;
        diagCallBack = callBack;
        context = mContext;
        // A socket left from an earlier startDiagMobile would otherwise carry this run.
        bluetoothSocket = null;
        // On a failed check the method returns silently: no diagFailed is sent, even when a
        // callback was given.
        if (diagCallBack == null || context == null
                || DiagProtocol.isNullOrEmpty(tuid)) {
            return;
        }
        diagModel = new DiagModel();
        String sn = UnZipFileUtils.getSNbyTuid(context, tuid);
        // The stored value has the form serial,directory. An empty result from getSNbyTuid splits
        // into one element, so both parts stay empty and the final else branch reports failure.
        String[] arraySndir = sn.split(",");
        String serialNumber = "";
        String dirPath = "";
        if (arraySndir.length >= 2) {
            serialNumber = arraySndir[0];
            dirPath = arraySndir[1];
        }
        // Both parts must be non-empty; every failure path in this method reports code 15 with the
        // diag_no_config_msg string.
        if (serialNumber.length() > 0 && dirPath.length() > 0) {
            File dir = new File(dirPath);
            // The directory named in the stored value must already exist; otherwise the run fails
            // before the real model is built.
            if (!dir.exists()) {
                diagFailed(
                        getInstance().getContext().getString(
                                DiagProtocol.getResourceId(context, "string",
                                        "diag_no_config_msg")), 15);
                return;
            }
            // The model gets the directory and the serial number; the remaining arguments are the
            // same fixed values on every run.
            diagModel = new DiagModel(dirPath, serialNumber, 1, "2.0", "", "",
                    "", "");
            if (diagModel == null) {
                diagFailed(
                        getInstance().getContext().getString(
                                DiagProtocol.getResourceId(context, "string",
                                        "diag_no_config_msg")), 15);
                return;
            } else {
                // The serial prefix picks the transport and is kept in the shared
                // SharedCounter.connectionType: 1 opens DeviceListActivity, 0 starts
                // DiagnoseService directly, and any other value starts nothing and reports
                // nothing.
                SharedCounter.connectionType = DiagProtocol
                        .matchSerialPrefix(diagModel.getSerialNo());
                // FLAG_ACTIVITY_NEW_TASK is required by Android when the context passed in is not
                // an Activity.
                if (SharedCounter.connectionType == 1) {
                    // 跳转至设备连接页面
                    context.startActivity(new Intent(context,
                            DeviceListActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (SharedCounter.connectionType == 0) {
                    Intent diagIntent = new Intent(context,
                            DiagnoseService.class);
                    context.startService(diagIntent);
                }
            }
        } else {
            diagFailed(
                    getInstance().getContext().getString(
                            DiagProtocol.getResourceId(context, "string",
                                    "diag_no_config_msg")), 15);
            return;
        }
    }
    /**
     *  Mobile detection operation 
     * @param callBack
     * @param mContext
     */
    public void startDiagMobile(String tuid,DiagCallBack callBack,Context mContext,BluetoothSocket mBluetoothSocket) {
        userCancel = false;
        diagCallBack = callBack;
        context = mContext;
        // The socket is stored before the checks below, so it is kept even when the method returns
        // early.
        bluetoothSocket=mBluetoothSocket;
        // Same checks as startDiag plus a non-null socket; a failed check returns without any
        // callback.
        if (diagCallBack == null || context == null ||  DiagProtocol.isNullOrEmpty(tuid)|| bluetoothSocket == null ) {
            return;
        }
        diagModel = new DiagModel();
        // From here the steps match startDiag; the run can reach the stored socket through
        // getBluetoothSocket.
        String sn = UnZipFileUtils.getSNbyTuid(context, tuid);
        String[] arraySndir = sn.split(",");
        String serialNumber = "";
        String dirPath = "";
        if (arraySndir.length >= 2) {
            serialNumber = arraySndir[0];
            dirPath = arraySndir[1];
        }
        if (serialNumber.length() > 0 && dirPath.length() > 0) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                diagFailed(
                        getInstance().getContext().getString(
                                DiagProtocol.getResourceId(context, "string",
                                        "diag_no_config_msg")), 15);
                return;
            }
            diagModel = new DiagModel(dirPath, serialNumber, 1, "2.0", "", "",
                    "", "");
            if (diagModel == null) {
                diagFailed(
                        getInstance().getContext().getString(
                                DiagProtocol.getResourceId(context, "string",
                                        "diag_no_config_msg")), 15);
                return;
            } else {
                SharedCounter.connectionType = DiagProtocol
                        .matchSerialPrefix(diagModel.getSerialNo());
                // Same dispatch as in startDiag: 1 opens the device list, 0 starts
                // DiagnoseService, and other values do nothing.
                if (SharedCounter.connectionType == 1) {
                    // 跳转至设备连接页面
                    context.startActivity(new Intent(context,
                            DeviceListActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (SharedCounter.connectionType == 0) {
                    Intent diagIntent = new Intent(context,
                            DiagnoseService.class);
                    context.startService(diagIntent);
                }
            }
        } else {
            diagFailed(
                    getInstance().getContext().getString(
                            DiagProtocol.getResourceId(context, "string",
                                    "diag_no_config_msg")), 15);
            return;
        }
    }
    
    /**
     * Diag call failed
     * 
     * @param errInfo
     *            Message
     * @param errCode
     *            The current execution step
     */
    public void diagFailed(String errInfo, int errCode) {
        // The callback is told first, while the fields are still set. The service stop needs the
        // context. The singleton is dropped last, so the next getInstance starts clean.
        if (diagCallBack != null) {
            diagCallBack.diagFailed(errInfo, errCode);
        }
        if (context != null) {
            context.stopService(new Intent(context, DiagnoseService.class));
        }
        instance = null;
    }

    /**
     * Pop-up selection box, need to choose during diagnosis time, call this Api
     * 
     * @param msg
     *            Message
     * @param activeProgress
     *            The active value of the progress bar
     */
    public void diagShowDiaglog(String msg, int activeProgress) {
        // Only forwards to the callback; nothing here waits for the user's choice.
        if (diagCallBack != null) {
            diagCallBack.diagDialogShow(msg, activeProgress);
        }
    }

    /**
     * Marks the run cancelled, sends the idle frame through DiagCommandSender, stops
     * DiagnoseService and drops the singleton. Without a context, only the flag and the reset
     * happen.
     */
    public void diagCancel() {
        // cancel diag
        setUserCancel(true);
        if (context != null) {
            DiagCommandSender.getInstance(context).sendFrame(
                    DiagCommandSender.idleCommand);
            context.stopService(new Intent(context, DiagnoseService.class));
        }
        instance = null;
    }

    /**
     * @return the diagModel
     */
    public DiagModel getDiagModel() {
        return diagModel;
    }

    /**
     * @return the diagCallBack
     */
    public DiagCallBack getDiagCallBack() {
        return diagCallBack;
    }

    public Context getContext() {
        return this.context;
    }

    public boolean getUserCancel() {
        // Reads the static flag, so every instance gives the same answer.
        return this.userCancel;
    }

    /**
     * @param userCancel
     *            the userCancel to set
     */
    public void setUserCancel(boolean userCancel) {
        this.userCancel = userCancel;
    }

    /**
     * @return the bluetoothSocket
     */
    public BluetoothSocket getBluetoothSocket() {
        return bluetoothSocket;
    }

    /**
     *@param bluetoothSocket 
     *  BluetoothSocket object 
     */
    public void setBluetoothSocket(BluetoothSocket bluetoothSocket) {
        this.bluetoothSocket = bluetoothSocket;
    }

}
