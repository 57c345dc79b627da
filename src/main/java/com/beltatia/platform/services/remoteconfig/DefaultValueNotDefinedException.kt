/*
 * Thrown when a value is read by a name with no default defined.
 */
package com.beltatia.platform.services.remoteconfig

class DefaultValueNotDefinedException(name: String) :
    RuntimeException("No default value defined for '$name'. Call defineDefaultValue first.")
