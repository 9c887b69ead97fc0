/*
 * Shows a modal account-settings card whose three tab chips switch between profile editing, theme
 * choice and linked sign-in providers, with only the selected tab composed at any time. Saving the
 * profile, changing the avatar, opening the browser and closing are all passed to the parent as
 * callbacks, and the parent supplies the profile, busy flags and error text back as parameters.
 * The Connections tab keeps its own identity list and per-provider busy set in Compose state. It
 * fills that list through loadIdentities and narrows it through unlinkAndFilter, which runs in a
 * coroutine scope tied to the tab.
 */
package com.gardeto.launcher.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.gardeto.launcher.api.ProfileApi
import com.gardeto.launcher.api.SupabaseIdentityApi
import com.gardeto.launcher.model.Identity
import com.gardeto.launcher.model.NameHistoryEntry
import com.gardeto.launcher.model.Profile
import com.gardeto.launcher.model.ThemePreference
import com.gardeto.launcher.theme.ThemeController
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import kotlinx.coroutines.launch

/** Identity providers listed on the Connections tab. */
private val KNOWN_PROVIDERS: List<Pair<String, String>> = listOf(
    "discord" to "Discord",
    "google" to "Google",
    "twitch" to "Twitch"
)

/** The settings dialog's tabs, in chip order. */
private enum class SettingsTab(val label: String) {
    // Chips are drawn by iterating entries, so declaration order is display order, and the label
    // is the chip text.
    PROFILE("Profile"),
    APPEARANCE("Appearance"),
    CONNECTIONS("Connections"),
}

/**
 * In-launcher settings.
 * Profile tab lets the user edit display name + bio (with previous-names list).
 * Appearance tab lets them switch theme preference. Connections lists linked
 * identities, lets them disconnect one, and opens the website's account page
 * in the browser to link new ones.
 */
@Composable
fun SettingsDialog(
    profile: Profile?,
    accessToken: String?,
    saving: Boolean,
    errorMessage: String?,
    avatarBusy: Boolean,
    avatarError: String?,
    onSaveProfile: (displayName: String, bio: String) -> Unit,
    onChangeAvatar: () -> Unit,
    onOpenAccountInBrowser: () -> Unit,
    onDismiss: () -> Unit
) {
    val palette = tickPalette
    // Plain remember, so the dialog opens on Profile each time SettingsDialog enters composition,
    // and the last tab is not kept across openings.
    var tab by remember { mutableStateOf(SettingsTab.PROFILE) }

    // Back or an outside tap reaches onDismiss, exactly like the Done button, so neither path
    // saves pending profile edits.
    Dialog(onDismissRequest = onDismiss) {
        // The width is clamped between 420 and 460 dp, while the height grows with the selected
        // tab's content.
        Card(
            modifier = Modifier.widthIn(min = 420.dp, max = 460.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = palette.card),
            border = BorderStroke(1.dp, palette.border)
        ) {
            Column(Modifier.padding(24.dp)) {
                Text(
                    text = "Account settings",
                    color = palette.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(16.dp))
                // Tabs
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SettingsTab.entries.forEach { t ->
                        TabChip(t.label, selected = tab == t) { tab = t }
                    }
                }
                Spacer(Modifier.height(18.dp))

                // Only the branch for the current tab is composed, so leaving a tab discards its
                // remembered state: unsaved name and bio text are reset from profile, and
                // Connections reloads its identities when reopened.
                when (tab) {
                    SettingsTab.PROFILE -> ProfileTab(
                        profile = profile,
                        saving = saving,
                        errorMessage = errorMessage,
                        avatarBusy = avatarBusy,
                        avatarError = avatarError,
                        onSave = onSaveProfile,
                        onChangeAvatar = onChangeAvatar
                    )
                    SettingsTab.APPEARANCE -> AppearanceTab()
                    SettingsTab.CONNECTIONS -> ConnectionsTab(
                        accessToken = accessToken,
                        onOpenAccountInBrowser = onOpenAccountInBrowser
                    )
                }

                Spacer(Modifier.height(18.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Done only closes the dialog, and profile edits reach the parent only through
                    // the Save changes button.
                    OutlinedButton(
                        onClick = onDismiss,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.ink),
                        border = BorderStroke(1.dp, palette.border),
                        shape = RoundedCornerShape(9.dp)
                    ) { Text("Done") }
                }
            }
        }
    }
}

