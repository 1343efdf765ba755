/*
 * Each call builds a new Moshi instance that has only its default adapters.
 */
package app.di

import com.squareup.moshi.Moshi

object MoshiFactory : () -> Moshi {
    override fun invoke(): Moshi = Moshi.Builder().build()
}
