/*
 * Content-type lambda that gives every picker item the same null type.
 */
package org.raltero.settings.rodin.thermal

internal val ProfilePickerNoContentType: (Any?) -> Nothing? = { null }
