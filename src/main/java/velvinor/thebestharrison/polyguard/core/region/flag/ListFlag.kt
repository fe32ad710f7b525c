/*
 * Region flag holding a list of T, defaulting to empty.
 */
package velvinor.thebestharrison.polyguard.core.region.flag

class ListFlag<T>(name: String, description: String, defaultValue: List<T> = emptyList()) : Flag<List<T>>(name, description, defaultValue)
