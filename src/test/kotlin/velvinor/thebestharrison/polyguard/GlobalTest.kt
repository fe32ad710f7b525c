/*
 * Sets pvp DENY on __global__ and checks that an attack far from any region is cancelled at once
 * and again after a restart. The same attack goes ahead in a newly made world until copyglobal
 * copies the flags there.
 */
package velvinor.thebestharrison.polyguard

import kotlin.test.assertContains
import org.junit.jupiter.api.Test

class GlobalTest : HostTest() {
    @Test
    fun `global flags apply at once, after a restart, and in the world they are copied to`() {
        val host = host()
        host.run("op Ann", "join Ann", "join Bob", "join Carl", "Bob move 500 64 -700", "Carl move 501 64 -700", "Ann /pg flag __global__ pvp DENY")
        assertContains(host.run("Bob attack Carl"), "[host] EntityDamageByEntityEvent cancelled")

        val again = restart(host)
        // A new server is started, so operator status and the joins must be run again.
        again.run("op Ann", "join Ann", "join Bob", "join Carl", "world other")
        assertContains(again.run("Bob attack Carl"), "[host] EntityDamageByEntityEvent cancelled")
        again.run("Bob tp 0 64 0 other", "Carl tp 1 64 0 other")
        // In world other, which has no global flags yet, the attack goes ahead.
        assertContains(again.run("Bob attack Carl"), "[host] EntityDamageByEntityEvent went ahead")
        again.run("Ann /pg copyglobal world other")
        assertContains(again.run("Bob attack Carl"), "[host] EntityDamageByEntityEvent cancelled")
    }
}
