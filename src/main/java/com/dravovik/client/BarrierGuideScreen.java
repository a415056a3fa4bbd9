/*
 * Builds and shows a paged guide with a column of chapter bookmarks, whose text and numbers come
 * from the GuideConfigPayload returned by ClientGuideConfig.get(). Each chapter builder returns
 * pages of formatted lines, and buildPages drops pages with empty bodies, runs fit to split the
 * rest by the pixel height the font will need, and flattens everything into one array while
 * recording a Chapter for where each non-empty chapter begins. layOut runs that pipeline for a
 * given panel size, and method_25426 calls it again only when the size has changed, so pages,
 * chapters and the page index stay consistent. Buttons, arrow keys and bookmark clicks all change
 * the single page field and then call refresh. openAt uses pageFor to start on the modifier page
 * whose line begins with a given id.
 */
package com.dravovik.client;

import com.dravovik.anchor.BarrierAnchorMenu;
import com.dravovik.network.GuideConfigPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * The in-game guide: a paged book plus a bookmarks column of chapters. The numbers shown are read from
 * the server-pushed {@link GuideConfigPayload}.
 */
public class BarrierGuideScreen extends class_437 {

    /**
     * Tab size shared by the click test in method_25402 and the drawing in renderBookmarks, so the
     * clickable area always matches what is drawn; changing one changes both.
     */
    private static final int TAB_W = 62;
    private static final int TAB_H = 16;

    private static final int ACCENT = 0xFFB060FF;

    /**
     * Screen shown again by method_25419 when the guide is closed.
     */
    private final class_437 parent;
    /**
     * Flat list of every fitted page in bookmark order; layOut replaces it together with chapters,
     * so every firstPage in chapters indexes into this array.
     */
    private Page[] pages;
    private Chapter[] chapters;
    /**
     * Panel size the current pages were paginated for; method_25426 compares a freshly computed
     * size against these to decide whether pagination must be rebuilt.
     */
    private int laidOutWidth, laidOutHeight;

    /**
     * An empty string in body is a paragraph break: fit uses it to split pages and the renderer
     * draws it as a 5-pixel gap.
     */
    private record Page(String title, String[] body) {}
    /**
     * firstPage is the flat index into pages where the chapter's first fitted page sits, not a
     * position within the chapter.
     */
    private record Chapter(String name, int firstPage) {}
    /**
     * Index into pages of the page on screen; turn, bookmark clicks and openAt change it, and
     * layOut clamps it back into range after pagination is rebuilt.
     */
    private int page = 0;

    /**
     * Panel rectangle recomputed in method_25426 and read by every drawing and click-test method,
     * including the bookmark tabs that hang off its right edge.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * Kept as fields so refresh can update both buttons after every page change.
     */
    private class_4185 prev, next;

    /**
     * Lays out at once from the window's scaled size instead of waiting for method_25426, because
     * openAt calls pageFor right after construction and needs a page array to search.
     */
    public BarrierGuideScreen(class_437 parent) {
        super(class_2561.method_43470("Barrier Guide"));
        this.parent = parent;
        class_1041 window = class_310.method_1551().method_22683();
        layOut(window.method_4486(), window.method_4502());
    }

    /**
     * Body text colour, and the dimmer colour used for the page counter and for inactive tab
     * labels.
     */
    private static final int INK = 0xD0D6E0;
    private static final int INK_FAINT = 0x8A93A3;

    /** Sizes the panel for the current screen and rebuilds + re-paginates the book to match its height. */
    private void layOut(int screenWidth, int screenHeight) {
        // The panel is capped at 380 by 232 and otherwise leaves a 4-pixel margin on each side;
        // method_25426 repeats this formula, so both must change together or its size check would
        // never match.
        int w = Math.min(380, screenWidth - 8);
        int h = Math.min(232, screenHeight - 8);
        // Stored so method_25426 can tell whether the current pagination still fits the panel.
        this.laidOutWidth = w;
        this.laidOutHeight = h;
        List<Chapter> marks = new ArrayList<>();
        // Wrap width w - 14 matches the render loop's panelW - 14. For height, body text starts 38
        // pixels below the panel top and the buttons sit 22 pixels above its bottom, leaving h -
        // 60, so h - 64 leaves 4 pixels to spare. Example: h = 232 gives a maxHeight of 168.
        this.pages = buildPages(ClientGuideConfig.get(), marks,
                class_310.method_1551().field_1772, w - 14, h - 64);
        // buildPages appended one Chapter per non-empty chapter into marks while it built, already
        // in bookmark order and in ascending firstPage.
        this.chapters = marks.toArray(Chapter[]::new);
        // The previous page index is kept but clamped, so re-pagination after a resize never
        // leaves it past the end of the shorter or longer book.
        this.page = Math.max(0, Math.min(this.page, this.pages.length - 1));
    }

    /** Pixel height a single line occupies as rendered (a blank line is its empty spacer). */
    private static int lineHeight(class_327 font, String line, int wrapWidth) {
        // Must stay in step with method_25394, which moves down 5 pixels for an empty line and 10
        // per wrapped row; fit relies on these numbers to decide where pages break.
        if (line.isEmpty()) return 5;
        // Example: a line that wraps into 3 rows counts 30 pixels. A non-empty line that wraps to
        // zero rows still counts as one row, 10 pixels.
        return Math.max(1, font.method_1728(class_2561.method_43470(line), wrapWidth).size()) * 10;
    }

    /**
     * Splits one chapter's pages so that no page renders taller than {@code maxHeight}. Paragraphs
     * (delimited by blank lines) are kept whole and only ever moved to a fresh page — that way a
     * section heading stays attached to the body that follows it instead of being stranded at the foot
     * of a full page. Titles of split pages are left unchanged; the bookmark row already identifies
     * where each chapter begins.
     */
    private static List<Page> fit(List<Page> in, class_327 font, int wrapWidth, int maxHeight) {
        List<Page> out = new ArrayList<>();
        for (Page page : in) {
            // First pass: group consecutive non-empty lines into blocks. A blank only closes a
            // block that already has lines, so runs of several blanks collapse into one break and
            // leading or trailing blanks are dropped.
            List<List<String>> blocks = new ArrayList<>();
            List<String> block = new ArrayList<>();
            for (String line : page.body()) {
                if (line.isEmpty()) {
                    if (!block.isEmpty()) blocks.add(block);
                    block = new ArrayList<>();
                } else {
                    block.add(line);
                }
            }
            // Closes the final block, which has no blank line after it.
            if (!block.isEmpty()) blocks.add(block);

            // Second pass: pack blocks greedily onto pages, with a 5-pixel gap, written as one
            // blank line, between blocks that share a page.
            List<String> current = new ArrayList<>();
            int height = 0;
            for (List<String> entry : blocks) {
                int entryHeight = 0;
                // A block's height is the sum of its lines' wrapped heights, the same amount the
                // renderer will advance.
                for (String line : entry) entryHeight += lineHeight(font, line, wrapWidth);

                // No gap before the first block on a page, so a page never starts with a blank
                // line.
                int gap = current.isEmpty() ? 0 : 5;
                // Breaks only when the page already holds something. Example with maxHeight 168
                // and block heights 60, 50 and 70: 60 fits, 60 + 5 + 50 = 115 fits, and 115 + 5 +
                // 70 = 190 overflows, so the first two blocks become one page and 70 starts the
                // next. A single block taller than maxHeight still goes whole onto an otherwise
                // empty page.
                if (!current.isEmpty() && height + gap + entryHeight > maxHeight) {
                    out.add(new Page(page.title(), current.toArray(String[]::new)));
                    current = new ArrayList<>();
                    height = 0;
                    // Resetting gap here keeps the moved block from opening its new page with a
                    // blank line.
                    gap = 0;
                }
                // The gap counted in height is written back as an empty string, so the renderer
                // draws the same 5 pixels that were measured.
                if (gap > 0) current.add("");
                current.addAll(entry);
                height += gap + entryHeight;
            }
            // The last page of each input page is flushed unconditionally; every page split from
            // one source keeps that source's title.
            out.add(new Page(page.title(), current.toArray(String[]::new)));
        }
        return out;
    }

