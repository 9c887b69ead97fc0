package com.gardeto.launcher.ui

import androidx.compose.runtime.MutableState
import com.gardeto.launcher.api.SupabaseIdentityApi
import com.gardeto.launcher.model.Identity

/**
 * Loads the signed-in user's linked identities. [identities] becomes an empty list when there is
 * no access token or the lookup returns nothing.
 */
internal suspend fun loadIdentities(accessToken: String?, identities: MutableState<List<Identity>?>) {
    identities.value = accessToken?.let { SupabaseIdentityApi.identities(it) } ?: emptyList()
}

/**
 * Unlinks [linked] and, on success, drops it from the locally shown list. Always clears the
 * working marker when finished.
 */
internal suspend fun unlinkAndFilter(
    accessToken: String?,
    linked: Identity,
    loaded: List<Identity>,
    identities: MutableState<List<Identity>?>,
    working: MutableState<Set<String>>
) {
    // With no token there is nothing to unlink, but the working marker is still cleared so the UI
    // isn't stuck busy.
    val token = accessToken ?: run {
        working.value -= linked.provider
        return
    }
    val ok = SupabaseIdentityApi.unlinkIdentity(token, linked.identityId)
    // Filters the list as it is now rather than re-fetching, so an unlink that ended meanwhile stays
    // and only the matching identityId disappears; a failed unlink leaves the list untouched.
    if (ok) identities.value = (identities.value ?: loaded).filterNot { it.identityId == linked.identityId }
    working.value -= linked.provider
}
