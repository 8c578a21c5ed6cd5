/*
 * Holds the bridge constants: intent types whose API names are HEADER plus a suffix, and the data
 * key for the title intent.
 */
package com.video.chat.tool.bridge.config;

public interface JsEnum {

    /**
     * jsBridge 唯一区分标识
     */
    String HEADER = "com.video.chat";


    enum IntentType {
        Unknown(""),
        SetTitle(HEADER + ".setTitle");

        public final String apiName;

        IntentType(String apiName) {
            this.apiName = apiName;
        }

        /**
         * Matches the exact API name; a null, empty or unmatched name yields Unknown, e.g. HEADER
         * + ".setTitle" returns SetTitle.
         */
        public static IntentType resolve(String apiName) {
            IntentType result = Unknown;
            if (apiName != null && apiName.length() > 0) {
                IntentType[] all = IntentType.values();
                for (IntentType intentType : all) {
                    if (intentType != null && apiName.equals(intentType.apiName)){
                        return intentType;
                    }
                }
            }
            return result;
        }
    }

    interface SetTitle {
        String dataKey = "title";
    }
}
