/*
 * Checks the Redis-backed counter behind FsmTmplSupport.updateLimiter. It covers adding within a
 * maximum, refusing an add that would pass it, giving back without going below zero, and the
 * release of a process's holdings when that process ends. The second test runs this class's main
 * in a separate JVM as that process, and main builds its own RedisTemplate on default Lettuce
 * settings.
 */
package com.el.coordinator.boot.fsm.test;

import static org.assertj.core.api.Assertions.assertThat;

import com.el.coordinator.boot.fsm.support.FsmTmplSupport;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * The concurrency limiter against the Redis on localhost.
 */
class LimiterTest extends SpringTestBase {

    @Test
    void addsUpToMaxAndGivesBackDownToZero() {
        // The nanosecond suffix gives each run a fresh key, so counts left by earlier runs cannot
        // change the expected results.
        String key = "limiter_test_" + System.nanoTime();
        assertThat(FsmTmplSupport.updateLimiter(key, "3", 2, true)).isTrue();
        assertThat(FsmTmplSupport.updateLimiter(key, "3", 2, true)).as("2 + 2 passes 3, nothing added").isFalse();
        assertThat(FsmTmplSupport.updateLimiter(key, "3", 1, true)).isTrue();
        // Giving back 5 while 3 are held succeeds and leaves 0, not -2. That is why the add of 3
        // on the next line fits, and the add of 1 after it is refused at 4 over 3.
        assertThat(FsmTmplSupport.updateLimiter(key, "3", 5, false)).isTrue();
        assertThat(FsmTmplSupport.updateLimiter(key, "3", 3, true)).isTrue();
        assertThat(FsmTmplSupport.updateLimiter(key, "3", 1, true)).as("given back to 0, not below").isFalse();
        assertThat(FsmTmplSupport.updateLimiter(key, "3", 3, false)).isTrue();
    }

    @Test
    void shutdownGivesBackWhatTheProcessHolds() throws Exception {
        String key = "shutdown_test_" + System.nanoTime();
        // Starts the running JDK's java with this test's classpath, running main below with the
        // key as its only argument; inheritIO passes the child's output through.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LimiterTest.class.getName(), key).inheritIO().start();
        assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
        assertThat(process.exitValue()).as("the other process took 2 of 2").isZero();
        // Had the child's two slots stayed held, adding 2 more against a maximum of 2 would be
        // refused.
        assertThat(FsmTmplSupport.updateLimiter(key, "2", 2, true)).as("its shutdown gave them back").isTrue();
        // Gives the slots back so the key ends at 0.
        FsmTmplSupport.updateLimiter(key, "2", 2, false);
    }

    /**
     * The other process: takes two slots and exits without giving them back itself.
     */
    public static void main(String[] args) {
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory();
        connectionFactory.afterPropertiesSet();
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(connectionFactory);
        redisTemplate.afterPropertiesSet();
        // The instance is built only for its side effect: FsmTmplSupport keeps the Redis template
        // statically, and updateLimiter below uses it.
        new FsmTmplSupport(null, redisTemplate);
        // Exits straight after taking the slots, with no give-back; exit code 0 tells the parent
        // that both slots were taken.
        System.exit(FsmTmplSupport.updateLimiter(args[0], "2", 2, true) ? 0 : 1);
    }
}
