// Stand-in for GoogleAccountCredential (sign-in): usingOAuth2(Context, scopes), setSelectedAccountName
// selects the account. No token is fetched; the Drive stand-in keeps each account's files in its own folder.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import java.util.Collection;

public class GoogleAccountCredential {
    private String accountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        // Keeps any name; the library sets null when the device lacks that account.
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() { return accountName; }
}
