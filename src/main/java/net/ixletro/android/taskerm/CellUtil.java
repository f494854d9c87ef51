/*
 * Reads the device's cells from TelephonyManager and turns them into IDs of the form
 * KIND:area.cell and into signal values. getCellInfoList and getCurrentCell fetch cells and give
 * null when there is no telephony service or the permission is missing, because SecurityException
 * is caught and logged. getCellId picks the area and cell numbers by the cell's concrete class and
 * passes them to id, which rejects unknown parts. WCDMA cells and NeighboringCellInfo are labelled
 * GSM, so they share the GSM ID space.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

/**
 * Cell IDs as the Cells Near state lists them: the network kind, the area and the cell, such as
 * "GSM:1234.5678" or "LTE:310.99999". Unknown parts give no ID.
 */
public class CellUtil {
    private static final String TAG = "CellUtil";

    /**
     * May return null; both callers check for it before use.
     */
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Null without telephony or location permission. */
    public static List<CellInfo> getCellInfoList(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? null : tm.getAllCellInfo();
        } catch (SecurityException e) {
            Logger.warn(TAG, "getCellInfoList", e);
            return null;
        }
    }

    /** The serving cell's location, null when unknown or not permitted. */
    public static Object getCurrentCell(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? null : tm.getCellLocation();
        } catch (SecurityException e) {
            Logger.warn(TAG, "getCurrentCell", e);
            return null;
        }
    }

    private static String id(String kind, long area, long cell) {
        // A negative value or Integer.MAX_VALUE in either part, or Long.MAX_VALUE in the cell part
        // (NR cell IDs are long), counts as unknown. For example, area 1234 and cell
        // Integer.MAX_VALUE give null, while area 1234 and cell 5678 with kind GSM give
        // "GSM:1234.5678".
        boolean known = area >= 0 && area != Integer.MAX_VALUE && cell >= 0 && cell != Integer.MAX_VALUE && cell != Long.MAX_VALUE;
        return known ? kind + ":" + area + "." + cell : null;
    }

    /** A CellInfo, CellLocation or NeighboringCellInfo's ID; null when unknown. */
    public static String getCellId(Object cell) {
        if (cell instanceof CellInfoGsm) {
            CellIdentityGsm c = ((CellInfoGsm) cell).getCellIdentity();
            return id("GSM", c.getLac(), c.getCid());
        } else if (cell instanceof CellInfoWcdma) {
            CellIdentityWcdma c = ((CellInfoWcdma) cell).getCellIdentity();
            // WCDMA cells are reported under the GSM kind, using their LAC and CID.
            return id("GSM", c.getLac(), c.getCid());
        } else if (cell instanceof CellInfoLte) {
            CellIdentityLte c = ((CellInfoLte) cell).getCellIdentity();
            return id("LTE", c.getTac(), c.getCi());
        } else if (cell instanceof CellInfoNr) {
            // The cast is needed because CellInfoNr.getCellIdentity is declared to return the
            // general CellIdentity type.
            CellIdentityNr c = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
            return id("NR", c.getTac(), c.getNci());
        } else if (cell instanceof CellInfoCdma) {
            CellIdentityCdma c = ((CellInfoCdma) cell).getCellIdentity();
            return id("CDMA", c.getNetworkId(), c.getBasestationId());
        } else if (cell instanceof GsmCellLocation) {
            GsmCellLocation c = (GsmCellLocation) cell;
            return id("GSM", c.getLac(), c.getCid());
        } else if (cell instanceof CdmaCellLocation) {
            CdmaCellLocation c = (CdmaCellLocation) cell;
            return id("CDMA", c.getNetworkId(), c.getBaseStationId());
        } else if (cell instanceof NeighboringCellInfo) {
            NeighboringCellInfo c = (NeighboringCellInfo) cell;
            return id("GSM", c.getLac(), c.getCid());
        }
        // Any other type, and null, gives no ID.
        return null;
    }

    /** The signal level (0 to 4) of a CellInfo, the RSSI of a NeighboringCellInfo, else 0. */
    public static int getCellSignal(Object cell) {
        // The two scales differ: a CellInfo gives a level from 0 to 4, while a NeighboringCellInfo
        // gives its raw RSSI, so callers cannot compare the values directly.
        if (cell instanceof CellInfo)
            return ((CellInfo) cell).getCellSignalStrength().getLevel();
        else if (cell instanceof NeighboringCellInfo)
            return ((NeighboringCellInfo) cell).getRssi();
        return 0;
    }
}
