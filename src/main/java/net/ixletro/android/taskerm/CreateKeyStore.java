package net.ixletro.android.taskerm;

import com.fenvolia.taskerm.helper.EditHelperHost;
import com.fenvolia.taskerm.helper.edit.CreateKeyStoreHelper;

/**
 * The key store screen; it hands its work off to its CreateKeyStoreHelper, which ends with it.
 */
public class CreateKeyStore extends MyActivity implements EditHelperHost {
    private final CreateKeyStoreHelper helper = new CreateKeyStoreHelper(this);

    @Override
    protected void onDestroy() {
        helper.onDestroy();
        super.onDestroy();
    }
}
