// Stand-in host launcher: starts the mod on `fabric` or `neoforge` in a singleplayer world and plays lines from standard input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class Host {
    private Host() {
    }

    /**
     * Usage: Host fabric|neoforge [configDir]. Lines: "/command" typed in chat, "tick N", "tp X Y Z", "learn ID",
     * "magicules N", "key ID MODE [TICKS]", "sneak", "click LABEL", "enter", "esc", "place ITEM X Y Z", "use X Y Z",
     * "break X Y Z"; other text is typed into the open screen, or is chat with no screen open.
     */
    public static void main(String[] args) throws Exception {
        String loader = args.length > 0 ? args[0] : "fabric";
        Game game = Game.start(loader, Path.of(args.length > 1 ? args[1] : "run/config"));
        game.client.field_1705.method_1743().listener = line -> System.out.println(line.getString());
        System.out.println("[host] " + loader + " world started; player Dev joined");
        int shown = 0;
        class_437 screen = null;
        String screenText = null;
        shown = print(game, shown);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            String[] w = line.split(" +");
            boolean onScreen = false;
            try {
                switch (w[0]) {
                    case "tick" -> game.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                    case "tp" -> game.tp(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                    case "learn" -> {
                        if (game.learn(w[1]) == null) System.out.println("[host] cannot learn " + w[1]);
                    }
                    case "magicules" -> game.magicules(Double.parseDouble(w[1]));
                    case "key" -> game.key(w[1], Integer.parseInt(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0);
                    case "sneak" -> game.sneak();
                    case "place" -> game.place(pos(w, 2), new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(w[1]))));
                    case "use" -> game.use(pos(w, 1));
                    case "break" -> {
                        var drops = game.breakBlock(pos(w, 1));
                        System.out.println(drops == null ? "[host] the break was cancelled" : "[host] drops " + drops);
                    }
                    default -> {
                        onScreen = game.client.field_1755 != null && !line.startsWith("/");
                        if (!onScreen && (w[0].equals("click") || line.equals("enter") || line.equals("esc"))) {
                            System.out.println("[host] no screen is open");
                        } else if (w[0].equals("click")) {
                            game.click(line.substring(6));
                        } else if (line.equals("enter") || line.equals("esc")) {
                            game.press(line.equals("enter") ? 257 : 256);
                        } else {
                            game.type(line);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("[host] " + e.getMessage());
            }
            shown = print(game, shown);
            if (game.client.field_1755 != screen) {
                screen = game.client.field_1755;
                screenText = screen == null ? null : printScreen(game);
            } else if (onScreen && screen != null && !game.screenText().equals(screenText)) {
                screenText = printScreen(game);
            }
        }
        game.stop();
    }

    private static class_2338 pos(String[] w, int from) {
        return new class_2338(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** Prints the new messages; a repeat of the line before (an action bar shown each tick) is shown once. */
    private static int print(Game game, int from) {
        String last = null;
        for (String m : game.messagesFrom(from)) {
            if (!m.equals(last)) System.out.println(m);
            last = m;
        }
        return game.player.messages.size();
    }

    private static String printScreen(Game game) {
        String text = game.screenText();
        System.out.println("[screen " + game.client.field_1755.getClass().getSimpleName() + "]");
        for (String line : text.split("\n")) System.out.println("  " + line);
        return text;
    }
}
