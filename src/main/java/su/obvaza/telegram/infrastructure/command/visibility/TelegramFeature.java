/*
 * Lists the bot features, each tying a command name to a default on/off value and to the command
 * class that runs it. UserCommandFactory registers features by name. StartCommand builds menu
 * buttons from the classes. FeatureVisibilityService uses the default when configuration has no
 * value.
 */
package su.obvaza.telegram.infrastructure.command.visibility;

import lombok.Getter;

import su.obvaza.telegram.infrastructure.command.BonusPromotionCommand;
import su.obvaza.telegram.infrastructure.command.ClientInfoCommand;
import su.obvaza.telegram.infrastructure.command.OrderCommand;
import su.obvaza.telegram.infrastructure.command.PromotionCommand;
import su.obvaza.telegram.infrastructure.command.PurchaseCommand;
import su.obvaza.telegram.infrastructure.command.RemainsCommand;
import su.obvaza.telegram.infrastructure.command.ShowCardCommand;
import su.obvaza.telegram.infrastructure.command.StartCommand;
import su.obvaza.telegram.infrastructure.command.TCommand;

public enum TelegramFeature {

    START("start", true, StartCommand.class),
    PURCHASE("purchase", true, PurchaseCommand.class),
    PROMOTION("promotion", true, PromotionCommand.class),
    BONUS_PROMOTION("bonus_promotion", true, BonusPromotionCommand.class),
    PROFILE("profile", true, ClientInfoCommand.class),
    SHOW_CARD("show_card", true, ShowCardCommand.class),
    SHOW_ORDER("show_order", true, OrderCommand.class),
    REMAINS("remains", true, RemainsCommand.class),
    ;

    @Getter
    private final String command;

    @Getter
    private final boolean enabled;

    @Getter
    private final Class<? extends TCommand> commandClass;

    TelegramFeature(String command, boolean defaultValue,
                    Class<? extends TCommand> commandClass) {
        this.command = command;
        this.enabled = defaultValue;
        this.commandClass = commandClass;
    }

}
