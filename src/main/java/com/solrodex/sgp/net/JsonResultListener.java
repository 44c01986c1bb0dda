package com.solrodex.sgp.net;

import org.json.JSONObject;

/**
 * ネットワークアクセスisのコールバック<br>
 *
 */
public interface JsonResultListener {

	/**
	 * 処理完了時の動作
	 *
	 * @param result 処理結果
	 * @return void
	 */
	public void onResult(JSONObject result);
}
