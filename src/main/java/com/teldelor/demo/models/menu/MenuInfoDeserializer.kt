/*
 * Picks the concrete menu item class for one JSON object. It first decodes the object's "title_id"
 * field as an ApplicationMenuType, then hands the whole object back to the Gson context as the
 * class for that type. A non-object input, a missing context or a null type gives a default
 * ApplicationMenuItem.
 */
package com.teldelor.demo.models.menu

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class MenuInfoDeserializer: JsonDeserializer<ApplicationMenuItemBase> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ApplicationMenuItemBase {
        val jsonObject = json?.asJsonObject ?: return ApplicationMenuItem()
        // The type is read from "title_id", not from a field named after the type, so that key
        // must hold an ApplicationMenuType value.
        val type = context?.deserialize<ApplicationMenuType>(jsonObject["title_id"], ApplicationMenuType::class.java)
        // a non-null type means the context was present
        return when(type) {
            null -> ApplicationMenuItem()
            ApplicationMenuType.Socials -> context!!.deserialize<SocialMenuItem>(json, SocialMenuItem::class.java)
            // Custom and AboutExpo share one shape, so both decode as CustomDataMenuItem.
            ApplicationMenuType.Custom, ApplicationMenuType.AboutExpo -> context!!.deserialize<CustomDataMenuItem>(json, CustomDataMenuItem::class.java)
            ApplicationMenuType.Contacts -> context!!.deserialize<ContactsDataMenuItem>(json, ContactsDataMenuItem::class.java)
            ApplicationMenuType.Documents -> context!!.deserialize<DocumentMenuItem>(json, DocumentMenuItem::class.java)
            else -> context!!.deserialize<ApplicationMenuItem>(json, ApplicationMenuItem::class.java)
        }
    }
}