@Composable
private fun TabChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val palette = tickPalette
    // Both branches use the same padding and text style, so selected and unselected chips differ
    // only in fill and colours.
    if (selected) {
        Button(
            onClick = onClick,
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = TickAccent.ember,
                contentColor = TickAccent.emberOnEmber
            ),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
        ) { Text(label, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold) }
    } else {
        OutlinedButton(
            onClick = onClick,
            shape = RoundedCornerShape(999.dp),
            border = BorderStroke(1.dp, palette.border),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.slate),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
        ) { Text(label, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
private fun ProfileTab(
    profile: Profile?,
    saving: Boolean,
    errorMessage: String?,
    avatarBusy: Boolean,
    avatarError: String?,
    onSave: (String, String) -> Unit,
    onChangeAvatar: () -> Unit
) {
    val palette = tickPalette
    // Keyed on profile, so when the parent passes a different Profile value, both fields are reset
    // to it and any typed edits are dropped.
    var displayName by remember(profile) { mutableStateOf(profile?.displayName ?: "") }
    var bio by remember(profile) { mutableStateOf(profile?.bio ?: "") }
    // Keyed only on userId, so edits to the same user's profile keep the loaded history, while a
    // different user starts again from an empty list.
    var history by remember(profile?.userId) { mutableStateOf<List<NameHistoryEntry>>(emptyList()) }

    // Restarts and cancels any running fetch when userId changes, and for a null profile nothing
    // is fetched, so history stays empty.
    LaunchedEffect(profile?.userId) {
        profile?.userId?.let { uid -> history = ProfileApi.getHistory(uid) }
    }

    // All remember and LaunchedEffect calls sit above this return, so they are made on every
    // composition whether or not a profile has arrived.
    if (profile == null) {
        Text("Loading…", color = palette.mutedLabel, fontSize = 13.sp)
        return
    }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The full display name, or "?" when it is null, is handed over as the letter argument.
        AsyncAvatar(
            url = profile.avatarUrl,
            letter = profile.displayName ?: "?",
            size = 56.dp
        )
        Column {
            // Disabled while avatarBusy is true, so a second picture change cannot start during an
            // upload.
            OutlinedButton(
                onClick = onChangeAvatar,
                enabled = !avatarBusy,
                shape = RoundedCornerShape(9.dp),
                border = BorderStroke(1.dp, palette.border),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.ink)
            ) { Text(if (avatarBusy) "Uploading…" else "Change picture", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold) }
            if (avatarError != null) {
                Spacer(Modifier.height(4.dp))
                Text(avatarError, color = palette.danger, fontSize = 11.5.sp)
            }
        }
    }
    Spacer(Modifier.height(16.dp))

    // Typing changes only local state, and the field is locked while saving so the text cannot
    // change under an in-flight save.
    OutlinedTextField(
        value = displayName,
        onValueChange = { displayName = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !saving,
        singleLine = true,
        colors = fieldColors(),
        label = { Text("Display name") }
    )

    // The block is skipped entirely when history is empty, and take(3) shows at most the first
    // three entries in the order getHistory returned them.
    if (history.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text("PREVIOUSLY KNOWN AS", color = palette.mutedLabel, fontSize = 10.sp, letterSpacing = 0.8.sp)
        history.take(3).forEach { entry ->
            Text(
                "${entry.displayName} · ${formatDate(entry.changedAt)}",
                color = palette.slate,
                fontSize = 12.sp
            )
        }
    }
    Spacer(Modifier.height(14.dp))

    OutlinedTextField(
        value = bio,
        onValueChange = { bio = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !saving,
        minLines = 3,
        colors = fieldColors(),
        label = { Text("Bio") }
    )

    if (errorMessage != null) {
        Spacer(Modifier.height(10.dp))
        Text(errorMessage, color = palette.danger, fontSize = 12.5.sp)
    }
    Spacer(Modifier.height(16.dp))
    // Sends the current field text exactly as typed, untrimmed and even if unchanged, and is
    // disabled while the parent reports saving.
    Button(
        onClick = { onSave(displayName, bio) },
        enabled = !saving,
        shape = RoundedCornerShape(9.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = TickAccent.ember,
            contentColor = TickAccent.emberOnEmber
        ),
        modifier = Modifier.fillMaxWidth()
    ) { Text(if (saving) "Saving…" else "Save changes", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun AppearanceTab() {
    val palette = tickPalette
    Text("Theme", color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The selected chip is worked out by comparing each entry with ThemeController.preference
        // at composition time, reusing the tab chip styling.
        ThemePreference.entries.forEach { pref ->
            val selected = ThemeController.preference == pref
            // Clicking calls ThemeController.set at once, with no Save step, independent of the
            // profile form.
            TabChip(pref.label, selected) { ThemeController.set(pref) }
        }
    }
    Spacer(Modifier.height(10.dp))
    Text(
        "System follows your device's light/dark setting.",
        color = palette.mutedLabel,
        fontSize = 12.sp,
        fontStyle = FontStyle.Italic
    )
}

@Composable
private fun ConnectionsTab(accessToken: String?, onOpenAccountInBrowser: () -> Unit) {
    val palette = tickPalette
    // Coroutines launched here are cancelled when this tab leaves composition, for example when
    // the user switches to another tab.
    val scope = rememberCoroutineScope()
    // Null means not loaded yet and shows Loading, whereas an empty list means loaded with no
    // identities, so every provider reads Not connected.
    val identities = remember { mutableStateOf<List<Identity>?>(null) }
    // Holds provider slugs whose disconnect is pending, and the same slug is removed by
    // unlinkAndFilter.
    val actionInProgress = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Runs again whenever accessToken changes, and a null token yields an empty list without any
    // request.
    LaunchedEffect(accessToken) {
        loadIdentities(accessToken, identities)
    }

    Text(
        "Signing in with one of these using the same verified email links it automatically.",
        color = palette.bodyText,
        fontSize = 12.5.sp
    )
    Spacer(Modifier.height(14.dp))

    // The state is copied into a local val so the null check smart-casts.
    val currentIdentities = identities.value
    if (currentIdentities == null) {
        Text("Loading…", color = palette.mutedLabel, fontSize = 13.sp)
    } else {
        // Render known providers + status. Linking opens the website; linked
        // providers can be disconnected from here.
        KNOWN_PROVIDERS.forEach { (slug, label) ->
            val linked = currentIdentities.firstOrNull { it.provider == slug }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted column takes the spare width, pushing the Disconnect button to the
                // row's end.
                Column(Modifier.weight(1f)) {
                    Text(label, color = palette.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (linked != null) "Connected" else "Not connected",
                        color = if (linked != null) palette.success else palette.mutedLabel,
                        fontSize = 11.5.sp
                    )
                }
                if (linked != null) {
                    // Only the rows whose slugs have a pending action are disabled, so other
                    // linked providers can still be disconnected while one request is in flight.
                    val working = slug in actionInProgress.value
                    // The slug is added before the coroutine is launched, so the button is already
                    // disabled on the next composition and a double click cannot start two
                    // unlinks.
                    OutlinedButton(
                        onClick = {
                            actionInProgress.value += slug
                            scope.launch {
                                // On success the list is narrowed locally by identity id instead
                                // of being fetched again; the busy marker is cleared either way.
                                unlinkAndFilter(accessToken, linked, currentIdentities, identities, actionInProgress)
                            }
                        },
                        enabled = !working,
                        shape = RoundedCornerShape(9.dp),
                        border = BorderStroke(1.dp, palette.border),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.ink)
                    ) { Text(if (working) "Working…" else "Disconnect", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
            // A divider follows every provider row, including the last one.
            HorizontalDivider(color = palette.border, thickness = 1.dp)
        }
    }

    Spacer(Modifier.height(16.dp))
    // Linking happens outside the launcher, and this tab refetches only when accessToken changes
    // or the tab is reopened, so a new link is not shown straight away.
    OutlinedButton(
        onClick = onOpenAccountInBrowser,
        shape = RoundedCornerShape(9.dp),
        border = BorderStroke(1.dp, palette.border),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.ink),
        modifier = Modifier.fillMaxWidth()
    ) { Text("Link a new provider in browser") }
    Spacer(Modifier.height(6.dp))
    Text(
        "Opens playhub.example/account in your browser to add one.",
        color = palette.mutedLabel,
        fontSize = 11.5.sp
    )
}

/**
 * Shared by the name and bio fields so both use the ember accent when focused and the palette
 * colours otherwise.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = tickPalette.ink,
    unfocusedTextColor = tickPalette.ink,
    focusedBorderColor = TickAccent.ember,
    unfocusedBorderColor = tickPalette.border,
    cursorColor = TickAccent.ember,
    focusedLabelColor = TickAccent.ember,
    unfocusedLabelColor = tickPalette.mutedLabel
)

/**
 * Any failure while parsing or formatting is caught by runCatching, so the caller always gets text
 * back, falling back to the input unchanged.
 */
private fun formatDate(isoInstant: String): String =
    runCatching {
        // Instant.parse accepts only ISO-8601 instants with a zone designator or offset, so a bare
        // date or local date-time falls through to the fallback.
        val instant = Instant.parse(isoInstant)
        // Converting to the device zone means the shown day can differ from the UTC day near
        // midnight.
        val zoned = instant.atZone(ZoneId.systemDefault())
        // MEDIUM style in the default locale gives an abbreviated month name, with the exact
        // pattern varying by locale.
        zoned.format(
            DateTimeFormatter
                .ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.getDefault())
        )
    }.getOrDefault(isoInstant)

/**
 * Loads the signed-in user's linked identities. [identities] becomes an empty list when there is
 * no access token or the lookup returns nothing.
 */
internal suspend fun loadIdentities(accessToken: String?, identities: MutableState<List<Identity>?>) {
    // The elvis operator covers both a missing token and a null lookup result, and in either case
    // the list ends up empty rather than staying null.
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
    // Without a token no request is sent and the list is left as it is, but the marker must still
    // be cleared or the button would stay stuck on Working.
    val token = accessToken ?: run {
        working.value -= linked.provider
        return
    }
    // The identity is addressed by identityId, while the busy marker is keyed by provider.
    val ok = SupabaseIdentityApi.unlinkIdentity(token, linked.identityId)
    // Filters the list as it is now rather than re-fetching, so an unlink that ended meanwhile stays
    // and only the matching identityId disappears; a failed unlink leaves the list untouched.
    if (ok) identities.value = (identities.value ?: loaded).filterNot { it.identityId == linked.identityId }
    // linked was found by matching provider to the row's slug, so this removes exactly the key
    // ConnectionsTab added before launching.
    working.value -= linked.provider
}
