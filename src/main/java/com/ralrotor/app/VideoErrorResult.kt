/*
 * Carries the reason a video session stopped: a category plus an optional app throwable, optional
 * thrift error and optional extras bundle. The factory methods choose the category from the source
 * of the failure. Results can be passed between components as a Parcelable. Callers then turn a
 * result into a readable description, a numeric code or an analytics event type.
 */
package com.ralrotor.app

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.ralrotor.firemarshal.Analytics.EventType
import com.ralrotor.firemarshal.HubWifiManager
import com.ralrotor.firemarshal.thrift.generated.common.Error

class VideoErrorResult : Parcelable {
    enum class ErrorType {
        BatteryTooLow,
        TemperatureTooHigh,
        TemperatureTooLow,
        NetworkError,
        CheckinFailed,
        TargetWifiNotFound,


        ForeignDevice,
        NoFrame,
        WifiDisabled,
        VpnActive,
        HubShutdown,

        // Errors coming from the app that are not related to any hub action
        AppGeneric,

        // A generic hub errors
        HubGeneric,

        // A catch all hub errors
        HubCatchAll
    }

    /**
     * Chosen by the factory methods, or given directly to the public constructor.
     */
    var errorType: ErrorType

    // Usually an unknown exception occured in the app
    var throwable: Throwable?

    // This is an error coming from the thrift API only of course
    var thriftError: Error?

    var extras: Bundle?

    companion object {
        // The name of the second phone, if any
        @JvmField
        val EXTRA_SECOND_PHONE_NAME = "secondPhoneName"

        // Lets Android rebuild instances from a parcel through the private parcel constructor.
        @JvmField
        val CREATOR: Parcelable.Creator<VideoErrorResult> = object : Parcelable.Creator<VideoErrorResult> {
            override fun createFromParcel(source: Parcel): VideoErrorResult {
                return VideoErrorResult(source)
            }

            override fun newArray(size: Int): Array<VideoErrorResult?> {
                return arrayOfNulls(size)
            }
        }

        fun createWithAppError(errorType: ErrorType, extras: Bundle?): VideoErrorResult {
            return VideoErrorResult(errorType = errorType, throwable = null, thriftError = null, extras = extras)
        }

        // Wifi exceptions are mapped by their reason string: "wifiNotEnabled" gives WifiDisabled,
        // and any other reason or exception type gives AppGeneric. The throwable is kept for
        // describeErrorResult.
        fun createWithThrowable(throwable: Throwable): VideoErrorResult {
            val errorType = when (throwable) {
                is HubWifiManager.WifiException -> {
                    when (throwable.wifiExceptionReason) {
                        "targetWifiNotFound" -> VideoErrorResult.ErrorType.TargetWifiNotFound
                        "wifiNotEnabled" -> VideoErrorResult.ErrorType.WifiDisabled
                        else -> VideoErrorResult.ErrorType.AppGeneric
                    }
                }
                else -> VideoErrorResult.ErrorType.AppGeneric
            }
            return VideoErrorResult(errorType = errorType, throwable = throwable, thriftError = null)
        }

        fun createWithThriftError(thriftError: Error): VideoErrorResult {
            // Only five thrift errors have their own category; any other value, such as a generic
            // error, falls to HubCatchAll.
            val errorType = when (thriftError) {
                Error.CheckinFailed -> ErrorType.CheckinFailed
                Error.NetworkError -> ErrorType.NetworkError
                Error.BatteryTooLow -> ErrorType.BatteryTooLow
                Error.TemperatureTooLow -> ErrorType.TemperatureTooLow
                Error.TemperatureTooHigh -> ErrorType.TemperatureTooHigh
                else -> ErrorType.HubCatchAll
            }

            return VideoErrorResult(errorType = errorType, throwable = null, thriftError = thriftError)
        }
    }

    constructor(
            errorType: ErrorType,
            throwable: Throwable?,
            thriftError: Error?,
            extras: Bundle? = null) {
        this.errorType = errorType
        this.throwable = throwable
        this.thriftError = thriftError
        this.extras = extras
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them. Changing either order on its
     * own would cast the wrong values when the result is rebuilt.
     */
    private constructor(source: Parcel) : this(
            errorType = source.readSerializable() as ErrorType,
            throwable = source.readSerializable() as Throwable?,
            thriftError = source.readSerializable() as Error?,
            extras = source.readParcelable(Bundle::class.java.classLoader)
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Does nothing when the parcel is null; null fields are written as null and read back as null.
     */
    override fun writeToParcel(out: Parcel?, flags: Int) {
        out?.writeSerializable(errorType)
        out?.writeSerializable(throwable)
        out?.writeSerializable(thriftError)
        out?.writeParcelable(extras, flags)
    }

    /**
     * Gives the thrift part first, then the app part, joined by a comma. For example, thriftError
     * NetworkError with an IOException "timeout" gives "Thrift.NetworkError,
     * App.IOException:timeout". The result is empty when both are null.
     */
    fun describeErrorResult(): String {
        val stringBuilder = StringBuilder()

        thriftError?.let { error ->
            stringBuilder.append("Thrift.")
            stringBuilder.append(error.name)
        }

        throwable?.let { error ->
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.append(", ")
            }

            stringBuilder.append("App.")
            stringBuilder.append(error.javaClass.simpleName)
            stringBuilder.append(':')
            stringBuilder.append(error.message)
        }

        return stringBuilder.toString()
    }

    fun getErrorCode(): Int {
        // Results built without a thrift error, including every app error, report the code of
        // Error.GenericError.
        return thriftError?.value ?: Error.GenericError.value
    }

    fun getStoppedVideoReason(): EventType {
        // Used as an expression, this when must cover every ErrorType, so adding a category fails
        // to compile until it is mapped here. Only three categories get their own event; all
        // others report Error.
        return when (errorType) {
            ErrorType.WifiDisabled -> EventType.WifiDisabled
            ErrorType.ForeignDevice -> EventType.ForeignDevice
            ErrorType.NoFrame -> EventType.NoFrame
            ErrorType.BatteryTooLow,
            ErrorType.TemperatureTooHigh,
            ErrorType.TemperatureTooLow,
            ErrorType.NetworkError,
            ErrorType.CheckinFailed,
            ErrorType.TargetWifiNotFound,
            ErrorType.VpnActive,
            ErrorType.HubShutdown,
            ErrorType.AppGeneric,
            ErrorType.HubGeneric,
            ErrorType.HubCatchAll -> EventType.Error
        }
    }
}
