/*
 * Holds a file-tree path with an optional key, a parent link and a mutable child iterator.
 */
package kotlin.io.path

import java.nio.file.Path

internal class PathNode {
    val path: Path
    val key: Any?
    val parent: PathNode?

    var iterator: Iterator<PathNode>? = null

    constructor(path: Path, key: Any?, parent: PathNode?) {
        this.path = path
        this.key = key
        this.parent = parent
    }
}
