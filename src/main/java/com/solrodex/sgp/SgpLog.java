package com.solrodex.sgp;

import com.solrodex.sgp.log.SgpLogger;

/**
 * ログ出力（SgpLoggerの別名）
 */
public class SgpLog extends SgpLogger {
}