    /**
     * Opens the guide on the Modifiers page covering {@code modifierId}. Stays on the first page when
     * no such page is found.
     */
    public static BarrierGuideScreen openAt(class_437 parent, String modifierId) {
        // The constructor has already paginated for the current window, so pageFor searches the
        // same page array the screen will show first.
        BarrierGuideScreen screen = new BarrierGuideScreen(parent);
        int found = screen.pageFor(modifierId);
        // A miss returns -1 and leaves page at its initial 0, the first page of the book.
        if (found >= 0) screen.page = found;
        return screen;
    }

    /**
     * Finds the Modifiers page with a line that begins with this modifier, returning -1 when none does.
     * Matching on the line start keeps lines that merely mention the modifier from counting.
     */
    private int pageFor(String modifierId) {
        // Normalising both the id and every line makes the match ignore case, formatting codes and
        // the difference between underscores, hyphens and spaces.
        String name = normalise(modifierId);
        // Without this, an empty or null id would match the start of every line on the first
        // Modifiers page.
        if (name.isEmpty()) return -1;
        for (int i = 0; i < pages.length; i++) {
            // Only pages whose title starts with Modifiers are searched. That covers Defense,
            // Suppression and Special and also the Modifiers - Unique pages, which sit under their
            // own Uniques bookmark but keep that title.
            if (!pages[i].title().startsWith("Modifiers")) continue;
            for (String line : pages[i].body()) {
                // Lines begin with a formatting code before the name, which normalise strips, so
                // text starts with the name itself.
                String text = normalise(line).trim();
                // Example: the id soul_consume becomes soul consume, and the Soul Consume line
                // with a skill tag normalises to soul consume (...): every ..., so rest starts
                // with " (" and that page's index is returned.
                if (text.startsWith(name)) {
                    // A longer name sharing the same prefix must not match: require a real section marker.
                    String rest = text.substring(name.length());
                    // The accepted markers match how lines are written: the name followed by a
                    // colon in most entries, by " (" when skillTag adds a tag, or by " is " as in
                    // the Integrity line. Example: the id berserk against the Berserker line
                    // leaves rest beginning with er and is rejected, so it goes on to find the
                    // Berserk line.
                    if (rest.isEmpty() || rest.startsWith(":") || rest.startsWith(" (") || rest.startsWith(" is "))
                        return i;
                }
            }
        }
        return -1;
    }

    /** Lowercases for comparison, folds underscores/hyphens (so "soul_consume" matches "Soul Consume"),
     *  and strips colour codes. */
    private static String normalise(String text) {
        // The regex removes the section sign together with the character after it, the form every
        // formatting code in this guide takes. Null becomes an empty string so pageFor can reject
        // it before searching.
        return text == null ? "" : text.replaceAll("\u00A7.", "").replace('_', ' ').replace('-', ' ')
                .toLowerCase(Locale.ROOT);
    }

    /** Index of the chapter a page belongs to — the last tab whose first page is at or before it. */
    private int chapterAt(int pageIndex) {
        // Relies on chapters being in ascending firstPage order, which buildPages guarantees by
        // appending as it goes. Example: firstPages 0, 1 and 3 with pageIndex 2 give chapter 1.
        // Returns 0 when chapters is empty.
        int found = 0;
        for (int i = 0; i < chapters.length; i++) if (chapters[i].firstPage() <= pageIndex) found = i;
        return found;
    }

    /** Formats a percentage value tidily. */
    private static String pct(double v) {
        // Whole numbers print without decimals and others with one: 25.0 prints 25% and 12.34
        // prints 12.3%. String.format here uses the default locale, so the decimal separator
        // follows it. The argument is already in percent, which is why the takeover entries
        // multiply their fractions by 100 first.
        return (v == Math.floor(v) ? String.format("%.0f", v) : String.format("%.1f", v)) + "%";
    }
    /**
     * Barrier-anchor chapter: tier names, ranges, fuel/HP multipliers, and the per-tier shape unlocks,
     * all from the server-pushed config. Returns nothing when anchors are disabled.
     */
    private static List<Page> anchorPages(GuideConfigPayload c) {
        // When c.v("anchorEnabled") is zero or below, the chapter has no pages and buildPages
        // leaves out the Anchors bookmark.
        if (c.v("anchorEnabled") <= 0) return List.of();
        List<Page> out = new ArrayList<>();
        out.add(new Page("Barrier Anchors", new String[]{
                "A \u00A7bBarrier Anchor\u00A7r is a block that holds a barrier up on its own, its fueled with magic crystals or magic ore."
                        + "Barrier remains running while you are logged out",
                "",
                "Whoever places the barrier anchors owns it. Only the owner and their \u00A7ballies\u00A7r may configure it",
                "",
                "Sizes range from \u00A76" + num(c.v("anchorMinRadius")) + "\u00A7r to \u00A76" + num(c.v("anchorMaxRadius"))
                        + "\u00A7r blocks. Bigger barries burn more fuel per second", "",
                "An anchor can be \u00A7bpowered\u00A7r with redstone to start the barrier. A lever is the preffered methods to use",

        }));

        // Tier lines read keys built from the loop index, from the anchorTier0 keys up to the
        // anchorTier4 keys; names supplies one label per tier, so the loop bound and the array
        // length must change together.
        List<String> tiers = new ArrayList<>();
        tiers.add("\u00A7eAnchor tiers\u00A7r: A higher tier anchor cost less fuel, has more HP, covers a larger distance, and unlocks core slots");
        tiers.add("");
        String[] names = {"Barrier Anchor", "High Magisteel", "Pure Magisteel", "Adamantite", "Hi'hi'irokane"};
        for (int t = 0; t <= 4; t++) {
            // The core count is truncated to int. Example: 0 or below prints no core slot, 1
            // prints 1 core slot and 2 prints 2 core slots.
            int cores = (int) c.v("anchorTier" + t + "Cores");
            tiers.add("\u00A7b" + names[t] + "\u00A7r: Up to \u00A76" + num(c.v("anchorTier" + t + "Radius"))
                    + "\u00A7r blocks, \u00A76" + num(c.v("anchorTier" + t + "Hp")) + "x\u00A7r HP, \u00A76"
                    + num(c.v("anchorTier" + t + "Fuel")) + "x\u00A7r fuel, "
                    + (cores <= 0 ? "no core slot" : cores + " core slot" + (cores == 1 ? "" : "s")));
        }

        // For each tier, collects every anchorShapeTier.<shape> key whose value, truncated to int,
        // equals that tier. Example: anchorShapeTier.black_hole with value 2 lists Black Hole
        // under Pure Magisteel. A shape whose tier lies outside 0 to 4 is not listed, and within a
        // tier the order is the iteration order of c.values().
        List<String> unlocks = new ArrayList<>();
        for (int t = 0; t <= 4; t++) {
            List<String> here = new ArrayList<>();
            for (var entry : c.values().entrySet()) {
                if (!entry.getKey().startsWith("anchorShapeTier.")) continue;
                if (entry.getValue().intValue() != t) continue;
                here.add(prettySkill(entry.getKey().substring("anchorShapeTier.".length())));
            }
            // Tiers that unlock no shapes get no line.
            if (!here.isEmpty()) unlocks.add("\u00A7b" + names[t] + "\u00A7r: \u00A76" + String.join(", ", here) + "\u00A7r");
        }
        // The Shapes subsection and its heading are only added when at least one tier unlocks a
        // shape.
        if (!unlocks.isEmpty()) {
            tiers.add("");
            tiers.add("\u00A7eShapes\u00A7r unlocked by tier");
            tiers.addAll(unlocks);
            tiers.add("");
        }
        tiers.add("");
        out.add(new Page("Anchor Tier", tiers.toArray(String[]::new)));

        // The cores page is optional: corePage returns null when the payload has no usable core
        // keys.
        Page cores = corePage(c);
        if (cores != null) out.add(cores);
        return out;
    }

    /** Cores the anchor can hold, and what each core does to the barrier it powers. */
    private static Page corePage(GuideConfigPayload c) {
        // id suffix -> (field -> value), grouped so one core's lines stay together.
        Map<String, Map<String, Double>> rows = new TreeMap<>(Comparator
                .comparing(BarrierAnchorMenu.AnchorDesignSnapshot.CoreOption::displayName,
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Comparator.naturalOrder()));
        // Keys have the form core.<id>.<field>, and splitting at the last dot lets an id contain
        // dots itself. Example: core.ember.regen gives id ember and field regen. A key like
        // core.fuel is skipped, since its last dot is the one in the prefix and dot is not past
        // the prefix length.
        for (var entry : c.values().entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("core.")) continue;
            int dot = key.lastIndexOf('.');
            if (dot <= "core.".length()) continue;
            // rows is a TreeMap ordered by the core's display name ignoring case, then by raw id;
            // the raw-id tie-break keeps two ids with the same display name as separate rows,
            // because a TreeMap treats keys its comparator calls equal as one key.
            rows.computeIfAbsent(key.substring("core.".length(), dot), k -> new HashMap<>())
                    .put(key.substring(dot + 1), entry.getValue());
        }
        // No core keys at all means no Anchor Cores page, and anchorPages then skips it.
        if (rows.isEmpty()) return null;

