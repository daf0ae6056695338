/*
 * Holds one runtime permission's name and explanation, plus mutable grant and rationale flags that
 * rxPermission fills in after a request.
 */
package com.yolanda.kitchen.util.permission

data class PermissionState (val name: String,
                            val explain :String,
                            var isGranted: Boolean,
                            var needRationale: Boolean) {

    /**
     * Starts with an empty explanation and both flags false.
     */
    constructor(name: String) : this(name, "", false, false)

    constructor(name: String, explain: String) : this(name, explain, false, false)

    override fun toString(): String =
            "PermissionState(name='$name', explain='$explain', isGranted=$isGranted, needRationale=$needRationale)"
}
