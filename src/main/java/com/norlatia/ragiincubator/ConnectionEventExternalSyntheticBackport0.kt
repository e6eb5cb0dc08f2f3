/*
 * Declares an empty class that has no members, state or behavior.
 */
package com.norlatia.ragiincubator

class ConnectionEventExternalSyntheticBackport0
