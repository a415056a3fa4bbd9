// Stand-in for Minecraft's Vec3Argument (class_2277): "x y z", each absolute or ~relative; whole x/z are block centres.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2277 implements ArgumentType<class_2277.Coordinates> {
    /** Three parsed coordinates; relative ones are added to the source's position. */
    public record Coordinates(double[] values, boolean[] relative) {
        static Coordinates parse(StringReader reader, boolean centre) throws CommandSyntaxException {
            double[] values = new double[3];
            boolean[] relative = new boolean[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    if (!reader.canRead() || reader.peek() != ' ') {
                        throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(),
                                reader.getCursor());
                    }
                    reader.skip();
                }
                int start = reader.getCursor();
                String word = reader.readUnquotedString();
                // Only absolute and ~relative coordinates are read here. The game also accepts
                // ^local coordinates, which must then be used for all three.
                relative[i] = word.startsWith("~");
                String number = relative[i] ? word.substring(1) : word;
                try {
                    values[i] = number.isEmpty() && relative[i] ? 0.0 : Double.parseDouble(number);
                } catch (NumberFormatException e) {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Invalid coordinate '" + word + "'", reader.getString(), start);
                }
                if (!relative[i] && !centre && number.contains(".")) {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Invalid integer '" + word + "'", reader.getString(), start);
                }
                if (centre && !relative[i] && i != 1 && !number.contains(".")) {
                    values[i] += 0.5;
                }
            }
            return new Coordinates(values, relative);
        }

        class_243 resolve(class_243 origin) {
            return new class_243(values[0] + (relative[0] ? origin.field_1352 : 0),
                    values[1] + (relative[1] ? origin.field_1351 : 0),
                    values[2] + (relative[2] ? origin.field_1350 : 0));
        }
    }

    private class_2277() {
    }

    /** vec3 */
    public static class_2277 method_9737() {
        return new class_2277();
    }

    /** getVec3 */
    public static class_243 method_9736(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().method_9222());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return Coordinates.parse(reader, true);
    }
}
