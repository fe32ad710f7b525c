/*
 * Region flag whose value is an integer, defaulting to zero.
 */
package velvinor.thebestharrison.polyguard.core.region.flag

class IntegerFlag(name: String, description: String, defaultValue: Int = 0) : Flag<Int>(name, description, defaultValue)
