/*
 * Keeps a login session in a private "auth" SharedPreferences file and mirrors the stored hash and
 * session start in fields that are loaded from it on first use. login records a hash and stamps
 * the start time. hash() returns the hash only while checkLogin finds the start within
 * TIME_SESSION seconds of now, and each such call restamps the start. toHash builds a Base64
 * SHA-256 digest of "login:password" and also stores the credentials and caches a Principal, which
 * getPrincipal can later rebuild from preferences. A missing or expired start leads to logout,
 * which wipes the whole file.
 */
package ru.lornelix.client.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import ru.lornelix.client.GlobalApplication;

/**
 *  Управымение данными сессии пользователя
 */
public class UserSessionManager {

  private static final String KEY_HASH          = "auth.hash";
  private static final String KEY_SESSION_START = "auth.session.start";
  private static final String TAG               = "TI24_USM";
  private static final String PREFS_NAME        = "auth";
  private static final String KEY_LOGIN         = "auth.login";
  private static final String KEY_PASS          = "auth.pass";
  /**
   * Session lifetime in seconds (1200 s is 20 minutes), compared against epoch seconds in
   * checkLogin.
   */
  private static final int    TIME_SESSION      = 1200;

  /**
   * The constructor assigns this field, so getInstance creates an instance only on the first call.
   */
  private static UserSessionManager self;
  private SharedPreferences sharedPreferences;
  private long      start;
  private String    hash;
  private Principal principal;

  private UserSessionManager() {
    self = this;
  }

  /**
   * @return - синглтон
   */
  public static UserSessionManager getInstance() {
    // Создание экземляра
    return self == null ? new UserSessionManager() : self;
  }

  /**
   * @param psw - пароль
   * @param login - Логин пользователя
   * @return - Хэш
   */
  public static String toHash(String login, String psw) {
    // The cached principal and stored credentials are replaced before hashing, so they change even
    // if the digest then throws.
    getInstance().principal = new Principal(login, psw);
    SharedPreferences.Editor editor = getInstance().getPrefs().edit();
    editor.putString(KEY_LOGIN, login);
    editor.putString(KEY_PASS, psw);
    editor.apply();
    // Необратимый хэш: пароль из него не восстановить
    try {
      // For example, login "a" and password "b" digest the bytes of "a:b" in the platform default
      // charset; NO_WRAP keeps line breaks out of the Base64 result.
      return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest((login+":"+psw).getBytes()), Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   *
   * @return - hash
   */
  public String hash() {
    // Проверка есть ли залогиненный пользователь
    if (!checkLogin()) {
      return null;
    }
    // Restamping the start here makes expiry sliding, so each successful call grants another
    // TIME_SESSION seconds.
    start = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putLong(KEY_SESSION_START, start);
    editor.apply();
    String hash = getHash();
    Log.d(TAG, "<< getHash");
    return hash;
  }

  /**
   *
   * @return - статус: есть или нет login пользователя.
   */
  public boolean checkLogin() {

    long start = getStart();
    // Время старта
    if(start == 0) {
      logout();
      return false;
    }

    // Проверяем прошел ли максимальный интервал бездействия
    if(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) >= start + TIME_SESSION) {
      logout();
      return false;
    }

    return true;
  }

  /**
   * Вход в программу
   *
   * @param hash
   */
  public void login(String hash) {
    Log.d(TAG, ">> login");
    // Logged
    this.hash = hash;
    start = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putString(KEY_HASH, hash);
    editor.putLong(KEY_SESSION_START, start);
    editor.apply();
  }

  public void logout() {
    hash = null;
    start = 0;

    SharedPreferences.Editor editor = getPrefs().edit();
    // clear() removes every key in the file, so the login and password stored by toHash are
    // removed as well.
    editor.clear();
    editor.apply();
  }

  /**
   * Вход днных пользователя
   *
   * @return Логин и пароль пользователя
   */
  public Principal getPrincipal() {

    if(principal == null) {
      String login = getPrefs().getString(KEY_LOGIN, "");
      String pass = getPrefs().getString(KEY_PASS, "");
      if (TextUtils.isEmpty(login)) {
        return null;
      }

      principal = new Principal(login, pass);
    }

    return principal;
  }

  private long getStart() {
    // Zero doubles as "not loaded", so after logout the value is read again from preferences,
    // where clear() has left only the default 0.
    if(start == 0) {
      start = getPrefs().getLong(KEY_SESSION_START, 0);
    }
    return start;
  }

  private String getHash() {
    if(hash == null) {
      hash = getPrefs().getString(KEY_HASH, null);
    }
    return hash;
  }

  private SharedPreferences getPrefs() {
    if(sharedPreferences == null) {
      sharedPreferences = GlobalApplication.getAppContext().getSharedPreferences(
                                          PREFS_NAME, Context.MODE_PRIVATE);
    }
    return sharedPreferences;
  }
}
