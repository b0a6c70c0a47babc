/*
 * Stores the start and in-app full-screen ad unit ids and network names as a Room row that can
 * also be passed as a Parcelable. Each getter uses the override list in AdsData when
 * AdsConfig.otEnabled is true and that list is non-null, and the stored columns otherwise. The
 * override is the first FULL_AD entry with a non-blank network. It is looked up once and kept in a
 * field that Room ignores and, being outside the constructor, the parcel leaves out.
 */
package com.meltato.android.sdk.model.dto

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.sdk_bmik.AdsConfig
import com.google.sdk_bmik.AdsData
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity(tableName = "full_ads_dto")
data class FullAdsDto(
    @PrimaryKey(autoGenerate = true)
    var idAuto: Int,
    @ColumnInfo(name = "startId")
    var startId: String,
    @ColumnInfo(name = "startAdsName")
    var startAdsName: String,
    @ColumnInfo(name = "inAppId")
    var inAppId: String,
    @ColumnInfo(name = "inAppAdsName")
    var inAppAdsName: String,
    @ColumnInfo(name = "fullAdsDetails")
    var fullAdsDetails: ArrayList<FullAdsDetails>,
    @ColumnInfo(name = "customAppId")
    var customAppId: String?,
    @ColumnInfo(name = "customAppAdsName")
    var customAppAdsName: String?
) : Parcelable {

    @Ignore
    private var otAdFDto: OtAdFDto? = null

    // Cached lookup of the full-ad override entry that names a network
    private fun getOtAdFDto(): OtAdFDto? {
        // A null cache triggers a new search on every call, so an entry added later is still
        // found; a found entry is kept even if the list changes.
        if (otAdFDto == null) {
            otAdFDto = AdsData.otAdsList?.find {
                it.adsFormat == AdsType.FULL_AD.value && !it.adsNetwork.isNullOrBlank()
            }
        }
        return otAdFDto
    }

    fun getStartAdsNetwork(): String {
        if (AdsConfig.otEnabled && AdsData.otAdsList != null) {
            return getOtAdFDto()?.adsNetwork ?: startAdsName
        }
        return startAdsName
    }

    fun getStartUnitId(): String {
        if (AdsConfig.otEnabled && AdsData.otAdsList != null) {
            // Prefers the entry whose trimmed unitType is "start", else the highest priority with
            // null counted as 0: priorities 2, null and 5 pick the 5. A null unitId or no entry
            // falls back to startId.
            return getOtAdFDto()?.data?.let { data ->
                data.find { it.unitType?.trim() == "start" }
                    ?: data.maxByOrNull { it.priority ?: 0 }
                    ?: data.lastOrNull()
            }?.unitId
                ?: startId
        }
        return startId
    }

    fun getInAppAdsNetwork(): String {
        if (AdsConfig.otEnabled && AdsData.otAdsList != null) {
            return getOtAdFDto()?.adsNetwork ?: inAppAdsName
        }
        return inAppAdsName
    }

    fun getInAppUnitId(): String {
        if (AdsConfig.otEnabled && AdsData.otAdsList != null) {
            // Same choice as the start getter but matching "inapp", falling back to inAppId.
            return getOtAdFDto()?.data?.let { data ->
                data.find { it.unitType?.trim() == "inapp" }
                    ?: data.maxByOrNull { it.priority ?: 0 }
                    ?: data.lastOrNull()
            }?.unitId
                ?: inAppId
        }
        return inAppId
    }

}
