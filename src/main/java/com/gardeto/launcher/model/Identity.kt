/*
 * Plain, non-serializable pairing of an identity id with its provider.
 */
package com.gardeto.launcher.model

data class Identity(val identityId: String, val provider: String)
