/*
 * Reads secrets through KataKonfVaultLens from a local Vault server stub, using delegates that
 * read one field, a whole path map, or pass the raw value to a parser. The Vault client is built
 * for engine version 1 with short timeouts and registered as the lens source. The tests cover a
 * missing path or field, a wrong token, a closed server and an absent source. Each failure is
 * expected to surface as a KataKonfException whose message names the path or the lens.
 */
package tech.callabex.kata.konfig.vault

import com.bettercloud.vault.Vault
import com.bettercloud.vault.VaultConfig
import tech.callabex.kata.konfig.KataKonf
import tech.callabex.kata.konfig.KataKonfDsl
import tech.callabex.kata.konfig.KataKonfException
import tech.callabex.stubs.vault.VaultServerStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VaultTest {

    /**
     * The stub accepts the token "s3cret" and serves a single path, "secret/db", holding two
     * fields.
     */
    private val server = VaultServerStub("s3cret", mapOf("secret/db" to mapOf("user" to "admin", "port" to "5432")))

    /**
     * The stub is closed after every test, so each test sees a fresh server from the field
     * initializer.
     */
    @AfterTest
    fun stop() = server.close()

    /**
     * Timeouts of two seconds keep the closed-server case from waiting long. Engine version 1
     * matches the stub's path layout.
     */
    private fun vault(address: String, token: String = "s3cret") =
        Vault(VaultConfig().address(address).token(token).engineVersion(1).openTimeout(2).readTimeout(2).build())

    private fun konf(vault: Vault) = KataKonfDsl { KataKonfVaultLens.source(vault) }

    class Secrets(konf: KataKonf) {
        val user: String by konf.vault("secret/db", "user")
        val port: Int by konf.vault("secret/db", "port")
        val upper: String by konf.vault("secret/db", "user") { it.uppercase() }
        /**
         * The parser lambda takes four arguments and gets a null src for the absent field "nope".
         */
        val seen: String by konf.vaultParser("secret/db", "nope") { _, _, property, src -> "${property.name}:$src" }
        val all: Map<String, String> by konf.vaultMap("secret/db") { it }
        /**
         * The whole map at the path is passed in, and its two entries give a size of 2.
         */
        val size: Int by konf.vaultMapParser("secret/db") { _, _, _, src -> src!!.size }
        /**
         * A missing path and a missing field both read as null for nullable properties. Only the
         * non-nullable form further down throws.
         */
        val missing: String? by konf.vault("secret/none", "user")
        val missingField: Int? by konf.vault("secret/db", "none")
        val required: String by konf.vault("secret/none", "user")
        val parsedMissing: String? by konf.vault("secret/db", "nick") { it.uppercase() }
        val parsedRequired: String by konf.vault("secret/db", "nick") { it.uppercase() }
    }

    @Test
    fun `secrets read through the vault lens`() {
        val secrets = Secrets(konf(vault(server.address)))
        assertEquals("admin", secrets.user)
        assertEquals(5432, secrets.port)
        assertEquals("ADMIN", secrets.upper)
        assertEquals("seen:null", secrets.seen)
        assertEquals(mapOf("user" to "admin", "port" to "5432"), secrets.all)
        assertEquals(2, secrets.size)
        assertNull(secrets.missing)
        assertNull(secrets.missingField)
        val e = assertFailsWith<KataKonfException> { secrets.required }
        assertTrue("secret/none" in e.message!!, e.message)
    }

    @Test
    fun `a parser lambda reads a missing field as null only for a nullable property`() {
        val secrets = Secrets(konf(vault(server.address)))
        assertNull(secrets.parsedMissing)
        val e = assertFailsWith<KataKonfException> { secrets.parsedRequired }
        // The parser is skipped for the missing field "nick", and the required form fails with the
        // path in the message.
        assertTrue(e.message!!.endsWith("vault: src for path: secret/db is null yet the return type is not marked as nullable!!"), e.message)
    }

    @Test
    fun `a wrong token reads nothing`() {
        // A rejected token yields no secret, so even a plain field read throws.
        assertFailsWith<KataKonfException> { Secrets(konf(vault(server.address, "wrong"))).user }
    }

    @Test
    fun `an unreachable server and a missing source fail with the path or the lens`() {
        // The stub is closed right after it is created, so its address refuses connections, and
        // the map read fails with the path in the message.
        val closed = VaultServerStub("t", emptyMap()).also { it.close() }.address
        val e = assertFailsWith<KataKonfException> { Secrets(konf(vault(closed))).user }
        assertTrue("Unable to retrieve vault map for path: secret/db" in e.message!!, e.message)
        val noSource = assertFailsWith<KataKonfException> { Secrets(KataKonfDsl { }).user }
        assertTrue("KataKonf aliased by Vault needs a source added for com.bettercloud.vault.Vault" in noSource.message!!, noSource.message)
    }
}
