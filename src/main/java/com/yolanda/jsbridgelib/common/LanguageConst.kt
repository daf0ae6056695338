/*
 * Maps language keys to other code strings; for example, "zh" gives "zh_CN" and "en" stays "en".
 */
package com.yolanda.jsbridgelib.common

object LanguageConst {
    /**
     * This is a public var map, so callers can add, replace or swap entries; an unknown key reads
     * as null.
     */
    var data: HashMap<String, String> = HashMap<String, String>()

    init {
        data["zh"] = "zh_CN"
        data["en"] = "en"
        data["zh_TW"] = "zh_TW"
        data["ko"] = "ko"
        data["de"] = "de"
        data["fr"] = "fa"
        data["ja"] = "jp"
        data["ru"] = "rus"
        data["ar"] = "ar"
        data["cs"] = "csy"
        data["es"] = "es"
        data["it"] = "it"
        data["pt"] = "pt"
        data["el"] = "tr"
        data["ro"] = "ro"
        data["hu"] = "hu"
        data["pl"] = "pl"
        data["sk"] = "sk"
        data["th"] = "th"
        data["nl"] = "nl"
    }
}
