/*
 * Checks the report, capture, listing, info, delete and tab-completion commands through the test
 * server, and ReportCooldowns directly. Command tests send commands as players or console and wait
 * for the expected chat line, because saves are announced after the command returns. The cooldown
 * test moves a hand-set clock, so each remaining-seconds value is exact.
 */
package com.elralio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elralio.report.CooldownResult;
import com.elralio.report.ReportCooldowns;

import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 4, 5, 6, 13, 14 and 18: reports, captures, the console listing, info, delete and completion. */
class CommandTest extends ServerTest {
    @Test
    void reportIsAcceptedSavedAndThenHeldBackByTheCooldown() {
        Player alex = join("Alex", false);
        Player carl = join("Carl", false);
        join("Bob", false);
        // The acceptance reply comes at once and the save message later. The file and the info
        // line show that the replay was stored.
        run("as Alex /report Bob Fly hack");

        assertEquals("Report accepted. Recording the configured post-capture window.", alex.messages().get(0));
        assertEquals("Report saved as replay #1.", await(alex.messages(), "Report saved"));
        assertTrue(Files.exists(data().resolve("replays").resolve("000001.cvr")));
        assertEquals("Reason: Fly hack", console("/replay info 1", "Reason"));

        // In order: a second report inside the wait, a report from another reporter, a report with
        // no reason, an unknown target, and a report against a player just granted elralio.bypass.
        run("as Alex /report Carl Speed", "as Carl /report Bob Reach", "as Alex /report Bob", "as Alex /report Nobody x",
                "perm Carl elralio.bypass true", "as Bob /report Carl x");
        // Real time passes between the two reports and the remainder is rounded up, so either of
        // two values can appear.
        assertTrue(alex.messages().get(2).matches("Please wait 1(19|20) seconds before submitting that report."));
        assertEquals("Report accepted. Recording the configured post-capture window.", carl.messages().get(0));
        // Messages 3 and 4 are the usage line for the missing reason and the refusal for the
        // unknown player.
        assertEquals(List.of("Usage: /report <player> <reason>", "That player cannot be reported."),
                alex.messages().subList(3, 5));
        assertEquals("That player cannot be reported.", server.getPlayerExact("Bob").messages().get(0));
    }

    @Test
    void cooldownsHoldBackOneReporterByTheLongestRunningWait() {
        UUID bob = UUID.randomUUID();
        Instant start = Instant.parse("2026-01-01T00:00:00Z");
        // Overall 120s, same target 60s. At 29.5s with a new target, the overall wait left is
        // 90.5s and the same-target wait is zero, so the reply is 91 after rounding up. The
        // console key is tracked apart from the player's. At exactly 120s the remainder is zero,
        // which is not positive, so the report is allowed.
        ReportCooldowns cooldowns = new ReportCooldowns(120, 60);
        assertTrue(cooldowns.tryAcquire("alex", bob, start).allowed());
        assertEquals(new CooldownResult(false, 91), cooldowns.tryAcquire("alex", UUID.randomUUID(), start.plusMillis(29_500)));
        assertTrue(cooldowns.tryAcquire("console:CONSOLE", bob, start.plusSeconds(1)).allowed());
        assertTrue(cooldowns.tryAcquire("alex", UUID.randomUUID(), start.plusSeconds(120)).allowed());

        // Overall 10s, same target 60s. At 20s a new target passes. At 30s the first target again:
        // overall is 10 minus 10, so zero, and same target is 60 minus 30, so 30 is returned.
        ReportCooldowns sameTargetLonger = new ReportCooldowns(10, 60);
        assertTrue(sameTargetLonger.tryAcquire("alex", bob, start).allowed());
        assertTrue(sameTargetLonger.tryAcquire("alex", UUID.randomUUID(), start.plusSeconds(20)).allowed());
        assertEquals(new CooldownResult(false, 30), sameTargetLonger.tryAcquire("alex", bob, start.plusSeconds(30)));
    }

