package com.gardeto.launcher.api

import com.gardeto.launcher.TestStubs
import com.gardeto.launcher.auth.NativeSignIn
import com.gardeto.launcher.auth.SessionManager
import com.gardeto.launcher.auth.SignInMode
import com.gardeto.launcher.model.ProfilePatch
import com.gardeto.launcher.model.ProfileUpdateResult
import com.gardeto.launcher.model.ServerState
import com.gardeto.launcher.model.ServerStatusResult
import com.gardeto.launcher.storage.NoOpSessionStore
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AccountsTest {
    private val stubs = TestStubs.server

    @Test
    fun `signs up and logs in through the browser, and an expired session refreshes`() = runBlocking {
        val signedUp = assertNotNull(NativeSignIn.signIn(SignInMode.SIGN_UP))
        val loggedIn = assertNotNull(NativeSignIn.signIn(SignInMode.LOG_IN))
        assertNotEquals(signedUp.accessToken, loggedIn.accessToken)
        assertEquals(ProfileApi.getMe(signedUp.accessToken)?.userId, ProfileApi.getMe(loggedIn.accessToken)?.userId)

        val manager = SessionManager(NoOpSessionStore)
        val past = Instant.now().epochSecond - 10
        manager.write(loggedIn.copy(expiresAt = past))
        val fresh = assertNotNull(manager.freshAccessToken())
        assertNotEquals(loggedIn.accessToken, fresh)
        assertEquals(fresh, manager.read()?.accessToken)
        assertNotNull(ProfileApi.getMe(fresh))
        // A refresh token works once; a session that can't refresh has no token.
        manager.write(loggedIn.copy(expiresAt = past))
        assertNull(manager.freshAccessToken())
        manager.clear()
        assertNull(manager.freshAccessToken())
    }

    @Test
    fun `profile updates map every answer of the profile API`() = runBlocking {
        val token = stubs.signUpForAccessToken("renamer@example.com")
        val other = stubs.signUpForAccessToken("other@example.com")
        assertIs<ProfileUpdateResult.Ok>(ProfileApi.updateMe(other, ProfilePatch(displayName = "Taken")))

        assertEquals(ProfileUpdateResult.NameTaken, ProfileApi.updateMe(token, ProfilePatch(displayName = "taken")))
        assertIs<ProfileUpdateResult.Ok>(ProfileApi.updateMe(token, ProfilePatch(displayName = "First", bio = "Tank main")))
        val renamed = assertIs<ProfileUpdateResult.Ok>(ProfileApi.updateMe(token, ProfilePatch(displayName = "Second")))
        assertEquals("Second" to "Tank main", renamed.profile.displayName to renamed.profile.bio)
        val cooldown = assertIs<ProfileUpdateResult.Cooldown>(ProfileApi.updateMe(token, ProfilePatch(displayName = "Third")))
        assertTrue(cooldown.retryAt.isAfter(Instant.now().plus(Duration.ofHours(23))))
        assertEquals(ProfileUpdateResult.Error("Display names can't be blank."), ProfileApi.updateMe(token, ProfilePatch(displayName = " ")))
        assertIs<ProfileUpdateResult.Error>(ProfileApi.updateMe("not-a-token", ProfilePatch(bio = "x")))

        assertEquals(listOf("First"), ProfileApi.getHistory(renamed.profile.userId).map { it.displayName })
        assertNull(ProfileApi.getMe("not-a-token"))
    }

    @Test
    fun `identities list and unlink`() = runBlocking {
        val token = stubs.signUpForAccessToken("linked@example.com")
        val identities = SupabaseIdentityApi.identities(token)
        assertEquals(listOf("email"), identities.map { it.provider })
        assertTrue(SupabaseIdentityApi.unlinkIdentity(token, identities.single().identityId))
        assertTrue(SupabaseIdentityApi.identities(token).isEmpty())
        assertFalse(SupabaseIdentityApi.unlinkIdentity(token, identities.single().identityId))
    }

    @Test
    fun `avatars upload to the user's folder and delete`() = runBlocking {
        val token = stubs.signUpForAccessToken("avatar@example.com")
        val userId = ProfileApi.getMe(token)!!.userId
        val image = byteArrayOf(1, 2, 3, 4)
        val url = assertNotNull(AvatarUploadApi.upload(userId, token, image, "image/png"))
        assertContentEquals(image, get(url).body())
        assertNull(AvatarUploadApi.upload("someone-else", token, image, "image/png"))
        AvatarUploadApi.deleteByPublicUrl(token, url)
        assertEquals(404, get(url).statusCode())
    }

    @Test
    fun `manifests and statuses come through the endpoint setting, failures read as missing`() {
        stubs.setStatus("tankx", "MAINTENANCE", "Patch day.")
        val status = assertIs<ServerStatusResult.Loaded>(ServerStatusApi.fetch("https://dl.studio.example/tankx/status.json")).status
        assertEquals(ServerState.MAINTENANCE, status.state)
        stubs.setStatus("tankx", "ONLINE")
        assertEquals(ServerStatusResult.Unavailable, ServerStatusApi.fetch("https://dl.studio.example/nothing/status.json"))
        assertEquals(ServerStatusResult.Unavailable, ServerStatusApi.fetch("not a url"))
        assertNull(ManifestApi.fetch("https://dl.studio.example/nothing/latest.json"))
    }

    private fun get(url: String): HttpResponse<ByteArray> =
        http.send(request(url).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
}
