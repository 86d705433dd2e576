/*
 * Helpers that capture a reified generic Type through an anonymous Gson TypeToken and copy
 * non-null elements into a collection.
 */
package net.sollero.enduscan.extension

import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

inline fun <reified T> genericType(): Type = object: TypeToken<T>() {}.type

inline fun <C : MutableCollection<in T>, T> Iterable<T?>.filterNotNullTo(destination: C): C {
    for (element in this) if (element != null) destination.add(element)
    return destination
}
