/*
 * Contract for a closable source that pushes anti-cheat alerts to a consumer once started.
 */
package com.elralio.anticheat;

import java.util.function.Consumer;

public interface AntiCheatAdapter extends AutoCloseable {
    void start(Consumer<AntiCheatAlert> alerts);

    @Override
    void close();
}
