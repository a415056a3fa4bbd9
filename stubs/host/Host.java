// Stand-in host launcher: starts the mod on `fabric` or `neoforge` in a singleplayer world and plays lines from standard input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class Host {
    private Host() {
    }

    /** Usage: Host fabric|neoforge [configDir]. Lines: "/command" typed in chat, "tick N", other text chat. */
    public static void main(String[] args) throws Exception {
        String loader = args.length > 0 ? args[0] : "fabric";
        Game game = Game.start(loader, Path.of(args.length > 1 ? args[1] : "run/config"));
        System.out.println("[host] " + loader + " world started; player Dev joined");
        int shown = 0;
        class_437 screen = null;
        shown = print(game, shown);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            try {
                if (line.startsWith("tick")) {
                    game.tick(line.length() > 4 ? Integer.parseInt(line.substring(4).strip()) : 1);
                } else {
                    game.type(line);
                }
            } catch (Exception e) {
                System.out.println("[host] " + e);
            }
            shown = print(game, shown);
            if (game.client.field_1755 != screen) {
                screen = game.client.field_1755;
                if (screen != null) printScreen(screen);
            }
        }
        game.stop();
    }

    private static int print(Game game, int from) {
        for (String m : game.messagesFrom(from)) System.out.println(m);
        return game.player.messages.size();
    }

    private static void printScreen(class_437 screen) {
        class_332 g = new class_332();
        screen.method_25394(g, 0, 0, 0.0F);
        System.out.println("[screen " + screen.getClass().getSimpleName() + "]");
        for (String text : g.drawnText()) System.out.println("  " + text);
    }
}
