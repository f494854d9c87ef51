/*
 * Binds the shared edit helper to the CreateKeyStore activity; it adds no members, so all
 * behaviour is inherited.
 */
package com.fenvolia.taskerm.helper.edit;

import com.fenvolia.taskerm.helper.EditHelper;

import net.ixletro.android.taskerm.CreateKeyStore;

public final class CreateKeyStoreHelper extends EditHelper<CreateKeyStore> {

    public CreateKeyStoreHelper(CreateKeyStore activity) {
        super(activity);
    }
}