    @Test
    void staffCaptureIsSavedWithItsTriggerAndDefaultReason() {
        Player alex = join("Alex", true);
        join("Bob", false);
        run("as Alex /replay save Bob");

        assertEquals("Manual capture started.", alex.messages().get(1));
        assertEquals("Manual capture saved as replay #1.", await(alex.messages(), "Manual capture saved"));
        assertEquals("Trigger: STAFF_CAPTURE", console("/replay info 1", "Trigger"));
        assertEquals("Reason: Manual staff capture", await(consoleMessages(), "Reason"));
    }

    /**
     * Listing is newest first. Extra arguments filter by trigger, then status, then text. The text
     * rea finds the reason Reach, and a page past the last, page 0 and an unknown filter each get
     * their own reply.
     */
    @Test
    void consoleListsReplaysNewestFirstAndFilters() {
        assertEquals("No saved replays.", console("/replays", "No saved"));
        join("Bob", false);
        join("Carl", false);
        capture("Bob");
        run("/report Carl Reach");
        await(consoleMessages(), "Report saved");

        console("/replays", "#1");
        assertEquals(List.of("Elralio replays - page 1/1:", "#2 Carl - Reach", "#1 Bob - Manual staff capture"),
                consoleMessages());
        assertEquals("#1 Bob - Manual staff capture", console("/replays 1 staff_capture", "#"));
        assertEquals("#2 Carl - Reach", console("/replays 1 all available rea", "#"));
        assertEquals("No saved replays.", console("/replays 1 all missing", "No saved"));
        assertEquals("No saved replays.", console("/replays 2", "No saved"));
        assertEquals("Replay pages must be positive numbers.", console("/replays 0", "Replay pages"));
        assertTrue(console("/replays 1 cheats", "Usage").startsWith("Usage: /replays [page]"));
    }

    /**
     * Covers a missing id, a non-numeric id and an unknown id. After a delete the file is gone,
     * and a second delete reports the replay as not found.
     */
    @Test
    void infoAndDeleteAnswerForTheirIdAndItsMistakes() {
        join("Bob", false);
        long id = capture("Bob");

        run("/replay info " + id);
        List<String> info = List.of("Replay #1", "Target: Bob", "Reason: Manual staff capture", "Trigger: STAFF_CAPTURE");
        until(() -> consoleMessages().containsAll(info));
        assertTrue(await(consoleMessages(), "Duration").matches("Duration: \\d+ ticks"));
        assertEquals("A replay ID is required.", console("/replay info", "A replay"));
        assertEquals("Replay IDs must be numbers.", console("/replay delete one", "Replay IDs"));
        assertEquals("Replay #9 was not found.", console("/replay info 9", "Replay #9"));
        assertEquals("Deleted replay #1.", console("/replay delete 1", "Deleted"));
        assertFalse(Files.exists(data().resolve("replays").resolve("000001.cvr")));
        assertEquals("Replay #1 was not found.", console("/replay delete 1", "Replay #1"));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() {
        Player alex = join("Alex", true);
        Player bob = join("Bob", false);
        join("Carl", false);
        run("perm Carl elralio.bypass true");
        capture("Bob");

        // The staff player is offered all replay subcommands, the plain player only support.
        // Players with bypass, and the sender themselves, are left out of report and save targets.
        // Filter words come back lower-case and prefix-matched, and none are offered to a player
        // without search.
        assertEquals(List.of("Bob"), server.tabComplete(alex, "/report "));
        assertEquals(List.of("Reach"), server.tabComplete(alex, "/report Bob re"));
        assertEquals(List.of("delete", "info", "rebuild", "reload", "save", "stop", "support", "watch"),
                server.tabComplete(alex, "/replay "));
        assertEquals(List.of("support"), server.tabComplete(bob, "/replay "));
        assertEquals(List.of("1"), server.tabComplete(alex, "/replay watch "));
        assertEquals(List.of("Alex", "Bob"), server.tabComplete(server.getConsoleSender(), "/replay save "));
        assertEquals(List.of("1"), server.tabComplete(bob, "/replays "));
        assertEquals(List.of("player_report"), server.tabComplete(alex, "/replays 1 pl"));
        assertEquals(List.of("all", "available"), server.tabComplete(alex, "/replays 1 all a"));
        assertEquals(List.of(), server.tabComplete(bob, "/replays 1 a"));
    }
}
