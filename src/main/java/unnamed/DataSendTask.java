/*
 * Parses one diagnosis result off the caller's thread by handing the byte array from the
 * constructor to DiagResultParser when the thread runs.
 */
package unnamed;

import com.renvenix.golo.inspection.main.DiagEnter;

public final class DataSendTask extends Thread {
    private final byte[] data;

    public DataSendTask(byte[] data) {
        super();
        this.data = data;
    }

    @Override
    public final void run() {
        final DiagResultParser parser = DiagResultParser.getInstance(DiagEnter.getInstance().getContext());
        parser.parseDiagnoseResult(this.data);
    }
}