        List<String> lines = new ArrayList<>();
        lines.add("\u00A7eCores\u00A7r go in an anchor's core slots and give the barrier additional effects");
        for (var row : rows.entrySet()) {
            var v = row.getValue();
            // flags is a bit set carried as a number, and rounding before the cast keeps a value
            // like 2.9999 from becoming 2. Bit 1 feeds the second CoreOption argument and bits 2,
            // 4, 8, 0x10 and 0x20 feed the later booleans in that order. Missing integrity, fuel
            // and regen default to 1.0 and missing flags to 0.
            int flags = (int) Math.round(v.getOrDefault("flags", 0.0));
            var option = new BarrierAnchorMenu.AnchorDesignSnapshot.CoreOption(
                    v.getOrDefault("integrity", 1.0), (flags & 1) != 0,
                    v.getOrDefault("fuel", 1.0), v.getOrDefault("regen", 1.0),
                    (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0,
                    (flags & 0x10) != 0, (flags & 0x20) != 0);
            // An empty description is shown as No effect, so every core still gets a line of its
            // own.
            String effects = option.describe();
            lines.add("");
            // Each core's line is preceded by a blank, which makes it its own paragraph for fit.
            lines.add("\u00A7b"
                    + BarrierAnchorMenu.AnchorDesignSnapshot.CoreOption.displayName(row.getKey())
                    + "\u00A7r: " + (effects.isEmpty() ? "No effect" : effects));
        }
        return new Page("Anchor Cores", lines.toArray(String[]::new));
    }

    private static String num(double v) {
        // Same rounding rule as pct without the percent sign: 2.0 prints 2 and 1.5 prints 1.5.
        return v == Math.floor(v) ? String.format("%.0f", v) : String.format("%.1f", v);
    }

    private static String prettySkill(String id) {
        // Drops everything up to and including the first colon, so a namespaced id shows only its
        // path.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        StringBuilder sb = new StringBuilder();
        // Each underscore-separated word gets its first letter upper-cased and the rest left as
        // is; empty words from doubled underscores are skipped. Example: ns:deep_sleep gives Deep
        // Sleep.
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    /** " (skill)" suffix naming the skill that grants this modifier, or "" when it has no gating skill. */
    private static String skillTag(GuideConfigPayload c, String modifierId) {
        // An empty answer from firstSkill yields no tag. The tag goes between the name and its
        // colon, which is why pageFor also accepts a " (" marker after a name.
        String skill = c.firstSkill(modifierId);
        return skill.isEmpty() ? "" : " (\u00A75" + prettySkill(skill) + "\u00A7r)";
    }
    /**
     * "Points" chapter: lead with what points are for and must-know rules, then list which
     * skills grant bonus points so the reader can target them.
     */
    private static List<Page> pointsPages(GuideConfigPayload c) {
        List<Page> out = new ArrayList<>();
        // The intro's last line depends on whether skillPoints is empty, matching whether
        // pointList will add Point Skills pages after it.
        out.add(new Page("Points", new String[]{
                "Every design is paid for with \u00A76points\u00A7r spent on \u00A76modifiers\u00A7r and \u00A7bIntegrity\u00A7r",
                "",
                "You start with \u00A76" + c.basePoints() + "\u00A7r points", "",
                "Each \u00A76preset\u00A7r takes from your points independently", "",
                "Hover over a \u00A76modifier\u00A7r to see if it needs a skill or mastery", "",
                "Shift + Click a \u00A76modifier\u00A7r to be directed to its page in the guide", "",
                c.skillPoints().isEmpty()
                        ? "No skills grant bonus points on this server"
                        : "\u00A7eSkills that grant points are listed next \u00A7r"
        }));

        // pointList adds nothing for an empty map, so with neither map filled the chapter is the
        // single intro page.
        pointList(out, c.skillPoints(), "Point Skills", "\u00A7eSkills that grant points\u00A7r", "after obtaining them");
        pointList(out, c.masteryPoints(), "Mastery Points", "\u00A7eSkills that grant points when \u00A76mastered\u00A7r", "once you have mastered them");
        return out;
    }

    /** Skill-granted bonuses to barrier HP, cost and preset cooldown. */

    private static List<Page> skillBonusPages(GuideConfigPayload c) {
        // skill -> field -> value, pulled back out of the flattened "bonus.<skill>.<field>" keys.
        Map<String, Map<String, Double>> rows = new TreeMap<>(Comparator.comparing(
                BarrierGuideScreen::prettySkill, String.CASE_INSENSITIVE_ORDER).thenComparing(Comparator.naturalOrder()));
        // Keys have the form bonus.<skill>.<field>, split at the last dot so a skill id with dots
        // stays whole. rows is ordered by the pretty name ignoring case, with the raw id as a
        // tie-break so two ids that print the same stay separate rows.
        for (var entry : c.values().entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("bonus.")) continue;
            int dot = key.lastIndexOf('.');
            String skill = key.substring("bonus.".length(), dot);
            rows.computeIfAbsent(skill, k -> new HashMap<>()).put(key.substring(dot + 1), entry.getValue());
        }

        List<String> lines = new ArrayList<>();
        lines.add("\u00A7eSkill bonuses\u00A7r make every barrier you cast stronger or cheaper. "
                + "\u00A76HP\u00A7r and \u00A76cost\u00A7r only count while the skill is \u00A7btoggled on\u00A7r"

                + ", and adds up across skills");
        // Each skill becomes one line joining up to three parts with a vertical bar: base bonus,
        // mastered bonus and cooldown.
        for (var row : rows.entrySet()) {
            var v = row.getValue();
            List<String> parts = new ArrayList<>();
            // Missing health and cost default to 0, which bonusText leaves out; a skill with only
            // mastered values shows just the mastered part.
            String base = bonusText(v.getOrDefault("health", 0.0), v.getOrDefault("cost", 0.0));
            if (!base.isEmpty()) parts.add(base);
            String mastered = bonusText(v.getOrDefault("masteredHealth", 0.0), v.getOrDefault("masteredCost", 0.0));
            if (!mastered.isEmpty()) parts.add("mastered: " + mastered);
            // Cooldown is a multiplier whose default 1.0 shows nothing; other values print through
            // num. Example: 0.8 prints preset cooldown x0.8.
            double cooldown = v.getOrDefault("cooldown", 1.0);
            if (cooldown != 1.0) parts.add("preset cooldown \u00A76x" + num(cooldown) + "\u00A7r");
            if (parts.isEmpty()) continue; // nothing to show for this skill
            lines.add("");
            // Each shown skill gets a leading blank, so fit treats every skill as its own
            // paragraph.
            lines.add("\u00A7b" + prettySkill(row.getKey()) + "\u00A7r: " + String.join(" | ", parts));
        }

        // Only the intro line means no skill had anything to show; returning no pages removes the
        // Bonuses bookmark.
        if (lines.size() == 1) return List.of();
        return List.of(new Page("Skill Bonuses", lines.toArray(String[]::new)));
    }

    /** Renders a HP / cost percentage pair as "+10% HP, -15% cost", omitting zero terms. */
    private static String bonusText(double healthPct, double costPct) {
        List<String> out = new ArrayList<>();
        // Health gets an explicit plus only when positive; a negative value keeps the minus that
        // pct prints.
        if (healthPct != 0) out.add("\u00A76" + (healthPct > 0 ? "+" : "") + pct(healthPct) + "\u00A7r HP");
        // A positive cost value is a saving and prints with a minus, a negative one with a plus.
        // Example: health 10 and cost 15 give +10% HP, -15% cost; cost -5 alone gives +5% cost.
        if (costPct != 0) out.add("\u00A76" + (costPct > 0 ? "-" : "+") + pct(Math.abs(costPct)) + "\u00A7r cost");
        return String.join(", ", out);
    }

