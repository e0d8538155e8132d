/*
 * Value type pairing a Long offset with an Int length, compared by value.
 */
package zovo.jcefshell

data class ByteRange(val offset: Long, val length: Int)
