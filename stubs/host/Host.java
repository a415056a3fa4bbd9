// Stand-in host launcher: starts the mod on `fabric` or `neoforge` in a singleplayer world and plays lines from standard input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class Host {
    private Host() {
    }

    /**
     * Usage: Host fabric|neoforge [configDir]. Lines: "/command" typed in chat, "tick N", "tp X Y Z", "learn ID",
     * "toggle ID", "magicules N", "key ID MODE [TICKS]", "sneak", "shift", "click LABEL|X Y", "rclick LABEL|X Y",
     * "enter", "esc", "place ITEM X Y Z", "use X Y Z", "break X Y Z", "give ITEM [N]", "slot N", "join NAME",
     * "as NAME LINE", "restart"; other text is typed into the open screen, or is chat with no screen open.
     */
    public static void main(String[] args) throws Exception {
        String loader = args.length > 0 ? args[0] : "fabric";
        Game game = Game.start(loader, Path.of(args.length > 1 ? args[1] : "run/config"));
        game.client.field_1705.method_1743().listener = line -> System.out.println(line.getString());
        System.out.println("[host] " + loader + " world started; player Dev joined");
        Map<class_3222, Integer> shown = new HashMap<>();
        class_437 screen = null;
        String screenText = null;
        long drawn = 0;
        print(game, shown);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            String[] w = line.split(" +");
            boolean onScreen = false;
            try {
                switch (w[0]) {
                    case "tick" -> {
                        game.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                        if (game.drawn != drawn) System.out.println("[host] the world frame drew " + game.drawn + " vertices");
                        drawn = game.drawn;
                    }
                    case "tp" -> game.tp(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                    case "learn" -> {
                        if (game.learn(w[1]) == null) System.out.println("[host] cannot learn " + w[1]);
                    }
                    case "toggle" -> {
                        var skill = game.toggle(w[1]);
                        System.out.println("[host] " + w[1] + (skill == null ? " cannot be toggled" : skill.isToggled() ? " on" : " off"));
                    }
                    case "magicules" -> game.magicules(Double.parseDouble(w[1]));
                    case "key" -> game.key(w[1], Integer.parseInt(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0);
                    case "sneak" -> game.sneak();
                    case "shift" -> game.shift();
                    case "give" -> game.give(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
                    case "slot" -> {
                        System.out.println("[host] slots " + game.slot(Integer.parseInt(w[1])));
                        onScreen = true;
                    }
                    case "join" -> game.join(w[1]);
                    case "as" -> game.as(game.server.method_3760().method_14566(w[1]), line.split(" +", 3)[2]);
                    case "restart" -> {
                        game = game.restart();
                        System.out.println("[host] the server restarted; player Dev joined");
                    }
                    case "place" -> game.place(pos(w, 2), new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(w[1]))));
                    case "use" -> game.use(pos(w, 1));
                    case "break" -> {
                        var drops = game.breakBlock(pos(w, 1));
                        System.out.println(drops == null ? "[host] the break was cancelled" : "[host] drops " + drops);
                    }
                    default -> {
                        onScreen = game.client.field_1755 != null && !line.startsWith("/");
                        boolean click = w[0].equals("click") || w[0].equals("rclick");
                        if (!onScreen && (click || line.equals("enter") || line.equals("esc"))) {
                            System.out.println("[host] no screen is open");
                        } else if (click && w.length == 3 && w[1].matches("\\d+") && w[2].matches("\\d+")) {
                            game.clickAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[0].equals("click") ? 0 : 1);
                        } else if (click) {
                            game.click(line.substring(w[0].length() + 1), w[0].equals("click") ? 0 : 1);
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
            print(game, shown);
            if (game.client.field_1755 != screen) {
                screen = game.client.field_1755;
                if (screen == null) System.out.println("[host] the screen closed");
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

    /**
     * Prints each player's new messages, another player's behind their name; a repeat of the line before (an action
     * bar shown each tick) is shown once.
     */
    private static void print(Game game, Map<class_3222, Integer> shown) {
        for (class_3222 p : game.server.method_3760().method_14571()) {
            String last = null;
            String name = p == game.player ? "" : "[" + p.method_7334().getName() + "] ";
            for (var m : p.messages.subList(shown.getOrDefault(p, 0), p.messages.size())) {
                if (!m.toString().equals(last)) System.out.println(name + m);
                last = m.toString();
            }
            shown.put(p, p.messages.size());
        }
    }

    private static String printScreen(Game game) {
        String text = game.screenText();
        System.out.println("[screen " + game.client.field_1755.getClass().getSimpleName() + "]");
        for (String line : text.split("\n")) System.out.println("  " + line);
        return text;
    }
}
