package com.teldelor.demo.models

import kotlin.jvm.JvmStatic

/**
 * MeetingRelationType is enum used for
 * tracking type of relation
 * between current user and meeting
 */
enum class MeetingRelationType(val typeId: Int) {
    Unknown(-1),
    Guest(0),
    Host(1);

    companion object {
        @JvmStatic
        fun fromId (id: Int) : MeetingRelationType {
            MeetingRelationType.values().forEach {
                if (it.typeId == id)
                    return it
            }
            // Any id without a matching constant, such as 5, maps to Unknown instead of throwing.
            return Unknown
        }
    }

}
