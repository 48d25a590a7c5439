/*
 * Builds clickable chat components for the friends commands. Each button is a TextComponent with
 * colored text from ColorScheme, a click action that runs or suggests a slash command ending in
 * the player name, and a hover tooltip. Composite lines start from a root component, then get
 * buttons and " • " separators appended with addExtra, so they render left to right in append
 * order. The format methods return plain strings with color codes for headers, dividers and
 * footers. Every method is static and keeps no state.
 */
package com.torvovio.utils;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

public final class ChatUtils {

    private ChatUtils() {
    }

    /**
     * The root holds the highlighted name plus a trailing space, and the buttons follow it in
     * order, rendering as "name ✔ Accept • ✖ Deny".
     */
    public static TextComponent createAcceptDenyButtons(String playerName, String requestType) {
        TextComponent message = new TextComponent(ColorScheme.highlight(playerName) + " ");

        TextComponent acceptButton = new TextComponent(ColorScheme.success("✔ Accept"));
        // RUN_COMMAND makes the client send "/friend accept <name>" as the clicking player
        // immediately on click.
        acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend accept " + playerName));
        acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.success("Click to accept friend request")).create()));

        TextComponent separator = new TextComponent(ColorScheme.secondary(" • "));

        TextComponent denyButton = new TextComponent(ColorScheme.error("✖ Deny"));
        denyButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend deny " + playerName));
        denyButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.error("Click to deny friend request")).create()));

        message.addExtra(acceptButton);
        message.addExtra(separator);
        message.addExtra(denyButton);

        return message;
    }

    /**
     * Same layout as the accept/deny line but with only a cancel button after the name.
     */
    public static TextComponent createCancelButton(String playerName) {
        TextComponent message = new TextComponent(ColorScheme.highlight(playerName) + " ");

        TextComponent cancelButton = new TextComponent(ColorScheme.error("✖ Cancel"));
        cancelButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend cancel " + playerName));
        cancelButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.error("Click to cancel friend request")).create()));

        message.addExtra(cancelButton);

        return message;
    }

    public static TextComponent createRemoveButton(String playerName) {
        TextComponent removeButton = new TextComponent(ColorScheme.error("✖ Remove"));
        // SUGGEST_COMMAND only fills the player's chat box with the command, so the removal
        // happens only once the player sends it, unlike the RUN_COMMAND buttons that act on one
        // click.
        removeButton.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/friend remove " + playerName));
        removeButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.error("Click to remove friend")).create()));

        return removeButton;
    }

    public static TextComponent createMessageButton(String playerName) {
        TextComponent button = new TextComponent(ColorScheme.info("✉ Message"));
        // The trailing space leaves the suggested command ready for the message text to be typed
        // right after the name.
        button.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/msg " + playerName + " "));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.info("Click to send a message")).create()));

        return button;
    }

    public static TextComponent createPartyInviteButton(String playerName) {
        TextComponent button = new TextComponent(ColorScheme.purple("★ Invite to Party"));
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/party invite " + playerName));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.purple("Click to invite to your party")).create()));

        return button;
    }

    public static TextComponent createTeleportButton(String playerName) {
        TextComponent button = new TextComponent(ColorScheme.aqua("➤ Teleport"));
        // Runs the plain /tp command rather than a /friend subcommand, so the outcome is whatever
        // /tp does for the clicking player.
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tp " + playerName));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.aqua("Click to teleport")).create()));

        return button;
    }

    public static TextComponent createViewProfileButton(String playerName) {
        TextComponent button = new TextComponent(ColorScheme.gold("⚑ Profile"));
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend info " + playerName));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.gold("Click to view profile")).create()));

        return button;
    }

    /**
     * Unlike the fixed buttons, the display and hover text are used exactly as passed with no
     * color applied, and the command string is sent as given.
     */
    public static TextComponent createClickableList(String displayText, String command, String hoverText) {
        TextComponent component = new TextComponent(displayText);
        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(hoverText).create()));

        return component;
    }

    /**
     * Builds one row of the friends list: an optional gold star for favorites, a dot that is green
     * when online and gray otherwise, the highlighted name, then the message, party-invite and
     * remove buttons. For an offline favorite the text runs gold code, "★ ", gray dot, so the star
     * stays gold and the dot turns gray. Each button is built fresh by its factory, so no
     * component instance is shared between rows.
     */
    public static TextComponent createFriendListEntry(String playerName, boolean isOnline, boolean isFavorite) {
        String prefix = isFavorite ? ColorScheme.GOLD + "★ " : "";
        String status = isOnline ? ColorScheme.success("● ") : ColorScheme.secondary("● ");
        TextComponent message = new TextComponent(prefix + status + ColorScheme.highlight(playerName) + " ");

        message.addExtra(createMessageButton(playerName));
        message.addExtra(new TextComponent(ColorScheme.secondary(" • ")));
        message.addExtra(createPartyInviteButton(playerName));
        message.addExtra(new TextComponent(ColorScheme.secondary(" • ")));
        message.addExtra(createRemoveButton(playerName));

        return message;
    }

    /**
     * The accent code is repeated after the title so the closing rule returns to the accent color
     * instead of staying highlighted.
     */
    public static String formatDivider(String title) {
        return ColorScheme.ACCENT + "━━━━━━ " + ColorScheme.HIGHLIGHT + title + ColorScheme.ACCENT + " ━━━━━━";
    }

    /**
     * Built the same way as formatDivider but with box-drawing corners; it pairs with
     * formatFooter, which closes the block.
     */
    public static String formatHeader(String text) {
        return ColorScheme.ACCENT + "╔═══════ " + ColorScheme.HIGHLIGHT + text + ColorScheme.ACCENT + " ═══════╗";
    }

    /**
     * Returns a fixed string written as escape sequences and takes no input, so its width does not
     * follow the length of the header's title.
     */
    public static String formatFooter() {
        return "\u00a78\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d";
    }

    /**
     * The root is empty, so the line shows only the two buttons; neither command carries a player
     * name.
     */
    public static TextComponent createTpButtons() {
        TextComponent line = new TextComponent("");

        TextComponent accept = new TextComponent(ColorScheme.success("✔ Accept"));
        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend tpaccept"));
        accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.success("Let them teleport to you")).create()));

        TextComponent sep = new TextComponent(ColorScheme.secondary(" • "));

        TextComponent deny = new TextComponent(ColorScheme.error("✖ Deny"));
        deny.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend tpdeny"));
        deny.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.error("Deny the teleport request")).create()));

        line.addExtra(accept);
        line.addExtra(sep);
        line.addExtra(deny);

        return line;
    }

    /**
     * Same shape as createTpButtons, with rps accept and deny commands that carry no player name.
     */
    public static TextComponent createRpsAcceptDeny(String senderName) {
        TextComponent line = new TextComponent("");

        TextComponent accept = new TextComponent(ColorScheme.success("✔ Accept"));
        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend rps accept"));
        accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.success("Accept the challenge")).create()));

        TextComponent sep = new TextComponent(ColorScheme.secondary(" • "));

        TextComponent deny = new TextComponent(ColorScheme.error("✖ Deny"));
        deny.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend rps deny"));
        deny.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.error("Decline the challenge")).create()));

        line.addExtra(accept);
        line.addExtra(sep);
        line.addExtra(deny);

        return line;
    }

    /**
     * Three move buttons with a separate separator component between each pair; each click sends a
     * fixed rps subcommand for that move.
     */
    public static TextComponent createRpsMoveButtons() {
        TextComponent line = new TextComponent("");

        TextComponent rock = new TextComponent(ColorScheme.highlight("✊ Rock"));
        rock.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend rps rock"));
        rock.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.highlight("Pick rock")).create()));

        TextComponent sep1 = new TextComponent(ColorScheme.secondary(" • "));

        TextComponent paper = new TextComponent(ColorScheme.info("✋ Paper"));
        paper.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend rps paper"));
        paper.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.info("Pick paper")).create()));

        TextComponent sep2 = new TextComponent(ColorScheme.secondary(" • "));

        TextComponent scissors = new TextComponent(ColorScheme.purple("✌ Scissors"));
        scissors.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend rps scissors"));
        scissors.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.purple("Pick scissors")).create()));

        line.addExtra(rock);
        line.addExtra(sep1);
        line.addExtra(paper);
        line.addExtra(sep2);
        line.addExtra(scissors);

        return line;
    }

    /**
     * The reply and send buttons both run "/friend streak <name>" and differ only in label and
     * hover. The icon is inserted right after the gold code as given, so icon "X" gives the gold
     * label "X Send Back".
     */
    public static TextComponent createStreakReplyButton(String senderName, String icon) {
        TextComponent button = new TextComponent(ColorScheme.GOLD + icon + " Send Back");
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend streak " + senderName));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.gold("Reply to keep the streak alive")).create()));

        return button;
    }

    public static TextComponent createWishlistViewButton(String playerName) {
        TextComponent button = new TextComponent(ColorScheme.aqua("✦ Wishlist"));
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend wishlist " + playerName));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.aqua("View " + playerName + "'s wishlist")).create()));

        return button;
    }

    public static TextComponent createTrustViewButton(String playerName) {
        TextComponent button = new TextComponent(ColorScheme.purple("✧ Trust"));
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend trust " + playerName));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.purple("View trust level with " + playerName)).create()));

        return button;
    }

    /**
     * Runs the same command as createStreakReplyButton; only the label and tooltip differ.
     */
    public static TextComponent createStreakSendButton(String playerName, String icon) {
        TextComponent button = new TextComponent(ColorScheme.GOLD + icon + " Streak");
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend streak " + playerName));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.gold("Send a streak to " + playerName)).create()));

        return button;
    }

    /**
     * The material appears unchanged in the command but lowercased in the tooltip: "DIAMOND" gives
     * "/friend wishlist remove DIAMOND" and "Remove diamond". toLowerCase() without a locale
     * follows the default locale.
     */
    public static TextComponent createWishlistRemoveButton(String material) {
        TextComponent button = new TextComponent(ColorScheme.error("✖"));
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend wishlist remove " + material));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ColorScheme.error("Remove " + material.toLowerCase())).create()));

        return button;
    }

    /**
     * Returns a bare component holding the text, with no click or hover event.
     */
    public static TextComponent prefix(String text) {
        return new TextComponent(text);
    }
}
