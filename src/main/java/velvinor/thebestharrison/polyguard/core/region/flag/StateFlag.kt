/*
 * Region flag holding a FlagState, defaulting to UNSET unless given.
 */
package velvinor.thebestharrison.polyguard.core.region.flag

class StateFlag(name: String, description: String, defaultValue: FlagState = FlagState.UNSET) : Flag<FlagState>(name, description, defaultValue)
