/*
 * Declares an empty class with no members, state or behavior of its own.
 */
package seldalor

class `$App_SchemaDefinitionComponentRegistry`
