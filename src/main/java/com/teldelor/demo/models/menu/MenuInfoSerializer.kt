/*
 * Mirrors the deserializer: it picks a concrete class from the item's menuType so that the
 * subclass fields are written. A null item has no menuType and, like any other type, falls to the
 * plain context serialize.
 */
package com.teldelor.demo.models.menu

import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class MenuInfoSerializer: JsonSerializer<ApplicationMenuItemBase> {
    override fun serialize(
        src: ApplicationMenuItemBase?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // A null src gives a null menuType here and so reaches the else branch.
        return when(src?.menuType) {
            ApplicationMenuType.Socials -> context!!.serialize(src, SocialMenuItem::class.java)
            ApplicationMenuType.Custom, ApplicationMenuType.AboutExpo -> context!!.serialize(src, CustomDataMenuItem::class.java)
            ApplicationMenuType.Contacts -> context!!.serialize(src, ContactsDataMenuItem::class.java)
            ApplicationMenuType.Documents -> context!!.serialize(src, DocumentMenuItem::class.java)
            else -> context!!.serialize(src)
        }
    }
}
