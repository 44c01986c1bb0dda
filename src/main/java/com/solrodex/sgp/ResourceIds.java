package com.solrodex.sgp;

/**
 * リソース参照用クラス
 */
public final class ResourceIds {
    public static final int layoutId;

    static {
        layoutId = R.layout.myterminal;
    }
}
