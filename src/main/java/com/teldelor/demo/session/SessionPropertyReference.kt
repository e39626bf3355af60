/*
 * Bound, writable property reference to a SessionProfileFragment's session property. get and set
 * cast the stored receiver to the fragment and read or assign the field; set throws when the value
 * is not a Session. The name, JVM getter signature and owner class describe that property to
 * Kotlin reflection.
 */
package com.teldelor.demo.session

import com.teldelor.demo.models.Session

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class  SessionPropertyReference (fragment: SessionProfileFragment) : MutablePropertyReference0 (fragment ) {
    public override fun get(): Any? {
        return (this.receiver as SessionProfileFragment).session
    }

    public override fun set(value: Any?) {
        (this.receiver as SessionProfileFragment).session = value as Session
    }

    public override val name: String get() {
        return "session"
    }

    public override fun getSignature(): String {
        return "getSession()Lcom/teldelor/demo/models/Session;"
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(com.teldelor.demo.session.SessionProfileFragment::class.java)
    }

}
