package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import java.util.List;

/**
 * Hears the phone's cells and signal for a handler: message 0 for a signal strength (its level in
 * arg1), 1 for a new cell location, 3 for new cell info. The cells it hears become the recent
 * cells.
 */
public class PhoneStateListenerCommon extends PhoneStateListener {
    private final boolean newApi;
    private Handler handler;

    private PhoneStateListenerCommon(boolean newApi) {
        this.newApi = newApi;
    }

    public static PhoneStateListenerCommon getInstance(Context context) {
        return new PhoneStateListenerCommon(wantAndHaveNewAPI(context));
    }

    /** Whether the listener reads cell info (else cell locations). */
    public static boolean isNewInstance(PhoneStateListenerCommon listener) {
        return listener.newApi;
    }

    /** Cell info is read when the device reports any. */
    public static boolean wantAndHaveNewAPI(Context context) {
        return !CommonUtil.isEmpty(CellUtil.getCellInfoList(context));
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void send(int what, int arg1) {
        if (handler != null)
            handler.obtainMessage(what, arg1, 0).sendToTarget();
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        send(0, signalStrength.getLevel());
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        String id = CellUtil.getCellId(location);
        if (id != null)
            MonitorService.addRecentCell(id);
        send(1, 0);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        if (cellInfo != null) {
            for (CellInfo info : cellInfo) {
                String id = CellUtil.getCellId(info);
                if (id != null)
                    MonitorService.addRecentCell(id);
            }
        }
        send(3, 0);
    }
}