    /** Emits a heading + per-skill lines for a given bonus map (one or more paged). */
    private static void pointList(List<Page> out, Map<String, Integer> skills, String title, String heading, String note) {
        // An empty map adds no pages, not even a heading.
        if (skills.isEmpty()) return;
        // Sorted by points ascending, then shorter display name first, then alphabetically
        // ignoring case.
        ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(skills.entrySet());
        entries.sort(java.util.Comparator.comparingInt(java.util.Map.Entry<String, Integer>::getValue)
                        .thenComparingInt(e -> prettySkill(e.getKey()).length())


                        .thenComparing(e -> prettySkill(e.getKey()), String.CASE_INSENSITIVE_ORDER));
        // Thirteen entries per page, each page repeating the heading and note. Example: 30 skills
        // give three pages titled with (1), (2) and (3) holding 13, 13 and 4 entries; 13 or fewer
        // give one page with the plain title. fit can still split a page whose wrapped lines do
        // not fit.
        int perPage = 13;
        for (int i = 0; i < entries.size(); i += perPage) {
            List<String> lines = new ArrayList<>();
            lines.add(heading);
            lines.add("These add to your design budget " + note);
            // The blank after the note makes the entry list its own paragraph, so fit moves it
            // whole rather than separating it from the heading mid-list.
            lines.add("");
            for (var e : entries.subList(i, Math.min(entries.size(), i + perPage)))
                lines.add("  \u00A7b" + prettySkill(e.getKey()) + "\u00A7r: \u00A76+" + e.getValue() + "\u00A7r");
            out.add(new Page(entries.size() > perPage ? title + " (" + (i / perPage + 1) + ")" : title, lines.toArray(String[]::new)));
        }
    }
    /**
     * Adds one modifier's guide line to a section's body — but only when the server actually
     * permits that modifier.
     */
    private static void entry(List<String> lines, GuideConfigPayload c, String id, String text) {
        // A modifier the payload does not have adds nothing, not even a separator. The text
        // argument is still built before this check, so its concatenation and value lookups run
        // either way.
        if (!c.has(id)) return;
        // A blank line between entries makes each modifier its own paragraph, so fit never splits
        // one across pages.
        if (!lines.isEmpty()) lines.add("");
        lines.add(text);
    }
    /** Current values read live from the payload. */
    private static String[] defensePage(GuideConfigPayload c) {
        List<String> lines = new ArrayList<>();
        // Integrity is written unconditionally, so the Defense page is never empty even when no
        // listed modifier is present; its line reads Integrity followed by is, a marker pageFor
        // accepts.
        lines.add("\u00A7bIntegrity\u00A7r is a leveled modifier (1-" + num(c.v("integrityMaxLevel"))
                + "): each level increases HP by \u00A76" + pct(c.v("integrityBonusPct")) + "\u00A7r");
        entry(lines, c, "containment", "\u00A7bContainment\u00A7r: Prevent normal exit of the barrier");
        entry(lines, c, "block_entry", "\u00A7bBlock Entry\u00A7r: Prevent normal entry into the barrier");
        entry(lines, c, "projectile_shield", "\u00A7bProjectile Shield\u00A7r: Absorbs projectiles that hit the barrier");
        entry(lines, c, "reflect_projectiles", "\u00A7bReflect Projectiles\u00A7r: Reflects projectiles that hit the barrier");
        entry(lines, c, "protect_blocks", "\u00A7bProtect Blocks\u00A7r: Blocks inside can't be broken by others");
        entry(lines, c, "spatial_lock", "\u00A7bSpatial Lock\u00A7r: Teleports and warps can't bypass the barrier");
        entry(lines, c, "structural_integrity", "\u00A7bStructural Integrity\u00A7r: Each level reduces the HP a barrier loses from its size by \u00A76"
                        + pct(c.v("structuralIntegrityPct")) + "\u00A7r");
        entry(lines, c, "distortion_field", "\u00A7bDistortion Field\u00A7r: Stops spatial attacks (which normally bypass barriers)");
        // The Clash text draws on four values: damage, interval, per-level percent and the
        // self-cost percent.
        entry(lines, c, "clash",  "\u00A7bClash\u00A7r: Barriers overlapping yours that aren't allied take \u00A76"
                        + num(c.v("clashDamage")) + "\u00A7r damage every \u00A76"
                        + num(c.v("clashInterval")) + "s\u00A7r, \u00A76+"
                        + pct(c.v("clashPerLevelPct")) + "\u00A7r per level. A barrier does damage in proportion to its \u00A7bsize\u00A7r"
                        + ", so casting a small barrier is not always optimal. Keeping the barrier up also costs \u00A76"
                        + num(c.v("clashSelfPct")) + "%\u00A7r of your own maximum health each exchange");
        entry(lines, c, "thorns",  "\u00A7bThorns\u00A7r: Anything the barrier keeps in or out takes \u00A76"
                        + num(c.v("thornsDamage")) + "\u00A7r damage per level when it touches the wall, at most once every \u00A76"
                        + num(c.v("thornsInterval")) + "s\u00A7r. Only works with \u00A7bContainment\u00A7r or \u00A7bBlock Entry\u00A7r");
        entry(lines, c, "elemental_resistance", "\u00A7bElemental Resistance\u00A7r: Pick an element, the barrier takes \u00A76"
                        + pct(c.v("elementalResistPct")) + "\u00A7r less damage from that chosen element");
        // Returned as an array because it becomes the body of a single Page in buildPages, which
        // fit may split later.
        return lines.toArray(String[]::new);
    }

    private static String[] suppressionPage(GuideConfigPayload c) {
        // Unlike the Defense page nothing here is unconditional; with no present modifier the
        // array is empty and buildPages drops the page before fitting.
        List<String> lines = new ArrayList<>();
        // Magicule Regen Down and Aura Regen Down read the same regenDownPct and casterFactorPct
        // values, so their numbers always match.
        entry(lines, c, "magicule_regen_down", "\u00A7bMagicule Regen Down\u00A7r: Cuts magicule regen by \u00A76"
                        + pct(c.v("regenDownPct")) + "\u00A7r/level; caster at \u00A76"
                        + pct(c.v("casterFactorPct")) + "\u00A7r strength");
        entry(lines, c, "aura_regen_down",  "\u00A7bAura Regen Down\u00A7r: Cuts aura regen by \u00A76"
                        + pct(c.v("regenDownPct")) + "\u00A7r/level; caster at \u00A76"
                        + pct(c.v("casterFactorPct")) + "\u00A7r strength");
        entry(lines, c, "regen_down", "\u00A7bRegen Down\u00A7r: Cuts all healing inside by \u00A76"
                        + pct(c.v("healDownPct")) + "\u00A7r/level");
        entry(lines, c, "disable_nullifications", "\u00A7bDisable Nullifications\u00A7r: Toggles all nullifications off, including the caster");
        // Magicule Drain and Aura Drain likewise share drainPct and drainInterval.
        entry(lines, c, "magicule_drain", "\u00A7bMagicule Drain\u00A7r: Saps \u00A76"
                        + pct(c.v("drainPct")) + "\u00A7r/level of magicules every \u00A76"
                        + num(c.v("drainInterval")) + "s\u00A7r");
        entry(lines, c, "aura_drain", "\u00A7bAura Drain\u00A7r: saps \u00A76"
                        + pct(c.v("drainPct")) + "\u00A7r/level of aura every \u00A76"
                        + num(c.v("drainInterval")) + "s\u00A7r");
        entry(lines, c, "magic_jamming", "\u00A7bMagic Jamming\u00A7r: Reduces aspectual & spiritual magic damage by \u00A76"
                        + pct(c.v("magicJamPct")) + "\u00A7r/level");
        return lines.toArray(String[]::new);
    }

