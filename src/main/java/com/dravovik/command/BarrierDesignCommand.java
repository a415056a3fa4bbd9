package com.dravovik.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.dravovik.events.PresetShareService;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * {@code /barrierdesign import <code>} — takes a barrier-preset share code and opens the import
 * preview for the calling player.
 */
public final class BarrierDesignCommand {

    private BarrierDesignCommand() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // greedyString takes the rest of the line, spaces included, so an optional name after the
        // code reaches importCode.
        dispatcher.register(class_2170.method_9247("barrierdesign")
                .then(class_2170.method_9247("import")
                        .then(class_2170.method_9244("code", StringArgumentType.greedyString())
                                .executes(ctx -> importCode(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "code"))))));
    }

    /**
     * The code may be followed by a preset name ({@code <code> <name>}); everything after the first
     * space is passed on as the name.
     */
    private static int importCode(class_2168 source, String argument) {
        class_3222 player = source.method_44023();
        // Console and command-block sources have no player; they get an error and result 0.
        if (player == null) {
            source.method_9213(class_2561.method_43470("Only a player can import a barrier design."));
            return 0;
        }
        String input = argument.trim();
        int split = input.indexOf(' ');
        String code = split < 0 ? input : input.substring(0, split);
        // Example: " abc My Fort " trims to "abc My Fort", giving code "abc" and name "My Fort";
        // with no space the name is null.
        String suggestion = split < 0 ? null : input.substring(split + 1).trim();
        // Rejects oversized codes before they reach the share service.
        if (code.length() > 4096) {
            source.method_9213(class_2561.method_43470("That share code is far too long.")
                    .method_27692(class_124.field_1061));
            return 0;
        }
        // Returns 1 once the code is handed to the preview; what the preview does with it is not
        // reflected in this result.
        PresetShareService.preview(player, code, null, false, suggestion);
        return 1;
    }
}
