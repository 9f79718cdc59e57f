/*
 * Thrown by storage getters when a stored value has the wrong type.
 */
package online.milalia.core.data

class LocalStorageException : Exception()
