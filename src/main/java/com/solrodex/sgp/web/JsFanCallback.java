package com.solrodex.sgp.web;

public class JsFanCallback {
  /**
   * スクリプト生成
   *
   * @param fan_type  ファンタイプ
   * @param user_id   ユーザID
   * @param quiet_flg 'show' を付ける場合 true
   * @return スクリプト
   */
  public static String fanCallbackScript(String fan_type, String user_id, boolean quiet_flg) {
    String result = null;
    if (quiet_flg) {
      result = "SGP.fanCallback('" + escape(fan_type) + "','" + escape(user_id) + "','show')";
    } else {
      result = "SGP.fanCallback('" + escape(fan_type) + "','" + escape(user_id) + "')";
    }
    return result;
  }

  /**
   * JavaScriptの単一引用符文字列用にエスケープする
   *
   * @param value 値
   * @return エスケープ済みの値
   */
  private static String escape(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }
}