    private static String[] specialPage(GuideConfigPayload c) {
        // Same gating as suppressionPage: an empty array when nothing on this page is present.
        List<String> lines = new ArrayList<>();
        entry(lines, c, "multilayer", "\u00A7bMultilayer\u00A7r: Adds layers to a barrier, HP is split between these layers. Every broken layer passes \u00A76"
                        + pct(c.v("multilayerCarryPct")) + "\u00A7r of its max HP to the next");
        entry(lines, c, "sound_isolation", "\u00A7bSound Isolation\u00A7r: Sound (and chat) can't pass the wall in either direction");
        entry(lines, c, "astral_bind", "\u00A7bAstral Bind\u00A7r: Spiritual beings or players with divinity can't escape");
        entry(lines, c, "suppress_spawns", "\u00A7bSuppress Spawns\u00A7r: Hostile mobs never spawn inside");
        entry(lines, c, "alert_owner", "\u00A7bAlert Owner\u00A7r: You're told when a target enters the barrier. Its dropdown sets the \u00A76EP\u00A7r requirement needed "
                        + "before an intruder is reported");

        entry(lines, c, "magicule_efficiency", "\u00A7bMagicule Efficiency\u00A7r: \u00A76"
                        + pct(c.v("efficiencyPct")) + "\u00A7r less cast & upkeep cost per level");
        return lines.toArray(String[]::new);
    }

