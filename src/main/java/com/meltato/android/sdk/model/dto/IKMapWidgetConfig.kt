/*
 * Screen, format and backup format strings, each defaulting to empty.
 */
package com.meltato.android.sdk.model.dto

data class IKMapWidgetConfig(val screen: String? = "", val format: String? = "", val backupFormat: String? = "")
