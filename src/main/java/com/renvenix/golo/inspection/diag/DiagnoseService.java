/*
 * Starts a diagnosis. onStart sets the static running flag, hands a mode byte array to the native
 * CarDiag unless the model's mode is 3, and asks BluetoothChatService to connect with
 * DiagnoseMessageHandler as the handler. onDestroy clears running and stops only the read thread.
 * loadNativeLibrary gives StdJni the model's file path and then runs DiagnoseStarter on a new
 * thread. showProgressDialog dismisses the service's previous dialog before showing a new one.
 */
package com.renvenix.golo.inspection.diag;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.renvenix.golo.inspection.main.DiagEnter;
import com.mibevik.expedition.ndk.CarDiag;
import com.mibevik.expedition.ndk.StdJni;

import unnamed.DiagProtocol;
import unnamed.DiagnoseDialog;
import unnamed.DiagnoseMessageHandler;
import unnamed.DiagnoseStarter;

public class DiagnoseService extends Service {
    private DiagnoseDialog progressDialog = null;
    /**
     * Public and static, so it can be read without the service instance; set in onStart and
     * cleared in onDestroy.
     */
    public static boolean running = false;
    private Handler handler = new DiagnoseMessageHandler(this);

    /**
     * Returning null means clients cannot bind, so the service runs only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // running is cleared before the read thread stops. The connection and the singleton stay,
        // so the idle and status frames sent after a result still go out; the next connection
        // closes it.
        running = false;
        BluetoothChatService.getInstance().quit();
        DiagProtocol.logDebug("close ok ...");
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        running = true;
        if (DiagEnter.getInstance().getContext() != null) {
            // Modes 1 and 2 send ten-byte arrays that differ only in the second byte. Any other
            // mode except 3 sends the three-byte default, and mode 3 sends nothing.
            int mode = DiagEnter.getInstance().getDiagModel().getMode();
            if (mode != 3) {
                byte[] diagMode = {42, 2, -1};
                if (mode == 1) {
                    diagMode = new byte[]{42, 3, 7, 1, 2, 3, 4, 5, 8, 11};
                } else if (mode == 2) {
                    diagMode = new byte[]{42, 8, 7, 1, 2, 3, 4, 5, 8, 11};
                }
                CarDiag.setDiagModeJNI(diagMode, diagMode.length);
            }
            // Connects only when DiagEnter has a context, and the connection's messages reach this
            // service's DiagnoseMessageHandler.
            BluetoothChatService.getInstance().connect(this.handler);
        }
    }

    /**
     * DiagEnter's context must be an Activity, or the cast throws ClassCastException.
     */
    public final void showProgressDialog(String message) {
        dismissProgressDialog();
        this.progressDialog = new DiagnoseDialog((Activity) DiagEnter.getInstance().getContext());
        this.progressDialog.setContent(message);
        this.progressDialog.show();
    }

    public final void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.dialog.isShowing()) {
            this.progressDialog.dialog.dismiss();
        }
    }

    public final void loadNativeLibrary() {
        DiagProtocol.logWarning("Load so new  sdPaths--->" + DiagEnter.getInstance().getDiagModel().getFilePath());
        StdJni stdJni = new StdJni();
        // The path gets a trailing slash before reaching StdJni, and the callback environment is
        // set before DiagnoseStarter starts on its own thread.
        stdJni.setCallbackEnv(DiagEnter.getInstance().getDiagModel().getFilePath() + "/");
        new Thread(new DiagnoseStarter(this)).start();
    }
}
