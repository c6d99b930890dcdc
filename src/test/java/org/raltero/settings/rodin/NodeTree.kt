package org.raltero.settings.rodin

import java.io.File
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.raltero.settings.rodin.utils.NODE_ROOT_PROPERTY

/**
 * A temporary stand-in for the phone's /sys and /proc: the node-root setting points at it for the
 * length of a test, so no test touches this machine's own kernel nodes.
 */
class NodeTree : ExternalResource() {
    lateinit var root: File

    override fun before() {
        root = Files.createTempDirectory("nodes").toFile()
        System.setProperty(NODE_ROOT_PROPERTY, root.path)
    }

    override fun after() {
        System.clearProperty(NODE_ROOT_PROPERTY)
        root.deleteRecursively()
    }

    /** Creates the node (and its folders) holding [value]. */
    fun node(path: String, value: String = "") =
        File(root, path).apply { parentFile!!.mkdirs() }.writeText(value)

    /** The node's text, or null when nothing created it. */
    fun read(path: String): String? = File(root, path).takeIf { it.exists() }?.readText()
}