    /**
     * The unique modifiers, sorted by name and shown three per page. Only those present in the live
     * config are shown.
     */
    private static List<Page> uniquePages(GuideConfigPayload c) {
        // Blurbs are gathered through entry, which also puts blank strings between them; those are
        // removed below and the list is re-sorted, so the order of calls here does not decide the
        // display order.
        List<String> blurbs = new ArrayList<>();
        // Every blurb places skillTag right after the name, before the colon.
        entry(blurbs, c, "enlarge", "\u00A7bEnlarge\u00A7r" + skillTag(c, "enlarge") + ": Increases the size limit on barriers by \u00A76"
                        + num(c.v("enlargeSizeMult")) + "x\u00A7r, barriers lose \u00A76"
                        + pct(c.v("enlargePenaltyPct")) + "\u00A7r less HP from size increases");
        entry(blurbs, c, "soul_consume", "\u00A7bSoul Consume\u00A7r" + skillTag(c, "soul_consume") + ": Every \u00A76"
                        + num(c.v("soulInterval")) + "s\u00A7r everything inside the barrier loses \u00A76"
                        + pct(c.v("soulPercent")) + "\u00A7r of its \u00A7dspiritual HP\u00A7r, ignoring"
                        + " spiritual attack resistance. Spiritual life forms lose \u00A76"
                        + num(c.v("soulConsumeSpiritualX")) + "x\u00A7r as much. Anything with more than \u00A76"
                        + pct(c.v("soulConsumeEpPct")) + "\u00A7r of your EP is unaffected");

        entry(blurbs, c, "murderer", "\u00A7bMurderer\u00A7r" + skillTag(c, "murderer") + ": \u00A7e[Necrosis]\u00A7r disables all regeneration except for \u00A76Infinite Regeneration\u00A7r, instead decreases it by \u00A76"
                        + pct(c.v("necrosisPct")) + "\u00A7r, and removes death prevention from anyone with at most 1/\u00A76"
                        + num(c.v("murdererDeathEpX"))
                        + "\u00A7r of your EP. \u00A7e[Remove]\u00A7r disables resistances unless the target has \u00A76"
                        + pct(c.v("removeResistPct")) + "\u00A7r more EP than you and nullifications unless they have \u00A76"
                        + pct(c.v("removeNullPct")) + "\u00A7r more EP than you");
        entry(blurbs, c, "arroganz", "\u00A7bArroganz\u00A7r" + skillTag(c, "arroganz")
                        + ": Projectiles the barrier absorbs have a \u00A76"
                        + pct(c.v("arroganzAbsorbPct")) + "\u00A7r chance to be analyzed into \u00A75Lucifer\u00A7r or \u00A75Nodens\u00A7r; every \u00A76"
                        + num(c.v("arroganzScanInterval")) + "s\u00A7r scan there is a \u00A76"
                        + pct(c.v("arroganzScanPct")) + "\u00A7r/level to copy a skill from someone inside");
        entry(blurbs, c, "dominion", "\u00A7bDominion\u00A7r" + skillTag(c, "dominion")
                        + ": Temporarily acquire \u00A7eVirtue\u00A7r skills from those inside; copy an \u00A7eAngelic\u00A7r"
                        + " \u00A7cUltimate\u00A7r if its holder has no more than \u00A76"
                        + pct(c.v("dominionCopyMorePct")) + "\u00A7r more EP than you; lock others from using their \u00A7eAngelic\u00A7r"
                        + " \u00A7cUltimates\u00A7r unless they have at least \u00A76"
                        + num(c.v("dominionResistX")) + "x\u00A7r your EP; foes under \u00A76"
                        + pct(c.v("dominionAllyPct")) + "\u00A7r of your EP are marked allies");
        entry(blurbs, c, "embracing_drain", "\u00A7bEmbracing Drain\u00A7r" + skillTag(c, "embracing_drain")
                        + ": Everything in the barrier's containment filter loses \u00A76"
                        + pct(c.v("embracingDrainPct")) + "\u00A7r of its magicules and aura every \u00A76"
                        + num(c.v("embracingDrainInterval")) + "s\u00A7r, and is stunned for \u00A76"
                        + num(c.v("embracingDrainHold")) + "s\u00A7r each time energy is taken. Once a captive is at \u00A76"
                        + pct(c.v("embracingDrainThresholdPct")) + "\u00A7r of either magicules or aura, there is a \u00A76"
                        + pct(c.v("embracingDrainBlessChancePct")) + "\u00A7r chance every \u00A76"
                        + num(c.v("embracingDrainBlessInterval")) + "s\u00A7r to call down \u00A75Death Blessing\u00A7r");
        entry(blurbs, c, "enrage", "\u00A7bEnrage\u00A7r" + skillTag(c, "enrage")
                        + ": Every hostile or non allied player inside gives you a \u00A76"
                        + pct(c.v("enrageChancePct")) + "\u00A7r chance every \u00A76"
                        + num(c.v("enrageInterval")) + "s\u00A7r to gain a level of \u00A7cRampage\u00A7r for \u00A76"
                        + num(c.v("enrageDuration")) + "s\u00A7r. At \u00A7cRampage "
                        + num(c.v("enrageOwnerMaxLevel")) + "\u00A7r it inverts: every \u00A76"
                        + num(c.v("enrageInflictInterval")) + "s\u00A7r the barrier inflicts \u00A7cRampage\u00A7r on everyone inside"
                        + " instead, up to level \u00A76" + num(c.v("enrageInflictMaxLevel")) + "\u00A7r");
        entry(blurbs, c, "deep_sleep", "\u00A7bDeep Sleep\u00A7r" + skillTag(c, "deep_sleep")
                        + ": Your hits inside deal \u00A76"
                        + num(c.v("deepSleepSpiritualDamage")) + "\u00A7r extra spiritual damage. You bypass spiritual"
                        + " attack resistance, spiritual attack nullification is treated as resistance."
                        + " Non-allied players chant at \u00A76"
                        + pct(c.v("deepSleepChantPct")) + "\u00A7r speed and are given \u00A75Drowsiness "
                        + num(c.v("deepSleepDrowsinessLevel")) + "\u00A7r");
        entry(blurbs, c, "nuclear_bomb", "\u00A7bNuclear Bomb\u00A7r" + skillTag(c, "nuclear_bomb")
                        + ": When below \u00A76"
                        + pct(c.v("nuclearBombBelowPct")) + "\u00A7r health the barrier gains \u00A76+1\u00A7r charges every"
                        + " \u00A76" + num(c.v("nuclearBombChargeSeconds")) + "s\u00A7r (max \u00A76"
                        + num(c.v("nuclearBombMaxCharge")) + "\u00A7r). When it breaks it detonates destroying \u00A76"
                        + num(c.v("nuclearBombRadius")) + "\u00A7r blocks and causes \u00A76"
                        + num(c.v("nuclearBombDamage")) + "\u00A7r damage, +\u00A76"
                        + num(c.v("nuclearBombRadiusPerCharge")) + "\u00A7r block and \u00A76"
                        + num(c.v("nuclearBombDamagePerCharge")) + "\u00A7r damage per charge. Needs \u00A76"
                        + num(c.v("nuclearBombMatters")) + "\u00A7r Fusionist matter");
        entry(blurbs, c, "battlefield", "\u00A7bBattlefield\u00A7r" + skillTag(c, "battlefield")
                        + ": Allies inside gain \u00A76+"
                        + pct(c.v("battlefieldStatPct")) + "\u00A7r attack, speed, and health. A \u00A76"
                        + pct(c.v("battlefieldDodgePct")) + "\u00A7r auto dodge, and a \u00A76"
                        + pct(c.v("battlefieldDodgeNegatePct")) + "\u00A7r chance for their attacks to pierce enemy dodges");
        entry(blurbs, c, "last_chance", "\u00A7bLast Chance\u00A7r" + skillTag(c, "last_chance")
                        + ": The first ally who would die inside is restored to \u00A76"
                        + pct(c.v("lastChanceRevivePct")) + "\u00A7r health, their magicules and aura are restored to \u00A76"
                        + pct(c.v("lastChanceEnergyPct")) + "\u00A7r and are granted \u00A76"
                        + num(c.v("lastChanceInvulnSeconds")) + "s\u00A7r of invulnerability. This effect can only "
                        + "happen once per barrier and that ally waits \u00A76"
                        + num(c.v("lastChanceCooldownMinutes")) + " min\u00A7r before it can activate again."
                        + " Allies under \u00A76"
                        + pct(c.v("lastChanceRallyThresholdPct")) + "\u00A7r health get \u00A7cStrength "
                        + num(c.v("lastChanceRallyStrength")) + "\u00A7r, \u00A76+" + num(c.v("lastChanceRallyAttackSpeed"))
                        + "\u00A7r attack speed, \u00A76+" + num(c.v("lastChanceRallyMoveSpeed"))
                        + "\u00A7r movement speed and \u00A76+" + num(c.v("lastChanceRallySwimSpeed"))
                        + "\u00A7r swim speed");
        entry(blurbs, c, "indestructible_wall", "\u00A7bIndestructible Wall\u00A7r" + skillTag(c, "indestructible_wall")
                        + ": \u00A76+"
                        + pct(c.v("indestructibleWallHpPct")) + "\u00A7r barrier HP. \u00A76"
                        + pct(c.v("indestructibleWallRedirectPct")) + "\u00A7r of any damage done to allies inside is"
                        + " instead dealt to \u00A7cyourself\u00A7r. This barrier is incapable of saving allies from spiritual damage. Allies inside gain +\u00A76"
                        + num(c.v("indestructibleWallArmor")) + "\u00A7r armor and \u00A76+"
                        + num(c.v("indestructibleWallKnockback")) + "\u00A7r knockback resistance");
        // takeoverPlunderEpX and takeoverSummonEpX are multiplied by 100 before pct, which prints
        // its argument as a percentage; a value of 0.5 shows as 50%.
        entry(blurbs, c, "takeover", "\u00A7bTakeover\u00A7r" + skillTag(c, "takeover")
                        + ": Your hits have a \u00A76"
                        + pct(c.v("takeoverDrainChancePct")) + "\u00A7r chance to seize \u00A76"
                        + pct(c.v("takeoverDrainPct")) + "\u00A7r of the target's magicules, and a \u00A76"
                        + pct(c.v("takeoverPlunderChancePct")) + "\u00A7r chance (\u00A76"
                        + num(c.v("takeoverPlunderCooldown")) + "s\u00A7r cooldown) to plunder one common, extra"
                        + " or aspectual magic from anyone whose EP is no more than \u00A76"
                        + pct(c.v("takeoverPlunderEpX") * 100) + "\u00A7r of yours. Summons inside whose owner is at or"
                        + " under \u00A76"
                        + pct(c.v("takeoverSummonEpX") * 100) + "\u00A7r your EP become yours");
        entry(blurbs, c, "reflector", "\u00A7bReflector\u00A7r" + skillTag(c, "reflector")
                        + ": Melee damage directed at the barrier returns \u00A76"
                        + pct(c.v("reflectorMeleePct")) + "\u00A7r of its damage to the attacker. Projectiles are"
                        + " sent back at \u00A76"
                        + num(c.v("reflectorDamageX")) + "x\u00A7r damage and \u00A76"
                        + num(c.v("reflectorSpeedX")) + "x\u00A7r speed, homing onto whoever fired them."
                        + " However this barrier only has \u00A76"
                        + pct(c.v("reflectorHpPct")) + "\u00A7r of the usual HP");
        entry(blurbs, c, "acceleration", "\u00A7bAcceleration\u00A7r" + skillTag(c, "acceleration")
                        + ": All non-magic damage inside the barrier becomes \u00A7cflame\u00A7r damage."
                        + " Each crit you land (\u00A76"
                        + num(c.v("accelCritCooldown")) + "s\u00A7r cooldown) grants a \u00A76Boost\u00A7r, boost give \u00A76+"
                        + num(c.v("accelSpeedPerBoost")) + "\u00A7r movement speed and \u00A76+"
                        + pct(c.v("accelProjectilePctPerBoost")) + "\u00A7r projectile speed each lvl, "
                        + "however you lose 1 boost every \u00A76"
                        + num(c.v("accelDecaySeconds")) + "s\u00A7r. Starting from \u00A76Boost "
                        + num(c.v("accelAuraStartBoost"))
                        + "\u00A7r you radiate an aura of heat for \u00A76"
                        + num(c.v("accelAuraDamage")) + "\u00A7r damage every \u00A76"
                        + num(c.v("accelAuraInterval")) + "s\u00A7r with a radius of \u00A76"
                        + num(c.v("accelAuraRadius")) + "\u00A7r blocks, increasing by \u00A76+"
                        + num(c.v("accelAuraRadiusPerBoost"))
                        + "\u00A7r per level. At \u00A76Boost "
                        + num(c.v("accelMaxBoost")) + "\u00A7r the wall cannot contain the heat and bursts. Trigger a \u00A76"
                        + num(c.v("accelOverheatRadius")) + "\u00A7r block explosion for \u00A76"
                        + num(c.v("accelOverheatDamage")) + "\u00A7r flame damage.");
        entry(blurbs, c, "family_bond",  "\u00A7bFamily Bond\u00A7r" + skillTag(c, "family_bond")
                        + ": Up to \u00A76"
                        + num(c.v("familyBondMaxAllies")) + "\u00A7r allies inside split the barrier's upkeep with you. An"
                        + " ally at or below \u00A76"
                        + pct(c.v("familyBondFloorPct")) + "\u00A7r of their magicules stops paying and their share"
                        + " returns to you. Players are picked before other entities");
        entry(blurbs, c, "full_counter", "\u00A7bFull Counter\u00A7r" + skillTag(c, "full_counter")
                        + ": Any projectile that would hit you while inside the barrier is swallowed by"
                        + " the barrier and it's damage is stored. \u00A76"
                        + num(c.v("fullCounterHoldSeconds")) + "s\u00A7r after the first shot is caught,"
                        + " the wall releases everything it holds at \u00A76"
                        + num(c.v("fullCounterMultiplier")) + "x\u00A7r the damage, this damage"
                        + " is split evenly among the entities inside.");
        entry(blurbs, c, "berserker",  "\u00A7bBerserker\u00A7r" + skillTag(c, "berserker")
                        + ": Every EP milestone you have passed (\u00A76"
                        + num(c.v("berserkerSteps")) + "\u00A7r of them) adds \u00A76+" + pct(c.v("berserkerHpPerStepPct"))
                        + "\u00A7r barrier HP");
        entry(blurbs, c, "berserk", "\u00A7bBerserk\u00A7r" + skillTag(c, "berserk")
                        + ": Raises the size limit on barriers by \u00A76"
                        + num(c.v("berserkSizeMult")) + "x\u00A7r, and every physical hit you or your allies land"
                        + " inside deals \u00A76"
                        + pct(c.v("berserkFirePct")) + "\u00A7r of its damage again as \u00A7cfire\u00A7r, and then"
                        + " burning the target for \u00A76"
                        + num(c.v("berserkIgniteSeconds")) + "s\u00A7r");
        entry(blurbs, c, "royal_beast", "\u00A7bRoyal Beast\u00A7r" + skillTag(c, "royal_beast")
                        + ": Inside, battlewill damage is cut to \u00A76"
                        + pct(c.v("royalBeastBattlewillPct")) + "\u00A7r, yours included. While you are"
                        + " transformed battlewills will deal \u00A76"
                        + pct(c.v("royalBeastTransformedPct")) + "\u00A7r damage instead. Magic and elemental"
                        + " damage are nullified");
        entry(blurbs, c, "survivor",    "\u00A7bSurvivor\u00A7r" + skillTag(c, "survivor")
                        + ": The barrier takes \u00A76"
                        + pct(c.v("survivorSoakPct")) + "\u00A7r less damage, and after \u00A76"
                        + num(c.v("survivorDelay")) + "s\u00A7r of not being hit it heals itself for \u00A76"
                        + pct(c.v("survivorHealPct")) + "\u00A7r of its maximum HP every second");
        entry(blurbs, c, "envy",       "\u00A7bEnvy\u00A7r" + skillTag(c, "envy")
                        + ": Every \u00A76"
                        + num(c.v("envyInterval")) + "s\u00A7r everything trapped inside loses between"
                        + " \u00A76" + pct(c.v("envyMinPct")) + "\u00A7r and \u00A76"
                        + pct(c.v("envyMaxPct")) + "\u00A7r of its magicules, and they are given to you");
        entry(blurbs, c, "pride",      "\u00A7bPride\u00A7r" + skillTag(c, "pride")
                        + ": Any ability cast inside has a \u00A76"
                        + pct(c.v("prideCopyPct")) + "\u00A7r chance of being copied into \u00A75Pride\u00A7r once"
                        + " every \u00A76" + num(c.v("prideCooldown")) + "s\u00A7r This doesn't work on uniques"
                        + " or ultimates");
        entry(blurbs, c, "traveler",     "\u00A7bTraveler\u00A7r" + skillTag(c, "traveler")
                        + ": The barrier travels with you"
                        + " when you warp, teleporting everyone inside along with it");
        entry(blurbs, c, "oppression","\u00A7bOppression\u00A7r" + skillTag(c, "oppression")
                        + ": There is a \u00A76"
                        + pct(c.v("oppressionPct")) + "\u00A7r /level to inflict Oppression for \u00A76"
                        + num(c.v("oppressionDuration")) + "s\u00A7r, rolled every \u00A76"
                        + num(c.v("oppressionInterval")) + "s\u00A7r");
        entry(blurbs, c, "anti_skill", "\u00A7bAnti-Skill\u00A7r" + skillTag(c, "anti_skill")
                        + ": Seals skills, caster is affected");
        entry(blurbs, c, "anti_magic", "\u00A7bAnti-Magic\u00A7r" + skillTag(c, "anti_magic")
                        + ": Seals magic, caster is affected");
        // Domain and Veil carry no skillTag, so their lines go straight from name to colon.
        entry(blurbs, c, "domain", "\u00A7bDomain\u00A7r: \u00A76+" + pct(c.v("domainChantPct"))
                        + "\u00A7r chant speed, projectiles auto track the nearest enemy,"
                        + " and enemies inside are stripped of barriers");
        entry(blurbs, c, "veil", "\u00A7bVeil\u00A7r: Everyone inside is wrapped in Presence Concealment and"
                        + " the barrier turns invisible. How well it hides depends on your veiling skill (\u00A7bHaze\u00A7r/\u00A7bFalsifier\u00A7r hide less than \u00A7bMurderer\u00A7r's)");

        List<Page> out = new ArrayList<>();
        blurbs.removeIf(String::isEmpty); // drop the blank separators entry() put between blurbs
        // With no unique modifier present the chapter is empty and buildPages drops the Uniques
        // bookmark.
        if (blurbs.isEmpty()) return out;
        // Sorting on the text with formatting codes stripped orders blurbs by modifier name
        // ignoring case; without stripping, the leading colour code would be compared first.
        blurbs.sort(Comparator.comparing(b -> b.replaceAll("\u00A7.", ""), String.CASE_INSENSITIVE_ORDER));

        List<String> lines = new ArrayList<>();
        // The intro line is only on the first page; later pages start directly with a blurb.
        lines.add("\u00A7eUnique modifiers\u00A7r: A barrier can only have ONE of this type of modifier");
        int onPage = 0;
        for (String blurb : blurbs) {
            if (blurb.isEmpty()) continue;
            // Three blurbs per page. Example: 8 present uniques give pages holding 3, 3 and 2
            // blurbs, all titled Modifiers - Unique, which pageFor searches because the title
            // starts with Modifiers.
            if (onPage >= 3) {
                out.add(new Page("Modifiers - Unique", lines.toArray(String[]::new)));
                lines = new ArrayList<>();
                onPage = 0;
            }
            // The blank between blurbs, and between the intro and the first blurb, is what fit
            // later treats as a paragraph boundary.
            if (!lines.isEmpty()) lines.add("");
            lines.add(blurb);
            onPage++;
        }
        // Flushes the final, possibly partial page.
        if (!lines.isEmpty()) out.add(new Page("Modifiers - Unique", lines.toArray(String[]::new)));
        return out;
    }
    /**
     * Builds every chapter, then fits and flattens them into one array while appending a Chapter
     * for each non-empty one to the caller's list. The order of puts into the LinkedHashMap is the
     * order of both bookmarks and pages, and the Basics page's fixed text means the result always
     * holds at least one page.
     */
    private static Page[] buildPages(GuideConfigPayload c, List<Chapter> chapters, class_327 font, int wrapWidth, int maxHeight) {
        // One entry per chapter. Keeping the split here means a chapter only grows when its content does,
        // and the bookmark row falls out of the structure instead of being written alongside it by hand.
        LinkedHashMap<String, List<Page>> book = new LinkedHashMap<>();
        book.put("Basics", new ArrayList<>(List.of(basicsPage(c))));
        book.put("Points", new ArrayList<>(pointsPages(c)));
        book.put("Bonuses", new ArrayList<>(skillBonusPages(c)));
        book.put("Design", new ArrayList<>(designPages()));
        book.put("Modifiers", new ArrayList<>(List.of(
                new Page("Modifiers - Defense", defensePage(c)),
                new Page("Modifiers - Suppression", suppressionPage(c)),
                new Page("Modifiers - Special", specialPage(c)))));
        book.put("Uniques", new ArrayList<>(uniquePages(c)));
        book.put("Casting", new ArrayList<>(List.of(castingPage())));
        book.put("Anchors", new ArrayList<>(anchorPages(c)));

        // Example: if Basics fits on 1 page, Points on 2 and Bonuses is empty, Basics gets
        // firstPage 0, Points gets 1, Bonuses gets no bookmark and Design starts at 3.
        List<Page> kept = new ArrayList<>();
        for (var chapter : book.entrySet()) {
            // Empty pages go before pagination: an invisible page must never hold screen realty or count toward a bookmark.
            List<Page> sized = fit(chapter.getValue().stream()
                    .filter(p -> p.body().length > 0).toList(), font, wrapWidth, maxHeight);
            // A chapter left with no pages after filtering gets no bookmark, so every tab leads to
            // a real page.
            if (sized.isEmpty()) continue;
            // kept.size() is read before the chapter's pages are appended, so it is the flat index
            // of the chapter's first page.
            chapters.add(new Chapter(chapter.getKey(), kept.size()));
            kept.addAll(sized);
        }
        // The caller's chapters list now holds one entry per non-empty chapter, in the same order
        // as these pages.
        return kept.toArray(Page[]::new);
    }

