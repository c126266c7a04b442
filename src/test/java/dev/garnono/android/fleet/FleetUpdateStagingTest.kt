/*
 * Tests FleetUpdateStaging, which downloads an artifact into <root>/<revision>/<name> through a
 * supplied download function and keeps the file only if its size and SHA-256 match the artifact.
 * The download here always serves the same 200,000-byte array and can declare a content length
 * that differs from it. Every failure, whether size, digest, declared length or cancellation, must
 * leave the revision folder empty.
 */
package dev.garnono.android.fleet

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FleetUpdateStagingTest {
    /**
     * Byte i is i truncated to a byte, so the content repeats every 256 bytes.
     */
    private val bytes = ByteArray(200_000) { it.toByte() }
    private val revision = "a".repeat(40)

    /**
     * By default the artifact's size and digest are those of bytes, so only the argument that is
     * overridden is wrong.
     */
    private fun status(size: Long = bytes.size.toLong(), sha: String = FleetUpdateStaging.hex(MessageDigest.getInstance("SHA-256").digest(bytes))): UpdateStatus {
        val artifact = AndroidUpdateArtifact(listOf("arm64-v8a"), "app.apk", size, sha, "/downloads/android/releases/$revision/app.apk")
        val release = AndroidRelease(revision, "dev.garnono.android", 3, "0.3.0", 28, listOf(artifact))
        return UpdateStatus("", "0.3.0", true, 0, release, artifact)
    }

    /**
     * The download function also checks that staging asks for the artifact's URL path and nothing
     * else; length is what it reports as contentLength.
     */
    private fun staging(root: File, length: Long = bytes.size.toLong()) = FleetUpdateStaging(root) { path ->
        assertEquals("/downloads/android/releases/$revision/app.apk", path)
        object : UpdateDownload {
            override val contentLength = length
            override val body = ByteArrayInputStream(bytes)
            override fun close() {}
        }
    }

    @Test fun keepsOnlyAVerifiedDownload() {
        val root = Files.createTempDirectory("staging").toFile()
        val staged = staging(root).stage(status())
        assertArrayEquals(bytes, staged.file.readBytes())
        assertEquals(File(root, "$revision/app.apk"), staged.file)
        FleetUpdateStaging.verify(staged)
        assertEquals(staged.release, FleetUpdates.parse(FleetUpdateStaging.manifest(staged.release)))
        // One appended byte changes both the size and the digest, so verify refuses the file that
        // was staged before.
        staged.file.appendBytes(byteArrayOf(1))
        assertThrows(IllegalArgumentException::class.java) { FleetUpdateStaging.verify(staged) }
    }

    @Test fun wrongSizeHashOrCancellationLeavesNoFile() {
        val cases = listOf(
            Triple(status(size = 1000), { false }, IllegalArgumentException::class.java),
            Triple(status(sha = "0".repeat(64)), { false }, IllegalArgumentException::class.java),
            Triple(status(), { true }, CancellationException::class.java),
        )
        for ((status, cancelled, failure) in cases) {
            val root = Files.createTempDirectory("staging").toFile()
            // Length -1 gives no declared length, so the size and hash failures come from the
            // received bytes; the cancelled callback returning true gives CancellationException
            // instead.
            assertThrows(failure) { staging(root, -1).stage(status, cancelled) }
            assertEquals(emptyList<String>(), File(root, revision).list()!!.toList())
        }
        val root = Files.createTempDirectory("staging").toFile()
        // A declared length of 5 against an artifact of 200,000 bytes is refused.
        assertThrows(IllegalArgumentException::class.java) { staging(root, 5).stage(status()) }
    }
}
