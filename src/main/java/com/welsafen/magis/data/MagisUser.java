/*
 * Holds only a user's id, as LoginSessionManager stores it.
 */
package com.welsafen.magis.data;

public class MagisUser {
    private final long id;

    public MagisUser(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
