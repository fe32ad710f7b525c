package velvinor.thebestharrison.polyguard.core.region.flag

/**
 * Abstract base class for all region flags in PolyGuard.
 *
 * Each flag has a name, a description and a `defaultValue`.
 *
 * @param T The value type of the flag (e.g., [FlagState], [Int], [String], [java.util.List]).
 * @property name The identifier of the flag.
 * @property description A human-readable explanation of the flag.
 * @property defaultValue The fallback value of the flag.
 */
sealed class Flag<T>(val name: String, val description: String, val defaultValue: T)
