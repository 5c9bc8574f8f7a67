/*
 * Turns connection-state codes into UI actions on the looper of the thread that built it. Messages
 * are ignored unless DiagEnter has both a context and a callback. Codes 1 and 2 show and dismiss
 * the progress dialog. Codes 3, 4 and 5 first store that code as the BluetoothChatService state,
 * then show success, failure or connecting text. The WiFi string is used when
 * SharedCounter.connectionType is 0, and the Bluetooth one otherwise. Code 7 dismisses the dialog
 * and loads the native library. Any other code does nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.renvenix.golo.inspection.diag.BluetoothChatService;
import com.renvenix.golo.inspection.diag.DiagnoseService;
import com.renvenix.golo.inspection.main.DiagEnter;

public final class DiagnoseMessageHandler extends Handler {
	private DiagnoseService diagnoseService;
    /**
     * The no-argument super constructor binds this handler to the current thread's Looper.
     */
    public DiagnoseMessageHandler(DiagnoseService diagnoseService) {
		super();
		this.diagnoseService=diagnoseService;
	}
    
	@Override
	public final void handleMessage(Message msg) {
		if((DiagEnter.getInstance().getContext() != null)
				&& (DiagEnter.getInstance().getDiagCallBack() != null)){
		   
		switch(msg.what){
		case 1:
	    	  diagnoseService.showProgressDialog("正在连接蓝牙...");
	    	  DiagProtocol.logDebug("CREADE_DIAGLOG");
	    	  break;
	      case 2:
	    	  diagnoseService.dismissProgressDialog();
	    	  break;
	      case 3:
	    	  // The state is set before the dialog, so the service already reports state 3 when
	    	  // the UI callback runs.
	    	  BluetoothChatService.getInstance().setState(3);
	    	   if(SharedCounter.connectionType == 0){
	    		   // Each text is paired with its own number: 20 for WiFi and 31 for Bluetooth
	    		   // here, then 21/32 and 22/33 below.
	    		   DiagEnter.getInstance().diagShowDiaglog(DiagEnter.getInstance()
	    				   .getContext().getString(DiagProtocol.getResourceId(DiagEnter.getInstance()
	    						   .getContext(), "string","wifi_callback_connect_success")), 
	    						   20);
	    	   }else{
	    	      DiagEnter.getInstance().diagShowDiaglog(DiagEnter.getInstance()
	    	    		  .getContext().getString(DiagProtocol.getResourceId(DiagEnter.getInstance()
	    	    				  .getContext(), "string", "bluetooth_callback_connect_success")),
	    	   31);
	    	  }
	    	  break;
	      case 4:
	    	  BluetoothChatService.getInstance().setState(4);
	    	  if(SharedCounter.connectionType == 0){
	    	    // Failure goes through diagFailed rather than diagShowDiaglog.
	    	    DiagEnter.getInstance().diagFailed(DiagEnter.getInstance()
	    	    		.getContext().getString(DiagProtocol.getResourceId(DiagEnter.getInstance()
	    	    				.getContext(), "string","wifi_callback_connect_failed")),
	    	    21);
	    	}else{
	    		DiagEnter.getInstance().diagFailed(DiagEnter.getInstance()
	    				.getContext().getString(DiagProtocol.getResourceId(DiagEnter.getInstance()
	    						.getContext(), "string", "bluetooth_callback_connect_failed")),
	    			 32);
	    	    		
	    	}
	      	  break;
	        case 5:
	        	BluetoothChatService.getInstance().setState(5);
	        	if(SharedCounter.connectionType == 0){
	        		DiagEnter.getInstance().diagShowDiaglog(DiagEnter
	        				.getInstance().getContext().getString(DiagProtocol.getResourceId(DiagEnter
	        						.getInstance().getContext(), "string", "wifi_callback_connecting")), 
	        						22);
	        	}else{
	        		DiagEnter.getInstance().diagShowDiaglog(DiagEnter.getInstance()
	        				.getContext().getString(DiagProtocol.getResourceId(DiagEnter.getInstance()
	        					.getContext(), "string", "bluetooth_callback_connecting")), 
	        				33);
	        	}
	        	break;
	        case 7:
	        	// The dialog is dismissed before the library load, which runs on this handler's
	        	// thread.
	        	DiagEnter.getInstance().getDiagCallBack().diagDialogDismiss();
	        	diagnoseService.loadNativeLibrary();
	        	break;
		}
	  }
	}
}
