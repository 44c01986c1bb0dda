package com.solrodex.sgp.web;

public class JsFanCallback {
  /**
   * スクリプト生成
   *
   * @param placementId 配置ID
   * @param tag         タグ
   * @param isAdShow    広告が表示された場合 true（'show' を付ける）
   * @return スクリプト
   */
  public static String fanCallbackScript(String placementId, String tag, boolean isAdShow) {
    String result = null;
    if (isAdShow) {
      result = "SGP.fanCallback('" + escape(placementId) + "','" + escape(tag) + "','show')";
    } else {
      result = "SGP.fanCallback('" + escape(placementId) + "','" + escape(tag) + "')";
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
