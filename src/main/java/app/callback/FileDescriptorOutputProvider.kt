/*
 * Each call wraps the held descriptor in a new FileOutputStream, so repeated calls share one
 * descriptor.
 */
package app.callback

import java.io.FileDescriptor
import java.io.FileOutputStream

class FileDescriptorOutputProvider(
    val fd: FileDescriptor,
) : () -> FileOutputStream {
    override fun invoke(): FileOutputStream {
        return FileOutputStream(fd)
    }
}
