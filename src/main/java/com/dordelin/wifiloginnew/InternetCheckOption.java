/*
 * Maps numeric codes to internet-check choices; fromCode builds a code-to-constant lookup on first
 * use and returns CaptivePortal for unknown codes.
 */
package com.dordelin.wifiloginnew;

import java.util.HashMap;
import java.util.Map;

public enum InternetCheckOption {
    /**
     * Declaration order differs from code order, so an ordinal is not a code.
     */
    Google209(1), CaptivePortal(2), Microsoft(4), Amazon(3), QQ(5);
    static Map<Integer, InternetCheckOption> valueMap = null;
    private int code;

    private InternetCheckOption(int code) {
        this.code = code;
    }

    public static InternetCheckOption fromCode(int code) {
        if (valueMap == null) {
            valueMap = new HashMap<>();
            for (InternetCheckOption channel : values()) {
                valueMap.put(channel.code, channel);
            }
        }
        InternetCheckOption result =
                valueMap.get(code);
        // An unknown code, for example 9, falls back to CaptivePortal.
        if (result == null) {
            result = InternetCheckOption.CaptivePortal;
        }
        return result;
    }

    @Override
    public String toString() {
        return name();
    }
}
