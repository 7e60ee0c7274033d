package com.lanretix.android.remotesupport.util;

import android.content.res.Resources;
import android.view.View;

/**
 * View ヘルパー
 */
public class ViewHelper {

    /**
     * ViewID で View を検出する
     *
     * @param view View
     * @param id ViewID
     * @return 成功時は View のインスタンスを返す。失敗時は例外を起こす
     * @throws Resources.NotFoundException 指定されたViewがみつからない場合
     */
    public static View findViewByIdWithThrow(View view, int id) {
        View ret = view.findViewById(id);

        // Throws instead of returning null, e.g. id 42 gives "findViewById(42(0x0000002a)) not
        // found."
        if (ret == null) {
            throw new Resources.NotFoundException(
                    String.format("findViewById(%d(0x%08x)) not found.", id, id));
        }

        return ret;
    }
}
