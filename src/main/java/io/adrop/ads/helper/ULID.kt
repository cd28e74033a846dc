/*
 * Holds a 32-symbol alphabet in a shared char array, so each symbol stands for 5 bits and index n
 * gives the symbol for value n.
 */
package io.adrop.ads.helper

internal object ULID {
    /**
     * Crockford's base32 alphabet: digits and capitals without I, L, O and U.
     */
    @JvmField
    val ENCODING_CHARS: CharArray = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray()
}
