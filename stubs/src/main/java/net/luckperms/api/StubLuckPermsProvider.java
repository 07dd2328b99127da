// Stand-in for the LuckPerms plug-in (it cannot be had here): registers the stand-in with the served
// API, which only a class in this package may do.
package net.luckperms.api;

public final class StubLuckPermsProvider {
    private StubLuckPermsProvider() {
    }

    public static void register(LuckPerms luckPerms) {
        LuckPermsProvider.register(luckPerms);
    }
}
