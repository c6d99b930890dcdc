package org.raltero.settings.rodin.utils

import java.io.File

/**
 * System property naming a directory that is put in front of every node path. It is empty on the
 * phone, where the paths are the kernel's own.
 */
const val NODE_ROOT_PROPERTY = "rodin.node.root"

fun nodeFile(path: String): File = File(System.getProperty(NODE_ROOT_PROPERTY).orEmpty() + path)

/** The node's trimmed text, or null when it cannot be read. */
fun readOneLine(path: String): String? = runCatching { nodeFile(path).readText().trim() }.getOrNull()

/** Writes the value without a trailing newline; false when the node refuses it. */
fun writeLine(path: String, value: String): Boolean =
    runCatching { nodeFile(path).writeText(value) }.isSuccess
