// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.attribute

enum class Attribute { GENERIC_MAX_HEALTH }

/**
 * Value is set directly here. Paper derives it from a base value and modifiers.
 */
class AttributeInstance(val attribute: Attribute, var value: Double)
