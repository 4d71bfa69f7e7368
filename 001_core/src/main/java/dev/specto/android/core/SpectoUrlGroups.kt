package dev.specto.android.core

import java.util.LinkedHashMap

/**
 * A builder to map network request patterns to groups.
 *
 * In practice, you would define a constant with the URLPattern like `user/<param0>` to a
 * semantic identifier like `UserById`, and the endpoint where you let users edit their information, `user` to `EditUser`.
 *
 * A URL Pattern is just a URL without the base URL (scheme and base) but with path attribute values replaced
 * with <paramN>.
 *
 * Example:
 * ```
 * url: https://api.sample.example/v3/document/634c78e0-si:v2/view
 * UrlPattern: document/<param0>/view
 * Group: DocumentView
 * ```
 */
class SpectoUrlGroups(internal val groups: Map<String, String>) {
    /**
     * The builder's map is passed as is, so adds after build() also show in the built groups.
     */
    constructor(builder: Builder) : this(builder.groups)

    /**
     * Allows mapping a request to a group based on a [groupsBuilder] block
     */
    class Builder {
        // Insertion-ordered. Adding the same pattern again replaces its group but keeps its first
        // position.
        internal val groups = LinkedHashMap<String, String>()

        /**
         * Associates the pattern to the group name
         */
        fun add(pattern: String, group: String): Builder {
            groups[pattern] = group
            return this
        }

        /**
         * Infix sugar function for [add]
         */
        infix fun String.to(group: String) {
            // Returns Unit, unlike add, so calls can't be chained.
            groups[this] = group
        }

        /**
         * Builds the Specto Groups
         */
        fun build(): SpectoUrlGroups = SpectoUrlGroups(this)
    }
}
