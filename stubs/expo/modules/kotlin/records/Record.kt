// Stand-in for Expo's Record: a class the host fills from a JS object, field by field.
package expo.modules.kotlin.records

interface Record

/** Marks a property the host fills from the JS object's key of the same name. */
annotation class Field
