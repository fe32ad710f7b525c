/*
 * Region flag whose value is a string, defaulting to empty.
 */
package velvinor.thebestharrison.polyguard.core.region.flag

class StringFlag(name: String, description: String, defaultValue: String = "") : Flag<String>(name, description, defaultValue)
