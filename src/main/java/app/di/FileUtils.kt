package app.di

import android.os.ParcelFileDescriptor

object FileUtils {
    /** Closes the descriptor; an error is thrown to the caller. */
    fun close(descriptor: ParcelFileDescriptor) {
        descriptor.close()
    }
}
