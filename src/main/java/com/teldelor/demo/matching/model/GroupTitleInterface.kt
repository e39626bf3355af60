package com.teldelor.demo.matching.model

import com.teldelor.demo.models.register.forms.FormField

/**
 * Describes a selectable item with a key, titles, a form field type and a title id.
 */
interface GroupTitleInterface {
    /**
     * The only mutable member, so selection can be toggled in place.
     */
    var isSelected: Boolean
    val key: String
    val title: String?
    val groupTitle: String
    val fieldType: FormField.FieldType
    val titleStringId: Int
}
