/*
 * After a two-second delay, starts the diagnosis through DynamicDepot.DiagnoseMain, but only while
 * DiagnoseService.running is set.
 */
package unnamed;

import com.renvenix.golo.inspection.diag.DiagnoseService;
import com.mibevik.expedition.ndk.DynamicDepot;

public final class DiagnoseStarter implements Runnable {
	public DiagnoseStarter(DiagnoseService service) {
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			// ignore
		}

		DiagProtocol.logWarning("---------> 开始检测");

		// Any exception from creating or running the diagnosis is swallowed, so the thread ends
		// without reporting it.
		try {

			// The flag is checked after the delay, so a service stopped during those two seconds
			// gets no diagnosis run.
			if (!DiagnoseService.running) {
				return;
			}

			DynamicDepot dynamicDepot = new DynamicDepot();
			dynamicDepot.DiagnoseMain();

		} catch (Exception e) {
			// ignore
		}
	}
}
