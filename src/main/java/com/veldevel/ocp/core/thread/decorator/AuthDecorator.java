// Stand-in: the user comes from settings, the same on every thread, so the supplier is run as given.
package com.veldevel.ocp.core.thread.decorator;

import java.util.function.Supplier;

public class AuthDecorator {

    public <V> Supplier<V> decorate(Supplier<V> supplier) {
        return supplier;
    }
}
