package com.fenvolia.taskerm.sim;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

/**
 * The device's SIM cards, as the SubscriptionManager lists the active ones.
 */
public final class SimCards {

    public static final class Companion {

        /**
         * The display names of the active SIM cards; empty without any. Needs READ_PHONE_STATE.
         */
        public static String[] getSimCardNames(Context context) {
            SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> infos = manager == null ? null : manager.getActiveSubscriptionInfoList();
            if (infos == null)
                return new String[0];
            String[] names = new String[infos.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = String.valueOf(infos.get(i).getDisplayName());
            return names;
        }
    }
}
