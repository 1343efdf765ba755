/*
 * Each call wraps the held descriptor in a new FileInputStream, so repeated calls share one
 * descriptor.
 */
package app.callback

import java.io.FileDescriptor
import java.io.FileInputStream

class FileDescriptorInputProvider(
    val fd: FileDescriptor,
) : () -> FileInputStream {
    override fun invoke(): FileInputStream {
        return FileInputStream(fd)
    }
}
