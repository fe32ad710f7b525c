package velvinor.thebestharrison.polyguard.core.region.flag

/**
 * Represents the tri-state for a [StateFlag].
 *
 * A state is either explicitly [ALLOW] or [DENY], or not set ([UNSET]).
 */
enum class FlagState {
  /** Explicitly permit the action. */
  ALLOW,
  /** Explicitly deny the action. */
  DENY,
  /** No explicit value set. */
  UNSET
}
