/*
 * Declares a single operation that asks an implementer to reload its content.
 */
package app.image

interface Reloadable {
    fun reload()
}
