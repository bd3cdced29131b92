// Stand-in for Google Play services' AccountPicker (sign-in): the intent opens
// ChooseAccountActivity, which answers with an account the device has (AccountManager).
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AccountPicker {

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        // Drops allowableAccounts, the prompt flag and the add-account options, which the
        // library's picker honors.
        Intent intent = new Intent();
        intent.setClassName("com.galmetor.sds", ChooseAccountActivity.class.getName());
        intent.putExtra("selectedAccount", selectedAccount);
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        return intent;
    }
}
