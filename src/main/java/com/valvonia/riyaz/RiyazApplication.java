/*
 * Creates the shared membership eagerly and the allowance, sign-in helper and playback lazily on
 * first request.
 */
package com.valvonia.riyaz;

import android.app.Application;

/** Process-wide holders for membership, allowance, sign-in and playback, independent of any Activity. */
public final class RiyazApplication extends Application {
    public final SessionMembership membership = new SessionMembership();
    private DailyAllowance allowance; private GoogleSignIn google; private PracticePlayback player;
    /**
     * synchronized so concurrent first calls get one instance; allowance and sign-in share the
     * single membership object.
     */
    public synchronized DailyAllowance allowance(){if(allowance==null)allowance=new DailyAllowance(this,membership);return allowance;}
    public synchronized GoogleSignIn googleSignIn(){if(google==null)google=new GoogleSignIn(this,membership);return google;}
    public synchronized PracticePlayback playback(){if(player==null)player=new PracticePlayback(this);return player;}
}
