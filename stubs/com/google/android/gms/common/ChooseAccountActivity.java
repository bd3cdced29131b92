// Stand-in for Google Play services' account chooser screen (sign-in): answers at once with the
// preselected account if the device still has it, else the device's first account of an allowed
// type (AccountManager); with none it ends cancelled.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ChooseAccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account selected = getIntent().getParcelableExtra("selectedAccount");
        String[] types = getIntent().getStringArrayExtra("allowableAccountTypes");
        Account chosen = null;
        for (Account a : AccountManager.get(this).getAccounts()) {
            boolean allowed = types == null;
            if (types != null) for (String t : types) allowed |= t.equals(a.type);
            if (!allowed) continue;
            if (chosen == null || a.equals(selected)) chosen = a;
        }
        if (chosen == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(AccountManager.KEY_ACCOUNT_NAME, chosen.name);
            data.putExtra(AccountManager.KEY_ACCOUNT_TYPE, chosen.type);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
