// Stand-in for Minecraft's GameProfileCache (class_3312): the profiles of players seen on this server.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class class_3312 {
    private final Map<String, GameProfile> byName = new HashMap<>();

    /** add */
    public void method_14508(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    /** get(name), ignoring case */
    public Optional<GameProfile> method_14515(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
