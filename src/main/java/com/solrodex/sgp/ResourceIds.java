/*
 * Keeps the menu resource id in a static constant for other classes.
 */
package com.solrodex.sgp;

/**
 * リソース参照用クラス
 */
public final class ResourceIds {
    public static final int menuId;

    static {
        menuId = R.menu.myterminal;
    }
}
