package com.sellevio.mesh

/**
 * Two lowercase digits per byte, so 0x0A becomes "0a".
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

internal fun String.fromHex(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
