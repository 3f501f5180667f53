/*
 * Runs a browser-based account sign-in on a background thread and reports the result to one
 * observer on the main thread. `start()` creates a new login and publishes its URL. `resume()`
 * continues a login already saved by the account client. The worker polls every two seconds until
 * it receives a handoff or the login expires. Outcomes are kept in fields until `dispatch()`
 * delivers them, and `busy` allows only one worker at a time.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.json.JSONObject;

public final class GoogleSignIn {
  public interface Observer {
    void openBrowser(String url);
    void connected();
    void failed(String message);
  }

  private final AccountClient account;
  private final SessionMembership membership;
  private final Handler main = new Handler(Looper.getMainLooper());
  private Observer observer;
  /**
   * Set when a worker starts and cleared in its `finally` block.
   */
  private boolean busy;
  private boolean completed;
  private String pendingUrl;
  private String error;

  public GoogleSignIn(Context context, SessionMembership membership) {
    account = new AccountClient(context.getApplicationContext());
    this.membership = membership;
  }

  public synchronized void observe(Observer observer) {
    this.observer = observer;
    // Delivers any outcome that was stored while no observer was attached.
    dispatch();
  }

  public synchronized void detach(Observer observer) {
    if (this.observer == observer) this.observer = null;
  }

  public synchronized boolean start() {
    // Returns false while a worker runs; otherwise clears any old outcome before starting.
    if (busy) return false;
    busy = true;
    error = null;
    completed = false;
    new Thread(() -> run(true), "Google account handoff").start();
    return true;
  }

  public synchronized void resume() {
    if (busy || !account.hasPendingLogin()) return;
    busy = true;
    new Thread(() -> run(false), "Resume Google account handoff").start();
  }

  private void dispatch() {
    // Fields are read and reset under the lock, so each outcome is delivered once. With no
    // observer they stay for the next `observe()`.
    main.post(() -> {
      final Observer target;
      final String url;
      final String problem;
      final boolean finished;
      synchronized (GoogleSignIn.this) {
        target = observer;
        if (target == null) return;
        url = pendingUrl;
        problem = error;
        finished = completed;
        pendingUrl = null;
        error = null;
        completed = false;
      }
      if (url != null) target.openBrowser(url);
      if (finished) target.connected();
      if (problem != null) target.failed(problem);
    });
  }

  private void run(boolean create) {
    try {
      BrowserLogin login;
      if (create) {
        login = new BrowserLogin();
        String url = login.start();
        // The login is saved before its URL is shown, so `resume()` can pick it up later.
        account.savePendingLogin(login);
        synchronized (this) { pendingUrl = url; }
        dispatch();
      } else {
        login = account.pendingLogin();
        if (login == null) return;
      }
      while (!login.expired()) {
        JSONObject handoff = null;
        try {
          // A handoff that was already received is reused instead of polled again.
          handoff = login.received();
          if (handoff == null) {
            handoff = login.poll();
            if (handoff != null) {
              // The handoff is stored before it is accepted, so if `acceptBrowser` throws an
              // IOException, the next loop retries it without polling.
              login.received(handoff);
              account.savePendingLogin(login);
            }
          }
          if (handoff != null) {
            account.acceptBrowser(handoff);
            account.clearPendingLogin();
            membership.clear();
            synchronized (this) {
              pendingUrl = null;
              completed = true;
            }
            return;
          }
        } catch (BrowserLogin.ExpiredException expired) {
          // Expiry is rethrown to end the loop, while IOExceptions are retried after the sleep.
          throw expired;
        } catch (IOException ignored) {
        }
        Thread.sleep(2_000L);
      }
      throw new BrowserLogin.ExpiredException();
    } catch (Exception ignored) {
      account.clearPendingLogin();
      synchronized (this) {
        pendingUrl = null;
        error = "Could not finish Google sign-in. Please start again in Account.";
      }
    } finally {
      synchronized (this) { busy = false; }
      // Always dispatches so the observer learns the outcome.
      dispatch();
    }
  }
}
