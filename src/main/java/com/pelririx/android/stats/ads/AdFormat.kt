/*
 * An ad format, sent by name as ad_format. Custom carries any name.
 */
package com.pelririx.android.stats.ads

sealed class AdFormat(val name: String) {
    class Custom(name: String) : AdFormat(name)
}
