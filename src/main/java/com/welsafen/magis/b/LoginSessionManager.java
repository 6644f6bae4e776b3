package com.welsafen.magis.b;

import android.content.Context;
import android.content.SharedPreferences;

import com.welsafen.magis.MagisApplication;
import com.welsafen.magis.data.MagisUser;

/**
 * Keeps the logged-in user and the SIP account id in the app's SharedPreferences.
 */
public class LoginSessionManager {
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static LoginSessionManager mInstance;

    public static synchronized LoginSessionManager getmInstance() {
        if (mInstance == null)
            mInstance = new LoginSessionManager();
        return mInstance;
    }

    private SharedPreferences prefs() {
        return MagisApplication.getAppContext().getSharedPreferences("mySharedPreferences", Context.MODE_PRIVATE);
    }

    public void saveMagisUser(MagisUser user) {
        prefs().edit().putLong(KEY_USER_ID, user.getId()).apply();
    }

    /**
     * Null when nobody is logged in.
     */
    public MagisUser getMagisUser() {
        long id = getPrefsUserId();
        return id == -1 ? null : new MagisUser(id);
    }

    public long getPrefsUserId() {
        return prefs().getLong(KEY_USER_ID, -1);
    }

    /**
     * A null id removes the saved one.
     */
    public void saveAccountId(String accountId) {
        prefs().edit().putString(KEY_ACCOUNT_ID, accountId).apply();
    }
}
