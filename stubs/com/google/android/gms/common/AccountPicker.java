// Stand-in for Play services' AccountPicker, as google-api-client-android's
// GoogleAccountCredential.newChooseAccountIntent() calls it. No chooser UI exists: the intent
// carries the real action and the choices, and whoever answers it returns an Intent holding
// AccountManager.KEY_ACCOUNT_NAME (and KEY_ACCOUNT_TYPE), as the real chooser does.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount,
            ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
            boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures,
            Bundle addAccountOptions) {
        // alwaysPromptForAccount, the description and the add-account arguments are dropped; the
        // real picker hands them to its chooser.
        Intent intent = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        intent.putExtra("selectedAccount", selectedAccount);
        intent.putExtra("allowableAccounts", allowableAccounts);
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        return intent;
    }
}