    /** Shape, size and color pages; these don't depend on the config. */
    private static List<Page> designPages() {
        // Fixed text; no payload values are read, so these pages never change between servers.
        return List.of(
                new Page("Shape & Size", new String[]{
                "Pick a \u00A7bshape\u00A7r: Sphere, Hexagon, Striped, Cube, or Black Hole", "",
                "Each \u00A7bshape\u00A7r has its own base health and cost. Some are locked behind skills", "",
                "Set the \u00A7bSize\u00A7r with the slider (max size can be changed on the server)"}),
                new Page("Colors, HP & Particles", new String[]{
                "Pick up to \u00A7b3 colors\u00A7r: the barrier cycles through them, looks amazing on multilayer",
                "",
                "Bigger barriers are stretched thinner and as a result are weaker, this means that small small barriers are more dense and tough", "",
                "Toggle \u00A7bParticles\u00A7r off for a cleaner barrier look"}));
    }

    /**
     * Basics chapter: how Barrier Arts is learned and how to switch between its abilities.
     */
    private static Page basicsPage(GuideConfigPayload c) {
        // The extra clause appears only when c.v("acquisitionMagicsMastered") is above zero,
        // printed through num.
        return new Page("Barrier Arts", new String[]{
                "\u00A76Barrier Arts\u00A7r is learned by mastering \u00A7gMultilayer Barrier\u00A7r and "
                        + "\u00A7gRanged Barrier\u00A7r"
                        + (c.v("acquisitionMagicsMastered") > 0 ? ", or by mastering any \u00A76" + num(c.v("acquisitionMagicsMastered")) + "\u00A7r barrier magics"
                                : ""),
                "",
                "Design and cast your own barriers through the Barrier Arts skill", "",
                "Scroll or [next ability mode] to switch between its abilities:",
                "\u00A76Preset 1 / 2 / 3\u00A7r: create the barriers assigned to the slots", "",
                "\u00A7bBarrier Creation\u00A7r: opens the design screen"});
    }

