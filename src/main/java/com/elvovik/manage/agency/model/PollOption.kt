/*
 * Represents one poll choice, read from JSON by Gson and passed between Android components as a
 * Parcelable, written and read in one fixed field order.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import kotlin.jvm.JvmField

class PollOption(
        var M_CHOICE_DESC: String = "",
        var M_POLL_ID: String = "",
        var M_SEQ: String = "",
        var M_SELECTED_COUNT: String = "",
        var M_CHOICE_ID: String = ""
) : Parcelable {
  /**
   * Reads in the exact order writeToParcel writes; reordering only one side would put values into
   * the wrong fields.
   */
  constructor(parcel: Parcel) : this() {
    M_CHOICE_DESC = parcel.readString()
    M_POLL_ID = parcel.readString()
    M_SEQ = parcel.readString()
    M_SELECTED_COUNT = parcel.readString()
    M_CHOICE_ID = parcel.readString()
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(M_CHOICE_DESC)
    parcel.writeString(M_POLL_ID)
    parcel.writeString(M_SEQ)
    parcel.writeString(M_SELECTED_COUNT)
    parcel.writeString(M_CHOICE_ID)
  }

  /**
   * Zero means the parcel holds no file descriptors.
   */
  override fun describeContents(): Int {
    return 0
  }

  class Deserializer : ResponseDeserializable<Array<PollOption>> {
    override fun deserialize(content: String): Array<PollOption>? = Gson().fromJson(content, Array<PollOption>::class.java)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<PollOption> {
      override fun createFromParcel(parcel: Parcel): PollOption {
        return PollOption(parcel)
      }

      override fun newArray(size: Int): Array<PollOption?> {
        return arrayOfNulls(size)
      }
    }
  }

}