    private static Page castingPage() {
        return new Page("Casting, Cooldown & Repair", new String[]{
                "\u00A7bCrouch + a preset\u00A7r: Read that barrier's current stats instead of casting",
                "",
                "\u00A7bCrouch + Barrier Creation\u00A7r: repair the barrier you're in (requires \u00A7dMana Manipulation\u00A7r)",
                "",
                "Barriers cost \u00A76magicules\u00A7r to sustain. If you can't afford it the barrier collapses",
                "", "Barriers created inside of other barriers cost extra upkeep", "",
                "Casting a \u00A76preset\u00A7r puts all \u00A76presets\u00A7r on a cooldown that scales with points spent" });
    }

    @Override
    protected void method_25426() {
        // Same size formula as layOut. Pages are rebuilt only when the panel size differs from the
        // one they were fitted to, so a call at an unchanged size keeps the current pagination and
        // page index.
        int w = Math.min(380, field_22789 - 8);
        int h = Math.min(232, field_22790 - 8);
        if (w != laidOutWidth || h != laidOutHeight) layOut(field_22789, field_22790);

        // The two fields passed to layOut as screen width and height also centre the panel here.
        panelW = Math.min(380, field_22789 - 8);
        panelH = Math.min(232, field_22790 - 8);
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        // Prev and Next sit 22 pixels above the panel's bottom edge and are 16 tall, the strip
        // that layOut's h - 64 reserves; both go through turn, which clamps and refreshes.
        prev = class_4185.method_46430(class_2561.method_43470("< Prev"), b -> turn(-1))
                .method_46434(panelX + 6, panelY + panelH - 22, 60, 16).method_46431();
        next = class_4185.method_46430(class_2561.method_43470("Next >"), b -> turn(1))
                .method_46434(panelX + 70, panelY + panelH - 22, 60, 16).method_46431();
        method_37063(prev);
        method_37063(next);
        // Close is right-aligned with a 6-pixel inset (panelW - 56 with width 50) and calls
        // method_25419, which shows parent again.
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> method_25419())
                .method_46434(panelX + panelW - 56, panelY + panelH - 22, 50, 16).method_46431());
        // Sets the button flags for the page the screen opens on, which may be a deep page chosen
        // by openAt.
        refresh();
    }

    private void turn(int delta) {
        // Clamped both ways, so Prev on the first page or a right arrow on the last leaves the
        // page unchanged. refresh must follow every page change to keep the buttons in step.
        page = Math.max(0, Math.min(pages.length - 1, page + delta));
        refresh();
    }

    private void refresh() {
        // Prev's flag is true only after the first page and Next's only before the last; with a
        // single page both are false.
        prev.field_22763 = page > 0;
        next.field_22763 = page < pages.length - 1;
    }

    /** Top edge of a bookmark tab. */
    private int tabY(int chapter) {
        // Tabs stack 19 pixels apart (16 tall plus a 3-pixel gap), starting 12 below the panel
        // top. Example: chapter 2 starts at panelY + 50.
        return panelY + 12 + chapter * (TAB_H + 3);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Tabs hang outside the panel's right edge, so they are tested before the default
        // handling; the bounds match renderBookmarks' hover test exactly.
        int x = panelX + panelW;
        for (int i = 0; i < chapters.length; i++) {
            int y = tabY(i);
            if (mouseX >= x && mouseX < x + TAB_W && mouseY >= y && mouseY < y + TAB_H) {
                // Jumps to the chapter's first fitted page and consumes the click, so the default
                // handling never sees it.
                page = chapters[i].firstPage();
                refresh();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float partialTick) {
        super.method_25394(gui, mouseX, mouseY, partialTick);

        // pages always holds at least the Basics page, and layOut clamps page into range, so this
        // index is valid.
        Page p = pages[page];
        gui.method_25303(field_22793, "\u00A7lBarrier Guide", panelX + 6, panelY + 6, 0xB060FF);
        // Flat count of the rendered book, i.e. the same numbering the bookmarks and openAt() use.
        String counter = (page + 1) + "/" + pages.length;
        // Right-aligned by measuring the counter's width so that it ends 6 pixels inside the
        // panel.
        gui.method_25303(field_22793, counter, panelX + panelW - 6 - field_22793.method_1727(counter), panelY + 6, INK_FAINT);
        gui.method_25303(field_22793, "\u00A76\u00A7l" + p.title(), panelX + 6, panelY + 22, 0xFFD86A);

        // Body starts at panelY + 38 and steps 5 pixels per blank line and 10 per wrapped row,
        // mirroring lineHeight; with the same wrap width as layOut, the drawn page matches the
        // height fit measured.
        int y = panelY + 38;
        int wrapWidth = panelW - 14;
        for (String line : p.body()) {
            if (line.isEmpty()) {
                y += 5;
                continue;
            }
            // Each body line may wrap into several rows, each drawn 7 pixels from the panel's left
            // edge.
            for (class_5481 seq : field_22793.method_1728(class_2561.method_43470(line), wrapWidth)) {
                gui.method_35720(field_22793, seq, panelX + 7, y, INK);
                y += 10;
            }
        }

        // The active bookmark is the chapter whose range contains the current page, so inner pages
        // of a chapter still highlight it.
        renderBookmarks(gui, mouseX, mouseY, chapterAt(page));
    }

    private void renderBookmarks(class_332 gui, int mouseX, int mouseY, int current) {
        int x = panelX + panelW;
        for (int i = 0; i < chapters.length; i++) {
            int y = tabY(i);
            boolean active = i == current;
            // Same bounds as the click test in method_25402.
            boolean hovered = mouseX >= x && mouseX < x + TAB_W && mouseY >= y && mouseY < y + TAB_H;

            // Fill depends on state: active first, then hovered, then idle.
            int body = active ? 0xFF241A33 : hovered ? 0xFF1B2029 : 0xE0141922;
            gui.method_25294(x, y, x + TAB_W, y + TAB_H, body);
            gui.method_25294(x + TAB_W - 1, y, x + TAB_W, y + TAB_H, ACCENT); // rail on the outer edge
            gui.method_25294(x, y, x + TAB_W, y + 1, ACCENT);                 // top rule
            gui.method_25294(x, y + TAB_H - 1, x + TAB_W, y + TAB_H, ACCENT); // bottom rule
            // Only inactive tabs get the inner edge line; the active tab is left open toward the
            // page.
            if (!active) {
                gui.method_25294(x, y, x + 1, y + TAB_H, 0x60B060FF); // faint accent line along the edge touching the page
            }

            // The chapter name is passed through the font with a limit of TAB_W - 8, leaving a
            // 5-pixel left inset and room before the outer rail.
            String name = field_22793.method_27523(chapters[i].name(), TAB_W - 8);
            gui.method_25303(field_22793, name, x + 5, y + 4, active ? 0xFFD86A : INK_FAINT);
        }
    }

    @Override
    public void method_25420(class_332 gui, int mouseX, int mouseY, float partialTick) {
        super.method_25420(gui, mouseX, mouseY, partialTick);
        // The panel is filled first, then its four one-pixel accent borders are drawn on top: top,
        // bottom, left and right.
        gui.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xE0101318);
        gui.method_25294(panelX, panelY, panelX + panelW, panelY + 1, ACCENT);
        gui.method_25294(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, ACCENT);
        gui.method_25294(panelX, panelY, panelX + 1, panelY + panelH, ACCENT);
        gui.method_25294(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, ACCENT);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        if (key == 263) { turn(-1); return true; } // left arrow
        if (key == 262) { turn(1); return true; }  // right arrow
        // The arrow keys share turn with the buttons, so the same clamping and refresh apply; all
        // other keys fall through to the default handling.
        return super.method_25404(key, scan, mods);
    }

    @Override
    public void method_25419() {
        // Shows parent again, the screen passed to the constructor.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
